/*
 * Covers two EventsActivity behaviours. One is the dialog offering a replacement app on first run,
 * which shows only when the server data sets offer_update and the replacement package is not
 * installed. The other is the connection bar, driven by connectivity broadcasts. The tests switch
 * the offer in the server's JSON, and switch the installed package and the active network through
 * Robolectric shadows.
 */
package com.jalmebex.sympla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import br.com.jalmebex.sympla.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReplacementAndConnectionTest extends AppTestBase {

    /**
     * Sets the first-run flag before building the events screen. It then advances the main looper
     * 300 ms, so work posted with a delay runs before the test looks for a dialog.
     */
    private EventsActivity firstRunEvents() throws Exception {
        logIn();
        ParentActivity.sFirstRun = true;
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return events;
    }

    @Test
    public void offeredReplacementShowsTheDialogWithTheMarketLink() throws Exception {
        server.getData().put("offer_update", true);
        EventsActivity events = firstRunEvents();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows no negative button. Confirming opens the market link for the package
        // named in resources and clears the first-run flag.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        String id = events.getString(R.string.new_replacement_app_package_name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + id, shadowOf(events).getNextStartedActivity().getDataString());
        assertFalse(ParentActivity.sFirstRun);

        String web = "http://play.google.com/store/apps/details?id=" + id;
        // With activity checking on, an intent that no activity resolves cannot start. Only the
        // web store link is resolvable here, so openReplacementAppStore starts that link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        events.openReplacementAppStore();
        assertEquals(web, shadowOf(events).getNextStartedActivity().getDataString());
    }

    @Test
    public void noDialogWhenNotOfferedOrAlreadyInstalled() throws Exception {
        firstRunEvents();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the offer on, an installed replacement package still suppresses the dialog, and the
        // first-run flag is cleared.
        server.getData().put("offer_update", true);
        PackageInfo installed = new PackageInfo();
        installed.packageName = RuntimeEnvironment.getApplication().getString(R.string.new_replacement_app_package_name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        firstRunEvents();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ParentActivity.sFirstRun);
    }

    /**
     * Sets the active network, with null meaning offline, and sends the connectivity broadcast.
     */
    private static void connectivityChanges(ConnectivityManager cm, NetworkInfo active) {
        shadowOf(cm).setActiveNetworkInfo(active);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void offlineShowsTheConnectionBarOnResumeAndClosesTheOpenDialog() throws Exception {
        logIn();
        ActivityController<EventsActivity> controller = Robolectric.buildActivity(EventsActivity.class).setup();
        idle();
        EventsActivity events = controller.get();
        View bar = events.findViewById(R.id.layoutConnectionError);
        assertEquals(View.GONE, bar.getVisibility());
        events.showReplacementDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        ConnectivityManager cm = (ConnectivityManager) events.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Going offline closes the open dialog at once, but the bar appears only at the next
        // resume.
        connectivityChanges(cm, null);
        assertFalse(dialog.isShowing());
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());

        // After a full stop and restart, the network's return and another resume hide the bar
        // again.
        controller.pause().stop().restart().start().resume();
        connectivityChanges(cm, online);
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
    }
}
