package com.talrator.autotest;

import static org.junit.Assert.assertEquals;

import com.talrator.autotest.CommonHelper.ZGScanResult;
import com.talrator.autotest.Music.AutoTestService;
import com.talrator.autotest.stubs.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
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
        // The extra 300 ms after the first result lets more advertisements arrive, so the
        // single-entry assertion below checks that repeats are not listed again.
        Thread.sleep(300);
        client.stopBleScan();
        // The scan asks for first matches: the speaker is listed once, however often it advertises.
        assertEquals(Collections.singletonList(new ZGScanResult("BT Speaker", "C4:30:18:5A:7E:21")),
                client.getBleScanResult());
        speaker.powerOff();
        ThriftExampleClient.close(client);
    }

    /**
     * Lambdas passed to waitFor cannot throw checked exceptions, so a Thrift failure is rethrown
     * as an AssertionError and fails the test.
     */
    private static List<ZGScanResult> results(AutoTestService.Client client) {
        try {
            return client.getBleScanResult();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
