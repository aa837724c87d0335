/*
 * Launches the app, gathers every Button under the main activity's content view, and clicks each
 * one in turn. Each click must start an activity that Launcher can bring up, and the screens
 * opened must all be of different classes. The privacy agreement button is skipped, since it shows
 * a dialog instead.
 */
package com.talrator.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void everyButtonOfTheMainScreenOpensItsScreen() throws Exception {
        Activity main = Launcher.launch().get();
        List<Button> buttons = new ArrayList<>();
        collect(main.findViewById(android.R.id.content), buttons);
        // 26 buttons minus the skipped agreement button gives 25 clicks, and 25 distinct classes
        // at the end means no two buttons open the same screen.
        assertEquals(26, buttons.size());
        Set<String> opened = new HashSet<>();
        for (Button button : buttons) {
            assertTrue(button.getText().length() > 0);
            if (button.getId() == R.id.privacy_agreement_id) {
                continue;
            }
            button.performClick();
            // A null here means the click started no activity; the button's text serves as the
            // failure message.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull(button.getText().toString(), next);
            ActivityController<? extends Activity> screen = Launcher.start(next);
            opened.add(screen.get().getClass().getName());
            // Each screen is torn down and the looper idled before the next click, so services it
            // started get their start command and no screen is left running.
            screen.pause().stop().destroy();
            Launcher.idle();
        }
        assertEquals(25, opened.size());
    }

    /**
     * Depth-first walk in layout order: a Button is collected without looking inside it, and any
     * other ViewGroup is searched child by child.
     */
    private static void collect(View view, List<Button> buttons) {
        if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
