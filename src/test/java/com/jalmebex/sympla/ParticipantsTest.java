/*
 * Drives ParticipantsActivity under Robolectric, opened the way the organiser reaches it from the
 * event screen, with the base class's ticketing server behind it. Tests read the list through
 * rows, which turns each adapter row into a name plus a check mark read from the icon's colour.
 * They change the server's JSON records or the server address and see what the screen shows. They
 * cover the first download and later offline opens, sync by menu, button and timer, search, the
 * filter dialog, per-row check-in, removal and cancel, and a scan from the camera screen.
 */
package com.jalmebex.sympla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.adapter.ParticipantsAdapter;
import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;

import com.google.zxing.CameraCaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ParticipantsTest extends AppTestBase {

    /** From the event screen's participants button, as the organiser opens the list. */
    ActivityController<ParticipantsActivity> openParticipants() {
        // Event 10 travels as a long extra. Idling lets the event screen finish loading before its
        // participants button is clicked.
        Intent event = new Intent(RuntimeEnvironment.getApplication(), EventInfoActivity.class).putExtra("eventId", 10L);
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class, event).setup().get();
        idle();
        info.findViewById(R.id.btnShowParticipants).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // The activity is built from the intent the button started, so it gets whatever extras the
        // event screen puts in it.
        ActivityController<ParticipantsActivity> controller = Robolectric.buildActivity(ParticipantsActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Builds each row afresh with no view to reuse. The suffix is [x] or [ ] from the icon, and it
     * is empty while the row shows a progress bar or has no icon drawable.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) view.findViewById(R.id.lblParticipantName)).getText() + " " + (view.findViewWithTag("progressBar") == null
                    && ((android.widget.ImageView) view.findViewById(R.id.imgCheck)).getDrawable() != null ? checkedIcon(view) : ""));
        }
        return rows;
    }

    /**
     * The icon's top-left pixel decides: green rgb(67, 160, 71) reads as checked, and any other
     * colour reads as unchecked.
     */
    private static String checkedIcon(View view) {
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view
                .findViewById(R.id.imgCheck)).getDrawable()).getBitmap();
        return bitmap.getPixel(0, 0) == android.graphics.Color.rgb(67, 160, 71) ? "[x]" : "[ ]";
    }

    @Test
    public void firstOpenDownloadsTheSortedListAndLaterOpensReadTheDatabase() throws Exception {
        logIn();
        ParticipantsActivity activity = openParticipants().get();
        // The first open downloads the list, hides the loading layout and sorts the rows by first
        // name.
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.listLayout.getVisibility());
        assertEquals(Arrays.asList("Beatriz Lima [ ]", "Carlos Pereira [x]", "João Conceição [ ]", "Maria Silva [x]",
                "Otávio Souza [ ]", "Zélia Gonçalves [ ]"), rows(activity.participantsList));
        ParticipantsAdapter adapter = (ParticipantsAdapter) activity.participantsList.getAdapter();
        // Position 2, João, falls in section J, and section 9 leads back to position 2.
        assertEquals("J", adapter.getSections()[adapter.getSectionForPosition(2)]);
        assertEquals(2, adapter.getPositionForSection(9));
        // All three ticket types start selected.
        assertEquals(3, activity.selectedFilters.size());
        assertEquals(6, DatabaseManager.countParticipants(10));
        assertEquals(6, rows(activity.participantsList).size());

        // With the server stopped, a second open still lists all 6 rows from the database and
        // shows no filtered label.
        server.stop();
        ParticipantsActivity again = openParticipants().get();
        assertEquals(6, again.participantsList.getAdapter().getCount());
        assertEquals(View.GONE, again.filteredLabel.getVisibility());
    }

    @Test
    public void updateButtonAndTimerSyncBothWays() throws Exception {
        logIn();
        ParticipantsActivity activity = openParticipants().get();
        // The pause puts the local check-in of 1004 after the download's date.
        Thread.sleep(5);
        DatabaseManager.updateParticipantCheckIn(10, 1004, 1, 0, Logger.currentTimestamp());
        // Server-side changes while the screen is open: 1001 is checked in directly, 1002 is
        // canceled, and 1008 is added with a new ticket type, Estudante.
        assertEquals("ok", SymplaApi.putCheckIn(10, 1001).getString("status"));
        serverParticipant(1002).put("status", "canceled").put("modified", System.currentTimeMillis());
        serverParticipants().put(new JSONObject()
                .put("ottid", 1008).put("fname", "Ana").put("lname", "Dias").put("tnum", "KK11LL22").put("tname", "Estudante")
                .put("check", 0).put("cdate", "").put("status", "new").put("modified", System.currentTimeMillis()));

        // Menu item 0 syncs both ways. 1004 reaches the server, Maria drops out, Ana appears, and
        // the new type joins the selected filters, making 4.
        shadowOf(activity).clickMenuItem(0);
        idle();
        assertEquals(1, serverParticipant(1004).getInt("check"));
        assertEquals(Arrays.asList("Ana Dias [ ]", "Beatriz Lima [x]", "Carlos Pereira [x]", "João Conceição [x]", "Otávio Souza [ ]",
                "Zélia Gonçalves [ ]"), rows(activity.participantsList));
        assertEquals(4, activity.selectedFilters.size());

        // Each pause keeps the next change's modified time after the previous sync. The update
        // button then shows Otávio (1003) checked in, and one run of SyncTimerTask shows Zélia
        // (1006).
        Thread.sleep(5);
        assertEquals(0, SymplaApi.checkOutTicket(10, 1001));
        assertEquals("ok", SymplaApi.putCheckIn(10, 1003).getString("status"));
        activity.findViewById(R.id.btnParticipantsUpdate).performClick();
        idle();
        assertTrue(rows(activity.participantsList).contains("Otávio Souza [x]"));

        Thread.sleep(5);
        assertEquals("ok", SymplaApi.putCheckIn(10, 1006).getString("status"));
        new SyncTimerTask(activity).run();
        idle();
        assertTrue(rows(activity.participantsList).contains("Zélia Gonçalves [x]"));
    }

    @Test
    public void searchMatchesWordsIgnoringAccentsAndCase() throws Exception {
        // Added before the first open, so the download includes a name with ô.
        serverParticipants().put(new JSONObject().put("ottid", 1012).put("fname", "Antônio").put("lname", "Reis").put("tnum", "AA00BB11")
                .put("tname", "Pista").put("check", 0).put("cdate", ""));
        logIn();
        ParticipantsActivity activity = openParticipants().get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Menu item 1 opens the search bar. Each text change filters the list at once, matching
        // without case or accents, and a miss shows the empty-search text.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(View.VISIBLE, activity.searchLayout.getVisibility());

        activity.searchInput.setText("JOAO");
        assertEquals(Arrays.asList("João Conceição [ ]"), rows(activity.participantsList));
        activity.searchInput.setText("antonio");
        assertEquals(Arrays.asList("Antônio Reis [ ]"), rows(activity.participantsList));
        activity.searchInput.setText("ninguém");
        assertEquals(0, activity.participantsList.getAdapter().getCount());
        assertEquals(activity.getString(R.string.emptyParticipantSearch), activity.emptyLabel.getText().toString());

        // The search action hides the keyboard.
        activity.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Laying the field out 300 wide gives it a size, so a touch released at x 299 lands on its
        // right edge. That touch clears the text and brings back all 7 rows.
        activity.searchInput.layout(0, 0, 300, 50);
        activity.searchInput.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 299, 10, 0));
        assertEquals("", activity.searchInput.getText().toString());
        assertEquals(7, activity.participantsList.getAdapter().getCount());

        // Back closes the search bar.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.searchLayout.getVisibility());
    }

    /**
     * Builds each dialog row afresh and sets the box labelled with the ticket name; the choice is
     * recorded through the box's own change handling.
     */
    private static void check(AlertDialog dialog, String ticketName, boolean checked) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckBox box = (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox);
            if (box.getText().toString().equals(ticketName)) {
                box.setChecked(checked);
            }
        }
    }

    @Test
    public void filterDialogNarrowsTheListAndIsKeptForTheEvent() {
        logIn();
        ParticipantsActivity activity = openParticipants().get();
        // Menu item 2 opens the filter dialog with three ticket types. Unticking VIP and
        // confirming drops Carlos and Maria and shows the filtered label.
        shadowOf(activity).clickMenuItem(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        check(dialog, "VIP", false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Beatriz Lima [ ]", "João Conceição [ ]", "Otávio Souza [ ]", "Zélia Gonçalves [ ]"),
                rows(activity.participantsList));
        assertEquals(View.VISIBLE, activity.filteredLabel.getVisibility());

        // Cancelling after unticking Pista keeps the saved filters and the 4 rows. Reopening the
        // screen reads the same set back for the event.
        shadowOf(activity).clickMenuItem(2);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        check(dialog, "Pista", false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(new HashSet<String>(Arrays.asList("Pista", "Camarote")), activity.savedFilters);
        assertEquals(4, activity.participantsList.getAdapter().getCount());

        ParticipantsActivity again = openParticipants().get();
        assertEquals(new HashSet<String>(Arrays.asList("Pista", "Camarote")), again.selectedFilters);
        assertEquals(View.VISIBLE, again.filteredLabel.getVisibility());
    }

    /**
     * Clicks the first row whose text starts with name, then returns that position built afresh,
     * showing the buttons the click revealed. It fails if no row matches.
     */
    private View tapRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rows(list).get(i).startsWith(name)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the row's button, then, before the queued task runs, scrolling binds the row to another position. */
    private static void tapThenScroll(ListView list, View row, int buttonId, int otherPosition) {
        // Async tasks are queued instead of run, so the click only shows the progress bar. The row
        // view is then rebound to otherPosition, as a scrolling list reuses views, and only after
        // that do the queued tasks run on a direct executor.
        List<Runnable> queued = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        row.findViewById(buttonId).performClick();
        assertTrue(row.findViewWithTag("progressBar") != null);
        list.getAdapter().getView(otherPosition, row, list);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        queued.forEach(Runnable::run);
        idle();
    }

    @Test
    public void checkInTellsTheServerAndOfflineIsSentByTheNextSync() throws Exception {
        ShadowChoreographer.setPaused(true);
        logIn();
        ParticipantsActivity activity = openParticipants().get();
        // Beatriz (1004) shows the check-in button. Her view is rebound to position 4, Otávio
        // (1003), before the task runs, yet the check-in lands on 1004 and 1003 stays unchecked on
        // the server.
        View row = tapRow(activity.participantsList, "Beatriz");
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnCheckIn).getVisibility());
        tapThenScroll(activity.participantsList, row, R.id.btnCheckIn, 4);
        assertTrue(rows(activity.participantsList).contains("Beatriz Lima [x]"));
        assertEquals(1, serverParticipant(1004).getInt("check"));
        assertEquals(0, serverParticipant(1003).getInt("check"));

        String serverAddress = System.getProperty("ticketing.server");
        // With nothing listening on port 1, João's check-in shows locally but not on the server.
        // Once the address is restored, the menu sync sends it.
        System.setProperty("ticketing.server", "http://127.0.0.1:1");
        tapRow(activity.participantsList, "João").findViewById(R.id.btnCheckIn).performClick();
        idle();
        assertTrue(rows(activity.participantsList).contains("João Conceição [x]"));
        assertEquals(0, serverParticipant(1001).getInt("check"));

        System.setProperty("ticketing.server", serverAddress);
        shadowOf(activity).clickMenuItem(0);
        idle();
        assertEquals(1, serverParticipant(1001).getInt("check"));
    }

    @Test
    public void removeUndoesACheckInAndCancelClearsTheSelection() throws Exception {
        ShadowChoreographer.setPaused(true);
        logIn();
        ParticipantsActivity activity = openParticipants().get();
        // Maria (1002) shows the remove button. With her view rebound to position 1, Carlos
        // (1005), the removal unchecks only Maria on the server.
        View row = tapRow(activity.participantsList, "Maria");
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnRemove).getVisibility());
        tapThenScroll(activity.participantsList, row, R.id.btnRemove, 1);
        assertTrue(rows(activity.participantsList).contains("Maria Silva [ ]"));
        assertEquals(0, serverParticipant(1002).getInt("check"));
        assertEquals(1, serverParticipant(1005).getInt("check"));

        // Cancel on Carlos clears the selection: position 1, built afresh, hides the remove button
        // and shows the check icon again.
        row = tapRow(activity.participantsList, "Carlos");
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnCancel).getVisibility());
        row.findViewById(R.id.btnCancel).performClick();
        row = activity.participantsList.getAdapter().getView(1, null, activity.participantsList);
        assertEquals(View.GONE, row.findViewById(R.id.btnRemove).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgCheck).getVisibility());
    }

    @Test
    public void scannedCodeIsCheckedInAndTheListHearsOfIt() throws Exception {
        // With a camera declared, the QR button starts the scanner with event 10 as an int extra.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        logIn();
        ActivityController<ParticipantsActivity> controller = openParticipants();
        ParticipantsActivity activity = controller.get();
        activity.findViewById(R.id.btnParticipantsQRCode).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(10, scan.getIntExtra("eventId", 0));

        // The scanner gets João's ticket as the code extra. It checks him in on the server, shows
        // a toast, finishes and marks the list for refresh, which the next resume applies.
        CameraCaptureActivity scanner = Robolectric.buildActivity(CameraCaptureActivity.class, scan.putExtra("code", "AB12CD34")).setup().get();
        idle();
        assertEquals("Check-in feito", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertTrue(activity.needsAdapterRefresh);
        assertEquals(1, serverParticipant(1001).getInt("check"));

        controller.pause().resume();
        assertTrue(rows(activity.participantsList).contains("João Conceição [x]"));
    }
}
