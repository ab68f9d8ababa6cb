/*
 * Login screen that reads an email and password, starts a LoginTask, and stores the email plus the
 * password encrypted with AesHexCipher in the CREDENTIALS shared preferences. On resume it clears
 * the stored password and id when launched with the fromLogout extra. When a stored username and a
 * non-empty id both exist, it restores the session into SessionStore and opens EventsActivity
 * straight away. On the first run it also schedules the inherited replacement-app check after 250
 * ms.
 */
package com.jalmebex.sympla;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import com.a.a.d;
import com.jalmebex.sympla.logging.Logger;

public class SymplaActivity extends ParentActivity {
	
	Context context;
	
	LinearLayout loadingLayout;
	LinearLayout loginLayout;
	
	EditText emailInput;
	EditText passwordInput;
	
	TextView newAccountLabel;
	TextView loadingLabel;
	
	SharedPreferences preferences;
	
	/**
	 * Uses the password field's window token to close the keyboard, whichever field has focus.
	 */
	final void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordInput.getApplicationWindowToken(), 0);
	}
	
	/**
	 * The login task starts before the credentials are saved; any exception while encrypting or
	 * committing is swallowed, leaving the stored values unchanged.
	 */
	public void login() {
		this.hideKeyboard();
		new LoginTask(this, this.context).execute(new String[] { "" });
		final SharedPreferences.Editor editor = preferences.edit();
		try {
			editor.putString("username", emailInput.getText().toString());
			editor.putString("password", AesHexCipher.encrypt("CIPHER_KEY_PLACEHOLDER", passwordInput.getText().toString()));
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returning null makes the inherited navigation-bar padding a no-op here, since
	 * addBottomPadding ignores a null view.
	 */
	@Override
	protected View getContentView() {
		return null;
	}
	
	@Override
	protected void showReplacementDialog() {
		super.showReplacementDialog();
		// Closes the keyboard so it does not cover the dialog opened by the parent.
		hideKeyboard();
	}
	
	@Override
	protected void setupStatusBar() {
		super.setupStatusBar();
		// Runs after the parent's setup, so this navigation bar color replaces the one set there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		final Window window = getWindow();
    		window.setNavigationBarColor(getResources().getColor(R.color.dark_sky_blue_two));
    	}
	}
	
	@Override
    public void onBackPressed() {
    	// Sends the whole task to the background instead of finishing the login screen.
    	moveTaskToBack(true);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.login);
        // Logger.extraInfo was already filled in by the parent's onCreate, so the version tag is
        // available here.
        Logger.logMessage("==================== Starting SYMPLA_CHECK_IN APP VERSION (" + Logger.extraInfo + ") ====================");
        context = this;
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
    	loginLayout = (LinearLayout) findViewById(R.id.layoutLoginInfo);
    	emailInput = (EditText) findViewById(R.id.txtEmail);
    	passwordInput = (EditText) findViewById(R.id.txtPassword);
        newAccountLabel = (TextView) findViewById(R.id.lblNewAccount);
        loadingLabel = (TextView) findViewById(R.id.lblLoadingLogin);
        
        final Button loginButton = (Button) findViewById(R.id.btnLogin);
        
        loadingLayout.setVisibility(View.GONE);
        
        loginButton.setOnClickListener(new LoginClickListener(this));
        newAccountLabel.setOnClickListener(new NewAccountClickListener(this));
    	passwordInput.setOnEditorActionListener(new LoginEditorActionListener(this));
    	
    	// ---------------------------------------
        // MAKE THE LINK IN THE TEXTVIEW CLICKABLE
    	
    	((TextView)findViewById(R.id.txtIS)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Logger.logMessage("starting onResume()");
        final View.OnClickListener listener = new SymplaButtonClickListener(this);
        ((LinearLayout)findViewById(R.id.layoutBackground)).setOnClickListener(listener);
        findViewById(R.id.imgLogo).setOnClickListener(listener);
        findViewById(R.id.ticketsImage).setOnClickListener(listener);
        // Only while the shared first-run flag is still set, so the replacement check is not
        // repeated by later instances while the flag stays false.
        if (ParentActivity.sFirstRun) {
        	runDelayed(250L);
        }
        preferences = this.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE);
        final Button loginButton = (Button) findViewById(R.id.btnLogin);
        final Bundle extras = this.getIntent().getExtras();
		
		// Coming from logout wipes the stored password and id but keeps the username, so the email
		// field is still filled below.
		if (extras != null && extras.getBoolean("fromLogout")) {
			SharedPreferences.Editor editor = preferences.edit();
			try {
				editor.putString("password", "");
				editor.putString("id", "");
				editor.commit();
			} catch (Exception e) {
			}
		}
		
		final String username = preferences.getString("username","");
		// Auto-login needs both a stored username and a non-empty id; if decrypting the password
		// throws, the whole block is skipped and the user stays on this screen.
		if (!username.equals("")) {
			emailInput.setText(username);
			try {
				final String password = AesHexCipher.decrypt("CIPHER_KEY_PLACEHOLDER", preferences.getString("password",""));
				final String userId = preferences.getString("id","");
				if (!userId.equals("")) {
					Logger.logMessage("We already have the credentials from the User. Log-in user[" + username + "]");
					passwordInput.setText(password);
					// Salva em ram para as próximas telas
					SessionStore.setSession(userId, preferences.getString("token", ""));
					d.c(username);
					d.d(username);
					final Intent i = new Intent(this, EventsActivity.class);
					// This screen is not finished, so it stays on the back stack below
					// EventsActivity.
					context.startActivity(i);
				}
			}
			catch (Exception e) {}
		}
    }
}
