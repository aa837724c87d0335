package com.talrator.autotest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talrator.autotest.stubs.AppServer;
import com.talrator.autotest.stubs.Speaker;
import com.talrator.autotest.stubs.SpeakerClassic;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runner.Result;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command (build/start.sh): runs the app in Robolectric, saves a PNG of the main screen under target/,
 * prints the main screen's button labels and keeps the app running until Enter or the given number of seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) throws IOException {
        System.setProperty("autotest.start.seconds", args.length > 0 ? args[0] : "0");
        // The server stand-in, on a free port (8080, the default address, may serve other runs on this machine).
        AppServer server = AppServer.start(new File("stubs/server"), 0);
        System.setProperty("autotest.server.url", server.url());
        System.out.println("Server stand-in at " + server.url() + " serving " + server.folder());
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // One speaker: its classic side (inquiry, pairing, A2DP/headset), then its GATT side on the same address.
        SpeakerClassic.install();
        Speaker speaker = new Speaker(SpeakerClassic.ADDRESS, SpeakerClassic.NAME, 0x204F).powerOn();
        System.out.println("Speaker on: " + speaker.getName() + " " + speaker.getAddress() + " (BLE scan, GATT, classic)");
        Activity main = Launcher.launch().get();
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png.getAbsolutePath());
        printButtons(root);
        int seconds = Integer.parseInt(System.getProperty("autotest.start.seconds"));
        System.out.println(seconds > 0 ? "Running for " + seconds + " s (Enter stops it)" : "Running (Enter stops it)");
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end && System.in.available() == 0) {
            Launcher.idle();
            Thread.sleep(20);
        }
        speaker.powerOff();
    }

    private static void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("Button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
