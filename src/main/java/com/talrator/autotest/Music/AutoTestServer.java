/*
 * Starts a Thrift server on TCP port 6666 that sends binary-protocol calls to an
 * AutoTestServiceImpl built from the given Context. serve() runs on a new background thread, so
 * startServer returns at once. Failing to open the socket is only logged.
 */
package com.talrator.autotest.Music;

import android.content.Context;
import android.util.Log;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class AutoTestServer {

    private Context context = null;

    public AutoTestServer(Context context) {
        this.context = context;
    }

    public void startServer() {
        try {
            TServerSocket serverTransport = new TServerSocket(6666);
            AutoTestService.Processor<AutoTestServiceImpl> processor = new AutoTestService.Processor<AutoTestServiceImpl>(new
                    AutoTestServiceImpl(context));
            // Strict read and strict write are both on, so clients must send versioned binary
            // messages.
            TBinaryProtocol.Factory factory = new TBinaryProtocol.Factory(true, true);
            //参数设定
            TThreadPoolServer.Args args = new TThreadPoolServer.Args(serverTransport);
            args.processor(processor);
            args.protocolFactory(factory);
            final TServer server = new TThreadPoolServer(args);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    server.serve();
                }
            }).start();
            Log.e("btvalidator...", "startServer successful......");
        } catch (TTransportException e) {
            Log.e("btvalidator...", "startServer failed......");
            e.printStackTrace();
        }
    }
}
