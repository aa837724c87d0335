/*
 * Checks the agreement dialog of the main activity and what follows it. On first start the dialog
 * appears; agreeing clears isFirstInstall and moves on to the Bluetooth enable request, and the
 * main screen's agreement button shows a new dialog. Later starts show no dialog, and agreeing, or
 * turning Bluetooth on from the enable prompt, requests the permissions that are missing. Dialogs
 * are found through Robolectric's list of shown dialogs, and Bluetooth is switched through the
 * adapter's shadow.
 */
package com.talrator.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talrator.autotest.CommonHelper.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The agreement dialog's refusal ends the process, so it is never clicked here. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    /** The last agreement dialog shown (an update dialog may show too when a server answers). */
    private static AlertDialog agreement() {
        // Keeps the last AlertDialog in the shown list, skipping any other kind of dialog; it
        // stays null if none was shown.
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            found = dialog instanceof AlertDialog ? (AlertDialog) dialog : found;
        }
        return found;
    }

    private static void bluetooth(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the adapter state the app reads when it is launched or gets a result.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    @Test
    public void firstStartShowsTheAgreementAgreeingGoesOnToBluetoothAndTheButtonShowsItAgain() throws Exception {
        // Bluetooth is off, so agreeing must lead to the enable request.
        bluetooth(false);
        Activity main = Launcher.launch().get();
        AlertDialog dialog = agreement();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议及隐私政策", ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
        // While the dialog is up, no activity has been started.
        assertNull(shadowOf(main).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertFalse(dialog.isShowing());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        // The default is true, so reading false proves that agreeing wrote the flag.
        assertFalse(main.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE)
                .getBoolean("isFirstInstall", true));

        main.findViewById(R.id.privacy_agreement_id).performClick();
        AlertDialog again = agreement();
        // A new dialog object, not the earlier one shown again.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void laterStartsShowNoAgreementAgreeingWithBluetoothOnRequestsMissingPermissions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Marks the first start as past before launch.
        app.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstInstall", false).commit();
        bluetooth(false);
        Activity main = Launcher.launch().get();
        assertNull(agreement());
        // With no agreement to show, the launch goes straight to asking for Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        bluetooth(true);
        // Launch granted every requested permission, so CALL_PHONE is denied afterwards and must
        // then appear in the request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.privacy_agreement_id).performClick();
        agreement().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)));
    }

    @Test
    public void anAgreementLeftWithBackShowsAgainAndBluetoothTurnedOnInThePromptGoesOnToPermissions() throws Exception {
        Launcher.launch();
        AlertDialog first = agreement();
        // Leaving with Back is not agreeing: the second launch shows a new dialog.
        first.onBackPressed();
        assertFalse(first.isShowing());
        bluetooth(false);
        Activity main = Launcher.launch().get();
        assertNotSame(first, agreement());
        agreement().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        Intent enable = shadowOf(main).getNextStartedActivity();
        // Location is denied and Bluetooth turned on before the enable prompt's RESULT_OK is
        // delivered, so the app must then ask for the denied permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bluetooth(true);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
