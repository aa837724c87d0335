package com.talrator.autotest;

import static org.junit.Assert.assertEquals;

import com.talrator.autotest.CommonHelper.ZGScanResult;
import com.talrator.autotest.Music.AutoTestService;
import com.talrator.autotest.stubs.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThriftBleTest {

    @Test
    public void bleScanCallsListTheAdvertisingSpeaker() throws Exception {
        Speaker speaker = new Speaker("C4:30:18:5A:7E:21", "BT Speaker", 0x204F).powerOn();
        Launcher.launch();
        AutoTestService.Client client = ThriftExampleClient.connect("127.0.0.1");
        client.startBleScan();
        Launcher.waitFor(() -> !results(client).isEmpty(), 5000);
        client.stopBleScan();
        List<ZGScanResult> found = client.getBleScanResult();
        assertEquals(new ZGScanResult("BT Speaker", "C4:30:18:5A:7E:21"), found.get(0));
        Thread.sleep(300);
        Launcher.idle();
        assertEquals(found.size(), client.getBleScanResult().size());
        speaker.powerOff();
        ThriftExampleClient.close(client);
    }

    private static List<ZGScanResult> results(AutoTestService.Client client) {
        try {
            return client.getBleScanResult();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
