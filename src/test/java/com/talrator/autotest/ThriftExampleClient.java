package com.talrator.autotest;

import com.talrator.autotest.Music.AutoTestService;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * An example test-PC client of the app's Thrift service (build/client.sh, against the app started by build/start.sh):
 * starts a classic and a BLE scan, prints what they found, plays the media folder for a moment and asks the OTA state.
 */
public class ThriftExampleClient {

    /** Opens a client on the app's port 6666; close the transport with {@link #close}. */
    public static AutoTestService.Client connect(String host) throws Exception {
        TTransport transport = new TSocket(host, 6666);
        transport.open();
        return new AutoTestService.Client(new TBinaryProtocol(transport, true, true));
    }

    public static void close(AutoTestService.Client client) {
        client.getInputProtocol().getTransport().close();
    }

    public static void main(String[] args) throws Exception {
        AutoTestService.Client client = connect(args.length > 0 ? args[0] : "127.0.0.1");
        client.startBTScan();
        client.startBleScan();
        Thread.sleep(3000);
        client.stopBTScan();
        client.stopBleScan();
        System.out.println("getBTScanResult  -> " + client.getBTScanResult());
        System.out.println("getBleScanResult -> " + client.getBleScanResult());
        System.out.println("startPlay        -> " + client.startPlay());
        System.out.println("volumeUp         -> " + client.volumeUp());
        System.out.println("stopPlay         -> " + client.stopPlay());
        System.out.println("startOta(\"\")     -> " + client.startOta(""));
        System.out.println("getBleStatus     -> " + client.getBleStatus());
        close(client);
    }
}
