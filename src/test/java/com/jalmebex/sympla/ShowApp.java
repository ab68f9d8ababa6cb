/*
 * Runs as a single JUnit test. It starts TicketingServer on port 0 with the JSON data file and a
 * directory for received logs, sends both ticketing and log traffic to that port, and brings up
 * whichever activity the package manager's launch intent names. Native graphics mode makes drawing
 * the decor view produce actual pixels for the PNG.
 */
package com.jalmebex.sympla;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ticketing.TicketingServer;

/**
 * The README's start command: starts the ticketing stand-in on a free loopback port, points the app
 * at it, starts the manifest's launcher activity in Robolectric, prints the texts its window shows
 * and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp {

    @Test
    public void show() throws Exception {
        TicketingServer server = new TicketingServer(0, new File("stubs/server/data.json"), new File("target/received-logs"));
        System.setProperty("ticketing.server", "http://127.0.0.1:" + server.getPort());
        System.setProperty("logs.server", "http://127.0.0.1:" + server.getPort());
        System.out.println("Ticketing stand-in on http://127.0.0.1:" + server.getPort());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is loaded by name from the launch intent. visible() attaches the
        // window, so the decor view has a size for the bitmap.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().visible().get();
        View window = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/screen.png");
        server.stop();
    }

    /**
     * Walks the view tree depth first and skips any view that is not shown, along with its
     * children. Text views and their subclasses print their text, or their hint in brackets when
     * the text is empty; other leaf views print nothing.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
