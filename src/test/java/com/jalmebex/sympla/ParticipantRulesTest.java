/*
 * Checks the participant rules of DatabaseManager and SymplaApi against the ticketing server the
 * base class runs, mostly for event 10. Every test starts from the download done in the @Before
 * method. It then edits the server's JSON records through serverParticipant and
 * serverParticipants, or edits the local rows, and reads the outcome back through local, search or
 * a raw query. The tests cover two-way sync and its result codes, the scan codes of checkInTicket,
 * word search, a refused row during a download, and the stored ticket filters.
 */
package com.jalmebex.sympla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.jalmebex.sympla.api.ParticipantsDownloadResult;
import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;
import com.jalmebex.sympla.model.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules under the participant jobs, on the app's database classes and the stand-in. */
public class ParticipantRulesTest extends AppTestBase {

    /**
     * The ticket types that scans and searches accept here. A one-type set such as Pista is how
     * the tests filter tickets out.
     */
    private static final Set<String> ALL_TICKETS = new HashSet<String>(Arrays.asList("Pista", "VIP", "Camarote"));

    /**
     * Opens the three helpers on the application before any sync. It fetches the event list and
     * event 10's info before its participants, so every test begins logged in with event 10
     * downloaded.
     */
    @Before
    public void downloadEvent10() {
        logIn();
        DatabaseManager.initEventsHelper(RuntimeEnvironment.getApplication());
        DatabaseManager.initEventsInfoHelper(RuntimeEnvironment.getApplication());
        DatabaseManager.initParticipantsHelper(RuntimeEnvironment.getApplication());
        DatabaseManager.syncEvents();
        DatabaseManager.fillEventInfo(10);
        DatabaseManager.downloadParticipants(10);
    }

    /**
     * The local database row for a participant id, or null once a sync or a scan has removed it.
     */
    private static Participant local(int ottid) {
        return DatabaseManager.participantsHelper.findById(ottid);
    }

    @Test
    public void syncSendsUnsyncedRowsAppliesEachChangeAndKeepsTheDate() throws Exception {
        // The sync is given the download's date. The server edits below carry a later modified
        // time.
        String downloaded = DatabaseManager.getLastUpdated(10, null);
        // The pause keeps the local check-in's timestamp apart from the download's.
        Thread.sleep(5);
        // An unsynced local check-in of 1004. The sync must send it, which turns the server's
        // check to 1.
        DatabaseManager.updateParticipantCheckIn(10, 1004, 1, 0, Logger.currentTimestamp());
        long now = System.currentTimeMillis();
        // Server-side changes since the download: 1001 is checked in, 1005 is checked out, 1002 is
        // canceled and 1008 is new, all stamped with now.
        serverParticipant(1001).put("check", 1).put("cdate", "" + now).put("status", "checkIn").put("modified", now);
        serverParticipant(1005).put("check", 0).put("cdate", "" + now).put("status", "checkOut").put("modified", now);
        serverParticipant(1002).put("status", "canceled").put("modified", now);
        serverParticipants().put(new JSONObject().put("ottid", 1008).put("fname", "Ana").put("lname", "Dias").put("tnum", "KK11LL22")
                .put("tname", "VIP").put("check", 0).put("cdate", "").put("status", "new").put("modified", now));

        ParticipantsDownloadResult result = DatabaseManager.syncParticipants(10, downloaded);

        // Code 0 is success. 1004 reached the server, no row is left with SYNCROSIZED 0, each
        // server change is applied, and the stored date is at least now.
        assertEquals(0, result.getResultCode());
        assertEquals(1, serverParticipant(1004).getInt("check"));
        assertEquals(1, local(1004).getCheckInStatus());
        assertEquals(0, DatabaseManager.participantsHelper.getDatabase()
                .rawQuery("SELECT * FROM PARTICIPANTS WHERE SYNCROSIZED = 0", null).getCount());
        assertEquals(1, local(1001).getCheckInStatus());
        assertEquals(0, local(1005).getCheckInStatus());
        assertNull(local(1002));
        assertEquals("Ana", local(1008).getFirstName());
        String synced = DatabaseManager.getLastUpdated(10, null);
        assertTrue(Long.parseLong(synced) >= now);

        // Nothing listens on loopback port 1, so the sync fails with code 1 and the stored date is
        // left as it was.
        System.setProperty("ticketing.server", "http://127.0.0.1:1");
        assertEquals(1, DatabaseManager.syncParticipants(10, synced).getResultCode());
        assertEquals(synced, DatabaseManager.getLastUpdated(10, null));

        System.setProperty("ticketing.server", "http://127.0.0.1:" + server.getPort());
        serverParticipants().put(new JSONObject().put("ottid", 1009).put("status", "new").put("modified", System.currentTimeMillis()));
        // On the server's port again, a record with only an id and a status makes the sync return
        // -1, again without moving the date.
        assertEquals(-1, DatabaseManager.syncParticipants(10, synced).getResultCode());
        assertEquals(synced, DatabaseManager.getLastUpdated(10, null));
    }

