/*
 * Drives SymplaActivity's login screen against the local TicketingServer and the first user of its
 * data file. submit fills both fields, clicks Login, idles the main looper and returns the latest
 * alert's message or null, so one helper serves success, wrong password and no connection. The
 * remaining tests cover the keyboard Done action, auto-login from a stored session and its
 * fromLogout exception, the sign-up link and hiding the keyboard.
 */
package com.jalmebex.sympla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {

    private SymplaActivity startLogin() {
        return Robolectric.buildActivity(SymplaActivity.class).setup().get();
    }

    private String submit(SymplaActivity activity, String email, String password) {
        activity.emailInput.setText(email);
        activity.passwordInput.setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        // No dialog means no error was shown; success is then read from the activity started next.
        if (ShadowAlertDialog.getLatestAlertDialog() == null) {
            return null;
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginOpensTheEventsScreen() {
        SymplaActivity activity = startLogin();
        assertNull(submit(activity, "ana@example.com", "segredo1"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), next.getComponent().getClassName());
        // The session keeps the user id the server returned, "1" for this user.
        assertEquals("1", SessionStore.getUserId());
    }

    @Test
    public void wrongPasswordShowsTheInvalidLoginMessage() {
        SymplaActivity activity = startLogin();
        assertEquals(activity.getString(R.string.errorLoginInvalid), submit(activity, "ana@example.com", "errada"));
        assertEquals(View.VISIBLE, activity.loginLayout.getVisibility());
        // A failed login clears only the password, keeps the form shown and starts no activity.
        assertEquals("", activity.passwordInput.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noServerShowsTheNoConnectionMessage() {
        // With the server stopped first, the request cannot connect, so errorNoConnection shows
        // rather than errorLoginInvalid.
        server.stop();
        SymplaActivity activity = startLogin();
        assertEquals(activity.getString(R.string.errorNoConnection), submit(activity, "ana@example.com", "segredo1"));
    }

    @Test
    public void doneKeyWithAnEmptyFieldSendsNothing() {
        SymplaActivity activity = startLogin();
        activity.emailInput.setText("ana@example.com");
        TextView password = activity.passwordInput;
        // Done on the password field with the password empty sends nothing: loading stays hidden,
        // no dialog and no new activity.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("segredo1");
        // Once both fields are filled, the same Done action logs in like the button.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(EventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedUserGoesStraightToEventsAndLogoutKeepsTheLoginScreen() {
        SymplaActivity first = startLogin();
        submit(first, "ana@example.com", "segredo1");
        // Consumes the first started intent so the next check sees only what the second launch
        // starts.
        shadowOf(first).getNextStartedActivity();
        first.finish();

        SymplaActivity again = startLogin();
        // A stored session forwards a new launch straight to EventsActivity with the saved
        // password filled in.
        assertEquals(EventsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("segredo1", again.passwordInput.getText().toString());

        // The fromLogout extra stops that forward; the email stays filled but the saved password
        // is not restored.
        Intent fromLogout = new Intent(again, SymplaActivity.class).putExtra("fromLogout", true);
        SymplaActivity afterLogout = Robolectric.buildActivity(SymplaActivity.class, fromLogout).setup().get();
        assertNull(shadowOf(afterLogout).getNextStartedActivity());
        assertEquals("ana@example.com", afterLogout.emailInput.getText().toString());
        assertFalse("segredo1".equals(afterLogout.passwordInput.getText().toString()));
    }

    @Test
    public void newAccountLabelOpensTheSignUpPage() {
        SymplaActivity activity = startLogin();
        activity.findViewById(R.id.lblNewAccount).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.new_account_url), browser.getDataString());
    }

    @Test
    public void tappingBackgroundLogoOrTicketsHidesTheKeyboard() {
        SymplaActivity activity = startLogin();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown again before each click so each of the three views is proven to
        // hide it on its own.
        for (int id : new int[] { R.id.layoutBackground, R.id.imgLogo, R.id.ticketsImage }) {
            imm.showSoftInput(activity.emailInput, 0);
            assertTrue(shadowOf(imm).isSoftInputVisible());
            activity.findViewById(id).performClick();
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
    }
}
