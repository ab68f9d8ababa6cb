package com.jalmebex.sympla;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;
import com.jalmebex.util.network.NetworkUtils;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ticketing.TicketingServer;

/**
 * Starts the ticketing stand-in on a free loopback port, points the app at it and clears the
 * app's static state, so that each test starts as a fresh process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected TicketingServer server;

    @Before
    public void startServer() throws Exception {
        server = new TicketingServer(0, new File("stubs/server/data.json"), new File("target/received-logs"));
        System.setProperty("ticketing.server", "http://127.0.0.1:" + server.getPort());
        System.setProperty("logs.server", "http://127.0.0.1:" + server.getPort());
        Logger.context = RuntimeEnvironment.getApplication();
        DatabaseManager.eventsHelper = null;
        DatabaseManager.eventsInfoHelper = null;
        DatabaseManager.participantsHelper = null;
        SessionStore.setSession(null, null);
        ParentActivity.sFirstRun = false;
        NetworkUtils.setConnected(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in as the data file's first user, as LoginTask does. */
    protected void logIn() {
        org.junit.Assert.assertEquals(0, SymplaApi.login("ana@example.com", "segredo1"));
    }

    /** Event 10's participants as the stand-in holds them now. */
    protected JSONArray serverParticipants() throws Exception {
        return server.getData().getJSONArray("events").getJSONObject(0).getJSONArray("participants");
    }

    protected JSONObject serverParticipant(int ottid) throws Exception {
        JSONArray participants = serverParticipants();
        for (int i = 0; i < participants.length(); i++) {
            if (participants.getJSONObject(i).getInt("ottid") == ottid) {
                return participants.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs what the main looper has due; with the choreographer paused, idle() alone runs nothing. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
