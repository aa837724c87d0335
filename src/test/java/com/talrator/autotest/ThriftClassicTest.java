package com.talrator.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.talrator.autotest.CommonHelper.BTUtils;
import com.talrator.autotest.CommonHelper.ZGScanResult;
import com.talrator.autotest.Music.AutoTestService;
import com.talrator.autotest.stubs.SpeakerClassic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class ThriftClassicTest {

    @Test
    public void scanPairConnectAndDisconnectTheSpeaker() throws Exception {
        BluetoothDevice speaker = SpeakerClassic.install();
        Activity main = Launcher.launch().get();
        AutoTestService.Client client = ThriftExampleClient.connect("127.0.0.1");
        BTUtils phone = BTUtils.getInstance(RuntimeEnvironment.getApplication());

        client.startBTScan();
        ZGScanResult expected = new ZGScanResult(SpeakerClassic.NAME, SpeakerClassic.ADDRESS);
        // call() lets the throwing Thrift call sit inside the waitFor condition; the scan is
        // stopped only once the expected name and address pair is listed.
        Launcher.waitFor(() -> call(() -> client.getBTScanResult()).contains(expected), 5000);
        client.stopBTScan();

        // connectBT waits for the stack's broadcasts, which reach the app on the main thread: idle it meanwhile.
        assertEquals(0, (int) whileIdling(() -> client.connectBT(SpeakerClassic.ADDRESS)));
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        assertEquals(BluetoothProfile.STATE_CONNECTED, phone.getBTConnectStatus(speaker));
        // A second connect to an already connected speaker must also answer 0.
        assertEquals(0, (int) whileIdling(() -> client.connectBT(SpeakerClassic.ADDRESS)));

        assertEquals(0, (int) whileIdling(() -> client.disconnectBT(SpeakerClassic.ADDRESS)));
        assertTrue(phone.getBTConnectStatus(speaker) != BluetoothProfile.STATE_CONNECTED);
        // Disconnecting a speaker that is already disconnected likewise answers 0.
        assertEquals(0, (int) whileIdling(() -> client.disconnectBT(SpeakerClassic.ADDRESS)));

        // A device that does not answer: the pairing fails, and connectBT says so.
        assertEquals(1, (int) whileIdling(() -> client.connectBT("00:11:22:33:44:66")));

        // The GATT OTA screen closes its A2DP proxy as it goes; the stand-in stack then tells the service's too.
        Screens.open(main, R.id.gatt_ota_id).pause().stop().destroy();
        assertEquals(0, (int) whileIdling(() -> client.disconnectBT(SpeakerClassic.ADDRESS)));
        ThriftExampleClient.close(client);
    }

    /**
     * Runs the call on a one-thread executor so that the test thread stays free to wait on
     * Launcher.waitFor, with a 10 s limit. answer.get() then returns the value, or rethrows the
     * call's failure wrapped in an ExecutionException.
     */
    private static <T> T whileIdling(Callable<T> call) throws Exception {
        ExecutorService pc = Executors.newSingleThreadExecutor();
        Future<T> answer = pc.submit(call);
        Launcher.waitFor(answer::isDone, 10000);
        // shutdown lets the worker thread end once its single task is done, so each call does not
        // leave a live thread behind.
        pc.shutdown();
        return answer.get();
    }

    /**
     * This is the same checked-to-AssertionError wrapping used for lambda conditions, so a failing
     * Thrift call inside waitFor fails the test.
     */
    private static <T> T call(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
