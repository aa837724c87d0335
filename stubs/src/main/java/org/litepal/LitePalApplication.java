/*
 * Stand-in for the LitePal ORM (not served by Maven Central): only the members this app calls,
 * keeping real rows in SQLite. The application class keeps its context in a static so the
 * stand-in can open the database configured by assets/litepal.xml.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Application base class: extend it (and call super.onCreate()) so LitePal can find the
 * application context. com.talrator.autotest.Music.AutotestApplication extends it.
 */
public class LitePalApplication extends Application {

    private static volatile Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    /**
     * The application context kept by onCreate(). Used by the stand-in to open the database.
     *
     * @throws IllegalStateException if no LitePalApplication has been created yet
     */
    public static Context getContext() {
        Context context = sContext;
        if (context == null) {
            throw new IllegalStateException("LitePal has no context: the application class must"
                    + " extend org.litepal.LitePalApplication and call super.onCreate()");
        }
        return context;
    }
}
