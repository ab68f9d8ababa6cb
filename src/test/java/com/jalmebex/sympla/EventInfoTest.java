/*
 * Drives EventInfoActivity and the shared request timeout against the local TicketingServer
 * started by AppTestBase. Each test logs in, opens an event by an intent carrying its id and idles
 * the main looper so the loading finishes before views are read. The timeout tests read and change
 * the SmartTimeout singleton, which AppTestBase never resets, so they first log in twice to start
 * from a known state.
 */
package com.jalmebex.sympla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import com.jalmebex.common.settings.DelayConfig;
import com.jalmebex.net.http.ConnectionException;
import com.jalmebex.net.http.GetRequest;
import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.timeout.SmartTimeout;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class EventInfoTest extends AppTestBase {

    private EventInfoActivity openEvent(long eventId) {
        // The id travels as a long extra named eventId; idle() then lets work posted to the main
        // looper complete before the activity is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventInfoActivity.class).putExtra("eventId", eventId);
        EventInfoActivity activity = Robolectric.buildActivity(EventInfoActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(EventInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEventsFiguresAndUpdatesThem() {
        logIn();
        EventInfoActivity activity = openEvent(10);
        assertEquals(View.VISIBLE, activity.layoutInfo.getVisibility());
        assertEquals("Festival de Música", text(activity, R.id.txtEventInfoName));
        assertTrue(text(activity, R.id.txtEventInfoEnd).endsWith("20, 2027 23h30"));
        assertEquals("6 / 100", text(activity, R.id.txtTicketsCount));
        assertEquals("2 / 6", text(activity, R.id.txtCheckinCount));
        assertTrue(text(activity, R.id.txtInfoLastUpdateTime).startsWith(activity.getString(R.string.updated)));

        // Checks in participant 1001 on the server directly, so only the Update button can move
        // the count from 2 / 6 to 3 / 6.
        assertEquals("ok", SymplaApi.putCheckIn(10, 1001).optString("status"));
        activity.findViewById(R.id.btnUpdate).performClick();
        idle();
        assertEquals("3 / 6", text(activity, R.id.txtCheckinCount));
    }

    @Test
    public void cachedInfoShowsWithoutServerAndErrorLayoutWithoutCache() {
        logIn();
        // Opening event 10 while the server runs stores its info; event 11 is never opened, so
        // after the stop it has nothing cached and must show the error layout with info and
        // loading hidden.
        openEvent(10).finish();
        server.stop();

        EventInfoActivity cached = openEvent(10);
        assertEquals(View.VISIBLE, cached.layoutInfo.getVisibility());
        assertEquals("Festival de Música", text(cached, R.id.txtEventInfoName));

        EventInfoActivity none = openEvent(11);
        assertEquals(View.VISIBLE, none.layoutInfoError.getVisibility());
        assertEquals(View.GONE, none.layoutInfo.getVisibility());
        assertEquals(View.GONE, none.layoutLoading.getVisibility());
    }

    @Test
    public void logoutFromTheEventMenuEndsTheSession() {
        logIn();
        EventInfoActivity activity = openEvent(10);
        // In this activity menu item 1 is logout; after confirming, SymplaActivity is started,
        // this activity finishes and fetchEvents returns null for the ended session.
        shadowOf(activity).clickMenuItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SymplaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(null, SymplaApi.fetchEvents());
    }

    @Test
    public void timeoutChosenInTheMenuIsUsedByTheNextRequest() throws Exception {
        // Two successes in a row bring SmartTimeout back to following DelayConfig, as the last
        // test shows.
        logIn();
        logIn();
        EventInfoActivity activity = openEvent(10);
        shadowOf(activity).clickMenuItem(2);
        // Choosing the first entry of the timeout dialog sets 3000 ms in DelayConfig, which
        // SmartTimeout then reports.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3000, DelayConfig.getTimeout());
        assertEquals(3000, SmartTimeout.getInstance().getNetworkStateTimeout());

        // The socket listens but never accepts or answers, so the connect can complete through the
        // backlog and the read must time out near the chosen 3000 ms.
        try (ServerSocket silent = new ServerSocket(0)) {
            long start = System.currentTimeMillis();
            try {
                new GetRequest("http://127.0.0.1:" + silent.getLocalPort() + "/api/event").fetchResponse();
                fail("a server that never answers must time out");
            } catch (ConnectionException expected) {
                long waited = System.currentTimeMillis() - start;
                assertTrue("waited " + waited, waited >= 2900 && waited < 6000);
            }
        }
    }

    @Test
    public void twoFailuresSwitchToTheBadStateAndTwoSuccessesBack() {
        logIn();
        logIn();
        DelayConfig.setDelay(8000);
        assertEquals(8000, SmartTimeout.getInstance().getNetworkStateTimeout());
        String serverAddress = System.getProperty("ticketing.server");
        // Nothing listens on loopback port 1, so each fetchEvents fails with a refused connection,
        // counted by SmartTimeout as a failure.
        System.setProperty("ticketing.server", "http://127.0.0.1:1");
        for (int i = 0; i < 2; i++) {
            try {
                SymplaApi.fetchEvents();
                fail();
            } catch (ConnectionException expected) {
            }
        }
        // After two failures the timeout is 3000 ms even though DelayConfig holds 8000.
        assertEquals(3000, SmartTimeout.getInstance().getNetworkStateTimeout());
        System.setProperty("ticketing.server", serverAddress);
        logIn();
        // One success does not leave the 3000 ms state; the second brings back the DelayConfig
        // value of 8000.
        assertEquals(3000, SmartTimeout.getInstance().getNetworkStateTimeout());
        logIn();
        assertEquals(8000, SmartTimeout.getInstance().getNetworkStateTimeout());
    }
}
