package com.talrator.autotest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What a user does on a screen and reads from it: open a screen by its main-screen button, read texts and rows. */
public final class Screens {

    private Screens() {
    }

    /** Clicks a button of the main screen and starts the screen it asks for. */
    public static ActivityController<? extends Activity> open(Activity main, int buttonId) throws Exception {
        main.findViewById(buttonId).performClick();
        return Launcher.start(shadowOf(main).getNextStartedActivity());
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The rows a list shows, each as its views hold it. */
    public static List<View> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The text of one view in each row of a list. */
    public static List<String> column(Activity screen, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(screen, listId)) {
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
