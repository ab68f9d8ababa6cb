/*
 * Lists the user's events from the local database and lets the user open one, search the list,
 * refresh it or log out; without a session it redirects to login. onCreate wires the list, the
 * search field and the help button. onResume reopens any closed database helpers, binds a
 * cursor-backed adapter, and hands it to EventsListRefreshTask together with whether any events
 * exist. onPause closes the helpers only when the activity is finishing. The search field is shown
 * and hidden through toggleSearch and hideSearch, which also serve the back key.
 */
package com.jalmebex.sympla;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.adapter.EventsAdapter;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;

/**
 * Activity that shows all user's Events and allows the selection of one of them.
 */
public class EventsActivity extends ParentActivity {

	LinearLayout loadingLayout;
	LinearLayout updatingLayout;
	LinearLayout listLayout;
	TextView emptyLabel;
	
	ListView eventsList;

	EditText searchText;

	Context context;

	Drawable clearIcon;
	
	
	/**
	 * Tracks whether the search field counts as hidden. hideSearch uses it to set
	 * bottomPaddingPending only on a change from shown to hidden.
	 */
	boolean searchHidden = true;

	@Override
	protected View getContentView() {
		return findViewById(R.id.linearLayout1);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search; otherwise the task is moved to the background instead
		// of finishing this activity.
		if (searchText.getVisibility() == View.VISIBLE) {
			hideSearch();
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	protected void reload() {
		super.reload();
		Logger.logMessage("starting reload()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.events);

		if (SessionStore.getUserId() != null && !"".equals(SessionStore.getUserId())) {
			eventsList = (ListView)findViewById(R.id.eventsList);
			searchText = (EditText)findViewById(R.id.txtSearch);
			updatingLayout = (LinearLayout)findViewById(R.id.layoutUpdating);
			loadingLayout = (LinearLayout)findViewById(R.id.layoutLoading);
			emptyLabel = (TextView)findViewById(R.id.lblEmpty);
			listLayout = (LinearLayout)findViewById(R.id.layoutList);
	
			context = this;

			eventsList.setOnItemClickListener(new EventItemClickListener(this));
			searchText.addTextChangedListener(new SearchTextWatcher2(this));

			findViewById(R.id.btnHelp).setOnClickListener(new HelpClickListener(this));

			// Bounds are set explicitly because setCompoundDrawables draws nothing for a drawable
			// whose bounds are empty.
			clearIcon = getResources().getDrawable(R.drawable.clear);
			clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
			searchText.setOnTouchListener(new ClearSearchTouchListener(this));
			searchText.setOnEditorActionListener(new SearchEditorActionListener2(this));
		} else {
			Intent goToLogin = new Intent(this, SymplaActivity.class);
			startActivity(goToLogin);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem itemUpdate = menu.add(0, 1, 0, R.string.update);
		MenuItem itemSearch = menu.add(0, 2, 0, R.string.search);
		MenuItem itemLogout = menu.add(0, 3, 0, R.string.logout);
		
		itemUpdate.setIcon(R.drawable.icon_refresh);
		itemSearch.setIcon(R.drawable.icon_magnify);
		itemLogout.setIcon(R.drawable.icon_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		AlertDialog.Builder alertDialog;
		switch (item.getItemId())
		{
		case 1:
			// false goes to EventsUpdateTask's constructor and "" is its execute argument; the
			// result still comes from the parent's handler.
			EventsUpdateTask task = new EventsUpdateTask(this, false);
			task.execute("");
			result = super.onOptionsItemSelected(item);
			break;
		case 2:
			toggleSearch();
			result = true;
			break;
		case 3:
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			} else {
				alertDialog = new AlertDialog.Builder(this);
			}
            alertDialog.setTitle(R.string.logout)
					   .setMessage(R.string.LogoutConfirmMessage)
            		   .setPositiveButton(R.string.yes, new LogoutClickListener2(this))
            		   .setNegativeButton(R.string.no, null)
            		   .show();
            result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void toggleSearch() {
		int visibility = searchText.getVisibility();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visibility == View.VISIBLE) {
			hideSearch();
		} else {
			searchText.setVisibility(View.VISIBLE);
			searchText.requestFocus();
			imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
		}
		// The text is cleared on both branches, so opening the search always starts empty.
		searchText.setText("");
	}

	private void hideSearch() {
		searchText.setText("");
		// Removes the clear icon along with the text.
		searchText.setCompoundDrawables(null, null, null, null);
		searchText.setVisibility(View.GONE);
		if (!searchHidden) {
			bottomPaddingPending = true;
		}
		searchHidden = true;
	}

	@Override
	public boolean onSearchRequested() {
		toggleSearch();
		return super.onSearchRequested();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logMessage("starting onPause()");
		// The helpers are closed only when finishing; a plain pause keeps them open, and onResume
		// of either activity reopens any left null.
		if(isFinishing()){
		DatabaseManager.closeEventsHelper();
		DatabaseManager.closeEventsInfoHelper();
		DatabaseManager.closeParticipantsHelper();
		
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("starting onResume()");
		
		if (sFirstRun) {
			runDelayed(250L);
		}
		
    	if(context == null){
    	    Logger.logMessage("EventsActivity.onResume(): context is null.");
    	    context = this;
    	}
    	if(DatabaseManager.eventsHelper == null){
    		Logger.logMessage("EventsActivity.onResume(): eventsHelper is null.");
    	    DatabaseManager.initEventsHelper(this);
    	}
    	if(DatabaseManager.eventsInfoHelper == null){
    		Logger.logMessage("EventsActivity.onResume(): eventsInfoHelper is null.");
    	    DatabaseManager.initEventsInfoHelper(this);
    	}    	
    	if(DatabaseManager.participantsHelper == null){
    		Logger.logMessage("EventsActivity.onResume(): participantsHelper is null.");
    	    DatabaseManager.initParticipantsHelper(this);
    	}

    	// total is the cursor's row count, and it decides which layout is shown while the refresh
    	// task runs.
    	Cursor cursor = DatabaseManager.listEvents();
    	EventsAdapter adapter = new EventsAdapter(this, cursor);
		int total;

		if (eventsList == null) {
			eventsList = (ListView)findViewById(R.id.eventsList);
		}

		eventsList.setAdapter(adapter);

		total = cursor.getCount();
		Logger.logMessage("##### total=[" + total + "]");

		boolean eventsPresent = (total > 0);
		
		// v stays VISIBLE when there are no events. Otherwise it records the search field's
		// visibility before the field is hidden, so the task receives the visibility the field
		// had.
		int v = View.VISIBLE;
		if (eventsPresent) {
			
			v = searchText.getVisibility();
			
			loadingLayout.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.GONE);
			searchText.setVisibility(View.GONE);

		} else {
			// With no events, only the updating layout is made visible; the list and the search
			// field are left as they were.
			updatingLayout.setVisibility(View.VISIBLE);
		}
		
		new EventsListRefreshTask(this, adapter, eventsPresent, v).execute();
	}
}
