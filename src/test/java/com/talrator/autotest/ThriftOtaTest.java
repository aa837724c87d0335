/*
 * Checks the OTA calls of the Thrift service when nothing is running. startOta answers 2 for an
 * empty address and 3 for a given address, both before and after setMediaPath names a file the
 * test never creates. Progress, speed and BLE status all read -1.
 */
package com.talrator.autotest;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.talrator.autotest.Music.AutoTestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThriftOtaTest {

    @Test
    public void startOtaChecksItsInputAndTheOtherCallsAnswer() throws Exception {
        Launcher.launch();
        AutoTestService.Client client = ThriftExampleClient.connect("127.0.0.1");
        assertEquals(2, client.startOta(""));
        assertEquals(3, client.startOta("00:11:22:33:44:55"));
        client.setMediaPath("zgmicroota/missing.bin");
        assertEquals(3, client.startOta("00:11:22:33:44:55"));
        assertEquals(-1, client.getOtaProgress());
        assertEquals(-1, client.getOtaSpeed());
        assertEquals(-1, client.getBleStatus());
        // cancleOta with no update running leaves the progress at -1.
        client.cancleOta();
        assertEquals(-1, client.getOtaProgress());
        ThriftExampleClient.close(client);
    }
}
