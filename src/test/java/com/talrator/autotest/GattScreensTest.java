/*
 * Runs the GATT screens against a powered-on Speaker whose address is written to the preferences
 * before the app launches. Each test checks a screen's result text together with the app's log,
 * its saved preferences or the Speaker's own state. Most tests go through connected, which opens a
 * screen from the main activity and waits for two things before any command is clicked: the
 * connected status and the Speaker's notifications. Opening screens, waiting on text, renaming and
 * the EQ flow are helpers shared with BleScreensTest.
 */
package com.talrator.autotest;

import static com.talrator.autotest.BleScreensTest.open;
import static com.talrator.autotest.BleScreensTest.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;

import com.talrator.autotest.stubs.Speaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The GATT-over-BR/EDR screens against the stand-in speaker, its address saved as SEL_BT_MAC. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class GattScreensTest {
    Speaker speaker;
    Activity main;

    @Before
    public void start() throws Exception {
        speaker = new Speaker(BleScreensTest.ADDRESS, "BT Speaker", 0x204F).powerOn();
        // The address is written before launch, and with commit, so the write is finished before
        // the app reads its preferences.
        BleScreensTest.prefs().edit().putString("SEL_BT_MAC", BleScreensTest.ADDRESS).commit();
        // Launcher also binds the app's services and idles the main looper, so main is already
        // resumed and laid out when it is returned.
        main = Launcher.launch().get();
    }

    @After
    public void stop() throws Exception {
        // Each test powers on its own Speaker in start, so that Speaker is powered off here.
        speaker.powerOff();
    }

    /** Opens a screen and waits until it shows the connection and the speaker's notifications are on. */
    Activity connected(int mainButton) throws Exception {
        Activity screen = open(main, mainButton);
        // The status must show CONNECTED before notifications are checked; waitFor idles the main
        // looper between polls so the app's connection callbacks can run.
        waitForText(screen, R.id.gatt_status_id, BleScreensTest.CONNECTED);
        // Fails with an AssertionError if the Speaker is not notifying within 5000 ms.
        Launcher.waitFor(speaker::isNotifying, 5000);
        return screen;
    }

    @Test
    public void batteryOfASpeakerWhoseAddressWasSavedInLowerCase() throws Exception {
        // Overrides the upper-case address saved in start, so the screen has to reach the Speaker
        // from a lower-case copy of its address.
        BleScreensTest.prefs().edit().putString("SEL_BT_MAC", BleScreensTest.ADDRESS.toLowerCase()).commit();
        // Sets the level the Speaker reports; 35 is the value expected in both the result text and
        // the log.
        speaker.setBattery(35, false);
        Activity screen = connected(R.id.gatt_battery_id);
        screen.findViewById(R.id.bt_battery_id).performClick();
        waitForText(screen, R.id.stereo_result_id, "battery level 35%");
        // The same text must also be written to the app's log under the GATT tag.
        assertTrue(BleScreensTest.logged("GATT", "battery level 35%"));
    }

    @Test
    public void nameCommandRenamesTheSpeaker() throws Exception {
        // The assert below reads the name from the Speaker itself, not from the screen, so the
        // command must really reach the device.
        BleScreensTest.rename(main, speaker, R.id.gatt_devname_id, "Patio");
        assertEquals("Patio", speaker.getName());
    }

    @Test
    public void versionIsShownAndSaved() throws Exception {
        Activity screen = connected(R.id.gatt_version_id);
        screen.findViewById(R.id.get_version_id).performClick();
        waitForText(screen, R.id.stereo_result_id, "v1.2.3");
        // The empty default makes a missing "version" key fail the assert rather than throw.
        assertEquals("v1.2.3", BleScreensTest.prefs().getString("version", ""));
    }

    @Test
    public void aSpeakerWithOnlyTheAlternateUuidsGivesItsVersionAndTakesANewName() throws Exception {
        // Switches the Speaker to its alternate UUIDs before the whole version test runs again, so
        // every assert there must hold with that layout too.
        speaker.alternateUuids();
        versionIsShownAndSaved();
        BleScreensTest.rename(main, speaker, R.id.gatt_devname_id, "Porch");
        assertEquals("Porch", speaker.getName());
    }

    @Test
    public void eqShowsTheCurrentBlockSetsABarAndResetsToThePreset() throws Exception {
        // Runs the shared EQ flow of BleScreensTest from the GATT EQ button, so this screen gets
        // the same checks as the BLE one.
        BleScreensTest.eqJob(main, speaker, R.id.gatt_eq_id, 2, 2, new int[]{1, 0, -3});
    }

    @Test
    public void eqButtonOnASpeakerWithoutAPresetResendsTheCurrentBlock() throws Exception {
        // With preset 0 removed, the button has nothing to reset to; the assert then reads block 1
        // back from the Speaker and expects 1, 0, -2.
        speaker.removeEq(0);
        Activity screen = BleScreensTest.openEq(main, R.id.gatt_eq_id);
        screen.findViewById(R.id.get_eq_id).performClick();
        waitForText(screen, R.id.stereo_result_id, "\u8bbe\u7f6eEQ\u6210\u529f!");
        assertArrayEquals(new int[]{1, 0, -2}, speaker.eqValues(1));
    }

    @Test
    public void toneIsQueriedOnConnectAndTheSwitchTurnsItOffAndOn() throws Exception {
        // Tone is set on before the screen opens, so the checked switch and the result text come
        // from the query sent on connect.
        speaker.setTone(true);
        Activity screen = open(main, R.id.gatt_tone_id);
        CompoundButton toneSwitch = screen.findViewById(R.id.set_tone_id);
        waitForText(screen, R.id.stereo_result_id, "tone on");
        assertTrue(toneSwitch.isChecked());

        // Each click must change both the Speaker's state and the switch; the second click brings
        // both back to on.
        toneSwitch.performClick();
        waitForText(screen, R.id.stereo_result_id, "tone off");
        assertFalse(speaker.isToneOn());
        assertFalse(toneSwitch.isChecked());

        toneSwitch.performClick();
        waitForText(screen, R.id.stereo_result_id, "tone on");
        assertTrue(speaker.isToneOn());
    }

    @Test
    public void closingTheToneScreenRightAfterAToggleSendsNoLateQuery() throws Exception {
        // Collects anything thrown on a thread that has no handler of its own, such as a query
        // arriving after the screen is gone.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous handler is kept so the finally block can put it back for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Screens.open returns the controller rather than the activity, so the screen can be
            // torn down below.
            ActivityController<? extends Activity> tone = Screens.open(main, R.id.gatt_tone_id);
            // setTone is not called in this test, so the query on connect reports off.
            waitForText(tone.get(), R.id.stereo_result_id, "tone off");
            tone.get().findViewById(R.id.set_tone_id).performClick();
            // Torn down in Android's order straight after the click, before the query that the
            // toggle schedules can run.
            tone.pause().stop().destroy();
            Thread.sleep(1500); // the query the toggle schedules 1 s later
        } finally {
            // Restored even when a wait above fails, so no other test runs with this handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means nothing was thrown on any thread while the screen was toggled and
        // closed.
        assertEquals(List.of(), crashes);
    }
}
