/*
 * Drives EventsActivity against the local TicketingServer after a real login through AppTestBase.
 * startEvents builds the activity and idles the main looper so the list from the server is shown
 * and stored before any check. The tests edit the server's data between steps to prove that what
 * the list shows comes from a fresh request. Menu items are clicked by index, and the index order
 * differs from EventInfoActivity's.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.sympla.data.DatabaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EventsTest extends AppTestBase {

    private EventsActivity startEvents() {
        logIn();
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String row(ListView list, int position) {
        // Asks the adapter for a new row view, passing null as convertView, and joins its two text
        // lines with " | " so one string can be matched on name and start together.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(br.com.jalmebex.sympla.R.id.txtList1)).getText() + " | "
                + ((TextView) view.findViewById(br.com.jalmebex.sympla.R.id.txtList2)).getText();
    }

    @Test
    public void listsTheUsersEventsFromTheServerAndStoresThem() {
        EventsActivity activity = startEvents();
        assertEquals(2, activity.eventsList.getAdapter().getCount());
        assertTrue(row(activity.eventsList, 0).startsWith("Festival de Música | "));
        assertTrue(row(activity.eventsList, 0).endsWith("20, 2027 18h00"));
        assertTrue(row(activity.eventsList, 1).startsWith("Congresso de Tecnologia"));
        assertEquals(View.VISIBLE, activity.listLayout.getVisibility());
        assertEquals(View.GONE, activity.updatingLayout.getVisibility());
        // The same two events are written to the database, counted through the cursor
        // DatabaseManager returns.
        assertEquals(2, DatabaseManager.listEvents().getCount());
    }

    @Test
    public void searchTogglesFiltersClearsAndCloses() throws Exception {
        // Renames the second event on the server before the first load, so the search for "100%"
        // has exactly one name containing that text.
        server.getData().getJSONArray("events").getJSONObject(1).put("name", "Congresso de Tecnologia 100%");
        EventsActivity activity = startEvents();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Menu item 2 opens the search field and shows the soft keyboard.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(View.VISIBLE, activity.searchText.getVisibility());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Filtering ignores case: CONGRESSO keeps only the Congresso row.
        activity.searchText.setText("CONGRESSO");
        assertEquals(1, activity.eventsList.getAdapter().getCount());
        assertTrue(row(activity.eventsList, 0).startsWith("Congresso de Tecnologia"));
        activity.searchText.setText("100%");
        assertEquals(1, activity.eventsList.getAdapter().getCount());

        // The search action key hides the keyboard while the field and filter stay in place.
        activity.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The field needs a layout for the touch to have a width; an ACTION_UP at x 299 of 300,
        // its right edge, clears the text and both rows come back.
        activity.searchText.layout(0, 0, 300, 50);
        activity.searchText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 299, 10, 0));
        assertEquals("", activity.searchText.getText().toString());
        assertEquals(2, activity.eventsList.getAdapter().getCount());

        // Back while searching hides the search field.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.searchText.getVisibility());
    }

    @Test
    public void updateRefreshesTheListFromTheServer() throws Exception {
        EventsActivity activity = startEvents();
        JSONObject event = server.getData().getJSONArray("events").getJSONObject(1);
        event.put("name", "Congresso de Inovação");
        // In this activity menu item 1 refetches from the server, and the renamed second row
        // appears after idle.
        shadowOf(activity).clickMenuItem(1);
        idle();
        assertTrue(row(activity.eventsList, 1).startsWith("Congresso de Inovação"));
    }

    @Test
    public void logoutFromTheEventsMenuEndsTheSession() {
        EventsActivity activity = startEvents();
        // Menu item 3 is logout here; the started SymplaActivity gets fromLogout true, which
        // LoginTest shows keeps the login screen instead of forwarding to events.
        shadowOf(activity).clickMenuItem(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SymplaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogout", false));
        assertTrue(activity.isFinishing());
        assertNull(SymplaApi.fetchEvents());
    }
}
