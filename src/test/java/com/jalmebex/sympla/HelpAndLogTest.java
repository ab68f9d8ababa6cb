/*
 * Covers HelpActivity's hidden log upload and Logger's file writing, rotation and pruning. The
 * help screen is reached as a user reaches it, from the help button on EventsActivity, and the
 * upload goes to the local TicketingServer, which saves each received file under
 * target/received-logs. Logger's age and size checks are forced by setting its private static
 * counters through reflection, without waiting for time to pass or writes to add up.
 */
package com.jalmebex.sympla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.logging.Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HelpAndLogTest extends AppTestBase {

    /**
     * Builds HelpActivity from the intent EventsActivity actually started, so any extras it adds
     * are included.
     */
    private HelpActivity openHelp() {
        logIn();
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        idle();
        events.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(events).getNextStartedActivity();
        return Robolectric.buildActivity(HelpActivity.class, help).setup().get();
    }

    private static void tapThreeTimes(HelpActivity help) {
        for (int i = 0; i < 3; i++) {
            // Events go straight to onTouchEvent, not through a view; three ACTION_UP taps are
            // what makes buttonSendLog visible.
            help.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void threeTapsRevealSendLogWhichUploadsTheZippedLogs() throws Exception {
        HelpActivity help = openHelp();
        assertEquals(help.getString(R.string.version) + " 1.0", ((TextView) help.findViewById(R.id.lblVersion)).getText().toString());
        assertTrue(((TextView) help.findViewById(R.id.lblHelp07)).getText().toString().contains("www.ticketing.example/ajuda"));
        View send = help.findViewById(R.id.buttonSendLog);
        assertEquals(View.GONE, send.getVisibility());
        tapThreeTimes(help);
        assertEquals(View.VISIBLE, send.getVisibility());

        File received = new File("target/received-logs");
        // That folder may already hold files from earlier runs, so the check uses a larger count
        // and the newest file instead of a fixed name.
        File[] before = received.listFiles();
        send.performClick();
        idle();
        assertEquals("Arquivo enviado com sucesso!.", ShadowToast.getTextOfLatestToast());
        File newest = null;
        for (File file : received.listFiles()) {
            if (newest == null || file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        assertTrue(before == null || received.listFiles().length > before.length);
        try (ZipFile zip = new ZipFile(newest)) {
            assertTrue(zip.getEntry("SYMPLA_LOG.TXT") != null);
        }

        // With the server stopped the upload fails, the error toast shows and the button stays
        // visible for another try.
        server.stop();
        send.performClick();
        idle();
        assertEquals("Error!!!!.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, send.getVisibility());
    }

    /**
     * Reflection reaches Logger's private statics; the field's type picks setInt or setLong, so
     * the helper works for either declaration.
     */
    private static void setStatic(String name, long value) throws Exception {
        Field field = Logger.class.getDeclaredField(name);
        field.setAccessible(true);
        if (field.getType() == int.class) {
            field.setInt(null, (int) value);
        } else {
            field.setLong(null, value);
        }
    }

    @Test
    public void logFileIsWrittenRotatedAndOldRotationsPruned() throws Exception {
        Robolectric.buildActivity(SymplaActivity.class).setup();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File log = new File(dir, "SYMPLA_LOG.TXT");
        assertTrue(log.length() > 0);

        File old = new File(dir, "SYMPLA_LOG02.TXT");
        old.createNewFile();
        // A rotation file dated six days back is deleted by the next message once lastVerifiedTime
        // is reset to 0, letting the age check run again.
        old.setLastModified(System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);
        setStatic("lastVerifiedTime", 0);
        Logger.logMessage("prune");
        assertFalse(old.exists());

        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // Grows the log to 10,000,001 bytes; with writeCount at 999 the next message moves
            // that whole file to SYMPLA_LOG01.TXT and starts a new log under 1000 bytes, as the
            // size asserts show.
            big.setLength(10 * 1000 * 1000 + 1);
        }
        setStatic("writeCount", 999);
        Logger.logMessage("rotate");
        assertEquals(10 * 1000 * 1000 + 1, new File(dir, "SYMPLA_LOG01.TXT").length());
        assertTrue(log.length() < 1000);
    }
}