    /**
     * Scans a ticket number for event 10 with a four-slot array and a callback that does nothing;
     * only the return code is checked.
     */
    private int scan(String code, Set<String> filters) {
        return SymplaApi.checkInTicket(10, code, new String[4], filters, RuntimeEnvironment.getApplication(), result -> { });
    }

    @Test
    public void checkInCodesForUnknownUsedFilteredAndLateTickets() throws Exception {
        // Code 1 is for a number nobody holds, 2 is for a used ticket, and 3 is for a ticket type
        // outside the filters. The filtered scan leaves 1004 unchecked locally.
        assertEquals(1, scan("ZZ99ZZ99", ALL_TICKETS));
        assertEquals(2, scan("EF56GH78", ALL_TICKETS));
        assertEquals(3, scan("MN34OP56", new HashSet<String>(Arrays.asList("Pista"))));
        assertEquals(0, local(1004).getCheckInStatus());

        // Tickets added on the server after the download are still found. 1010 scans with code 0
        // and is checked in on the server, while 1011 has a filtered-out type, gets 3 and stays
        // unchecked there.
        serverParticipants().put(new JSONObject().put("ottid", 1010).put("fname", "Rui").put("lname", "Nunes").put("tnum", "RR11SS22")
                .put("tname", "VIP").put("check", 0).put("cdate", "").put("status", "new").put("modified", System.currentTimeMillis()));
        assertEquals(0, scan("RR11SS22", ALL_TICKETS));
        assertEquals(1, serverParticipant(1010).getInt("check"));
        serverParticipants().put(new JSONObject().put("ottid", 1011).put("fname", "Lia").put("lname", "Reis").put("tnum", "TT33UU44")
                .put("tname", "VIP").put("check", 0).put("cdate", "").put("status", "new").put("modified", System.currentTimeMillis()));
        assertEquals(3, scan("TT33UU44", new HashSet<String>(Arrays.asList("Pista"))));
        assertEquals(0, serverParticipant(1011).getInt("check"));

        // Once the server cancels 1003, its ticket scans as unknown (1) and its local row is gone.
        serverParticipant(1003).put("status", "canceled").put("modified", System.currentTimeMillis());
        assertEquals(1, scan("IJ90KL12", ALL_TICKETS));
        assertNull(local(1003));
    }

    /**
     * Collects the first names of the rows searchParticipants returns for event 10, in cursor
     * order.
     */
    private static List<String> search(String words, Set<String> tickets) {
        Cursor cursor = DatabaseManager.searchParticipants(10, words, tickets);
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("fname")));
        }
        return names;
    }

    @Test
    public void searchWordsMustAllMatchNameOrTicketNumber() {
        // Every word must match the same participant, ignoring case, accents and word order, so
        // "joão silva" finds nobody. The hyphenated ticket number still finds João, and the VIP
        // filter leaves only Carlos and Maria for "a".
        assertEquals(Arrays.asList("Zélia"), search("GONCALVES zél", ALL_TICKETS));
        assertEquals(Arrays.asList("Maria"), search("silva maria", ALL_TICKETS));
        assertEquals(Arrays.asList("João"), search("AB12-CD34", ALL_TICKETS));
        assertEquals(Arrays.asList(), search("joão silva", ALL_TICKETS));
        assertEquals(Arrays.asList("Carlos", "Maria"), search("a", new HashSet<String>(Arrays.asList("VIP"))));
    }

    @Test
    public void aRowTheDatabaseRefusesIsSkippedAndTheDownloadGoesOn() throws Exception {
        JSONArray participants = server.getData().getJSONArray("events").getJSONObject(1).getJSONArray("participants");
        // Copies the first participant of the second event in the server data, so event 11's
        // download sends the same record twice.
        participants.put(new JSONObject(participants.getJSONObject(0).toString()));
        // The database refuses the copy. The download still returns 0, keeps 2 rows and leaves no
        // transaction open.
        assertEquals(0, DatabaseManager.downloadParticipants(11).getResultCode());
        assertEquals(2, DatabaseManager.countParticipants(11));
        assertFalse(DatabaseManager.participantsHelper.getDatabase().inTransaction());
    }

    @Test
    public void filtersRoundTripThroughTheEventInfo() {
        // No filters are stored until setFilters runs. After that the set reads back equal, and an
        // empty set reads back empty rather than null.
        assertNull(DatabaseManager.getEventInfoById(10).getFilters());
        Set<String> filters = new HashSet<String>(Arrays.asList("VIP", "Meia-entrada", "Pista"));
        DatabaseManager.setFilters(10, filters);
        assertEquals(filters, DatabaseManager.getEventInfoById(10).getFilters());
        DatabaseManager.setFilters(10, new HashSet<String>());
        assertEquals(new HashSet<String>(), DatabaseManager.getEventInfoById(10).getFilters());
    }
}
