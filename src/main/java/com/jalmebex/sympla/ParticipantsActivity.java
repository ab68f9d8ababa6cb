/*
 * Screen that lists an event's participants from the local database, with text search, ticket-type
 * filters, a QR scan button and periodic syncing. onCreate sends the user back to the login screen
 * when the session has no user id or the intent has no extras; otherwise it binds views and
 * listeners. onResume registers a receiver for QR check-in broadcasts and makes sure the database
 * helpers exist. It then either starts a first ParticipantsLoadTask when no participants are
 * stored, or builds the list from the stored filters, and finally starts a Timer that repeats the
 * sync task every minute. onPause undoes this by cancelling the timer, unregistering the receiver
 * and cancelling each queued task.
 */
package com.jalmebex.sympla;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.adapter.ParticipantsAdapter;
import com.jalmebex.sympla.api.ParticipantsCallback;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ParticipantsActivity extends ParentActivity {
	
	/**
	 * Both come from the launching intent's extras; getInt yields 0 if a key is missing.
	 */
	int eventId;
	int ticketsSold;
	
	/**
	 * A cancelled Timer or TimerTask cannot be scheduled again, so onResume creates a new pair
	 * each time and onPause cancels them.
	 */
	private Timer refreshTimer;
	private TimerTask refreshTask;
	
	Context context;
	
	LinearLayout loadingLayout;
	LinearLayout searchLayout;
	LinearLayout listLayout;
	LinearLayout updatingLayout;
	
	ImageButton updateButton;
	ImageButton qrCodeButton;
	
	ListView participantsList;
	EditText searchInput;
	
	TextView filteredLabel;
	TextView emptyLabel;
	
	Drawable clearIcon;
	
	/**
	 * Registered in onResume for the QR check-in broadcast action and unregistered in onPause.
	 */
	final BroadcastReceiver checkinReceiver = new ParticipantsSyncReceiver(this);
	
	/**
	 * Raw sets of ticket names: selectedFilters is the current choice, savedFilters is a copy
	 * taken when the stored choice is loaded, and allFilters holds every ticket name of the event.
	 */
	Set selectedFilters = new HashSet();
	Set savedFilters = new HashSet();
	Set allFilters = new HashSet();
	
	/**
	 * Handed to ParticipantsAdapter at construction so the adapter and this activity share one
	 * monitor.
	 */
	final Object lock = new Object();
	final ParticipantsCallback adapterCallback = new ParticipantsSyncListener(this);
	
	/**
	 * onPause cancels each element as an AsyncTask with interruption; elements are not removed
	 * from the queue there.
	 */
	Queue pendingTasks = new LinkedList();
	
	/**
	 * Total number of ticket names, set from allFilters.size() in onResume and compared with the
	 * selected count in updateFilteredView.
	 */
	int filterCount = 0;
	
	/**
	 * When true, the next onResume calls updateAdapter on the existing adapter and then clears the
	 * flag.
	 */
	boolean needsAdapterRefresh = false;
	boolean searchHidden = true;
	
	/**
	 * Saved by saveListPosition and used by scrollListToLastSelection to restore the same item and
	 * pixel offset.
	 */
	private int lastListPosition;
	private int lastListOffset;
	
	/**
	 * Schedules only when the connection error banner is not visible; the first sync runs after
	 * delay ms and then every 60000 ms. E.g. delay 0 syncs at once, while the first-load path
	 * passes 60000 so the first periodic sync waits a minute.
	 */
	private void scheduleRefresh(int delay) {
		// Setup a background task to periodically refresh the participants list
		final LinearLayout layoutConnectionError = (LinearLayout) findViewById(R.id.layoutConnectionError);
		if (layoutConnectionError.getVisibility() != View.VISIBLE) {
			Logger.logMessage("creating async task");
			refreshTimer.schedule(refreshTask, delay, 60000L);
		}
	}
	
	/**
	 * The ticket-name cursor backs the checkbox list; the positive button applies the choice, the
	 * negative one resets it, and the dismiss listener closes the cursor whichever way the dialog
	 * ends.
	 */
	private void showFilterDialog(View view) {
		final Cursor cursor = DatabaseManager.queryTicketNames(eventId);
		final FilterCheckboxAdapter adapter = new FilterCheckboxAdapter(this, getApplicationContext(), cursor, 0);
		
		final AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) : new AlertDialog.Builder(context);
		
		builder.setTitle(getString(R.string.filters_title))
		.setAdapter(adapter, null)
		
		// Set the functionality to the positive and negative buttons
		.setPositiveButton(getString(R.string.filters_ok), new FilterApplyClickListener(this))
		.setNegativeButton(getString(R.string.filters_cancel), new FilterResetClickListener(this));
		
		final AlertDialog dialog = builder.create();
		// Close the cursor containing the list when the dialog is dismissed
		dialog.setOnDismissListener(new CursorCloseOnDismissListener(this, cursor));
		dialog.show();
	}
	
	void setQrCodeButtonVisible(boolean visible) {
		qrCodeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Compares the selected count with filterCount. E.g. 2 of 5 shows the "filtered" label, 5 of 5
	 * hides it, and 6 of 5 only logs an error and leaves the label as it was.
	 */
	final void updateFilteredView(int size) {
		// Show a message below the list indicating if there is any filtering going on
		if (size < this.filterCount) {
			filteredLabel.setVisibility(View.VISIBLE);
			Log.v("SYMPLA_CHECK_IN", String.format("updateFilteredView(): %d/%d filters are set.", size, this.filterCount));
		} else {
			if (size == this.filterCount) {
				filteredLabel.setVisibility(View.GONE);
				Log.v("SYMPLA_CHECK_IN", "updateFilteredView(): All of the " + this.filterCount + " filters are currently checked, thus no filtering is applied.");
			} else {
				Log.e("SYMPLA_CHECK_IN", "Error! There cannot be more filters set than the total number of filters.");
			}
		}
	}
	
	/**
	 * Clears the text and the clear icon; bottomPaddingPending is set only when searchHidden was
	 * false, so hiding an already hidden search does not queue extra padding.
	 */
	private void hideSearch() {
		searchInput.setText("");
		searchInput.setCompoundDrawables(null, null, null, null);
		searchLayout.setVisibility(View.GONE);
		if (!searchHidden) {
			this.bottomPaddingPending = true;
		}
		searchHidden = true;
	}
	
	/**
	 * The offset is the top of the first visible row, negative when that row is partly scrolled
	 * off, and 0 when the list has no rows.
	 */
	final void saveListPosition(int position) {
		this.lastListPosition = position;
		View firstVisibleListItem = participantsList.getChildAt(0);
		this.lastListOffset = firstVisibleListItem != null ? firstVisibleListItem.getTop() : 0;
		Log.v("SYMPLA_CHECK_IN", "updateLastListSelection(): the last list position is " + this.lastListPosition + ", and its cell's amount of pixels currently scrolled (along the y axis) is " + this.lastListOffset);
	}
	
	/**
	 * Without a camera the button is removed from its parent and hidden, but the field keeps the
	 * detached view, so later calls to setQrCodeButtonVisible do not fail.
	 */
	private void setupQrCodeButton() {
		final boolean hasCameraFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		
		if (hasCameraFeature) {
			qrCodeButton.setOnClickListener(new ScanButtonListener(this));
		} else {
			((ViewGroup)qrCodeButton.getParent()).removeView(qrCodeButton);
			qrCodeButton.setVisibility(View.GONE);
		}
	}
	
	private TimerTask createRefreshTask() {
		return new SyncTimerTask(this);
	}
	
	/**
	 * Position 0 is treated as nothing to restore, so an offset saved for the first row is never
	 * applied.
	 */
	final void scrollListToLastSelection() {
		if (this.lastListPosition > 0) {
			participantsList.setSelectionFromTop(this.lastListPosition, this.lastListOffset);
			Log.i("SYMPLA_CHECK_IN", "scrollListToLastSelection(): scrolling the participants list to the position " + this.lastListPosition + "; the amount of pixels to scroll additionally along the y axis is " + this.lastListOffset);
		} else {
			Log.w("SYMPLA_CHECK_IN", "scrollListToLastSelection(): the last visible list item was at the position 0. Not performing any scrolls.");
		}
	}
	
	@Override
	protected void reload() {
		Logger.logMessage("starting reload()");
		super.reload();
	}
	
	/**
	 * Showing the search focuses the field and forces the soft keyboard open; the text is cleared
	 * on both paths.
	 */
	public void toggleSearch() {
		final int visibility = searchLayout.getVisibility();
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visibility == View.VISIBLE) {
			hideSearch();
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			searchInput.requestFocus();
			imm.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
		}
		searchInput.setText("");
	}
	
	@Override
	protected View getContentView() {
		return findViewById(R.id.layoutParticipants);
	}
	
	@Override
    public void onBackPressed() {
    	// Back closes an open search first and leaves the screen only when the search is not
    	// visible.
    	if (searchLayout.getVisibility() == View.VISIBLE) {
    		hideSearch();
    	} else {
    		super.onBackPressed();
    	}
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.participants);
        
        context = this;
        
        // Get the extras of the intent that was used to start this activity
    	final Bundle extras = getIntent().getExtras();
    	
    	// Returns right after finish() so none of the view lookups or listeners below run for a
    	// lost session.
    	if (SessionStore.getUserId() == null || "".equals(SessionStore.getUserId()) || extras == null) {
    		// Sessão foi perdida. Voltar para tela de login
    		final Intent i = new Intent(this, SymplaActivity.class);
			startActivity(i);
			finish();
			return;
    	}
    	
    	eventId = extras.getInt("eventId");
    	ticketsSold = extras.getInt("ticketsSold");
    	
    	loadingLayout = (LinearLayout) findViewById(R.id.layoutParticipantsLoading);
    	searchLayout = (LinearLayout) findViewById(R.id.layoutParticipantsSearch);
    	listLayout = (LinearLayout) findViewById(R.id.layoutParticipantsList);
    	updatingLayout = (LinearLayout) findViewById(R.id.layoutParticipantsUpdating);
    	participantsList = (ListView) findViewById(R.id.participantsList);
    	searchInput = (EditText) findViewById(R.id.txtParticipantsSearch);
    	updateButton = (ImageButton) findViewById(R.id.btnParticipantsUpdate);
    	qrCodeButton = (ImageButton) findViewById(R.id.btnParticipantsQRCode);
    	filteredLabel = (TextView) findViewById(R.id.filtered);
    	emptyLabel = (TextView) findViewById(R.id.lblEmpty);
    	
    	// ---------------------------------------
    	// SETTING UP THE LISTENERS
    	
    	searchInput.addTextChangedListener(new SearchTextWatcher(this));
    	participantsList.setOnItemClickListener(new ParticipantItemClickListener(this));
    	updateButton.setOnClickListener(new ParticipantsRefreshClickListener(this));
    	
    	// ---------------------------------------
        // SETTING UP THE QR CODE BUTTON (REMOVED IF THERE IS NO CAMERA)
    	
    	setupQrCodeButton();
    	
    	// ---------------------------------------
        // SETTING UP THE SEARCH INPUT DRAWABLE TO FUNCTION AS A CLEAR BUTTON
    	
    	clearIcon = getResources().getDrawable(R.drawable.clear);
    	// setCompoundDrawables draws a drawable using its own bounds, so they are set to the
    	// intrinsic size before the icon is shown in the search field.
    	clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
    	searchInput.setOnTouchListener(new SearchClearTouchListener(this));
    	
    	// ---------------------------------------
        // CONFIRM SEARCHINPUT BUTTON (KEYBOARD) EVENT
    	
    	searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
    	
    	// ---------------------------------------
        // MAKE THE LINK IN THE TEXTVIEW CLICKABLE
    	
    	((TextView)findViewById(R.id.txtIS)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 1 and 2 are the ones matched in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.update).setIcon(R.drawable.icon_refresh);
        menu.add(0, 1, 0, R.string.search).setIcon(R.drawable.icon_magnify);
        menu.add(0, 2, 0, R.string.filter).setIcon(R.drawable.icon_menu_filter);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case 0:
	            // A manual update passes false, whereas the first load in onResume passes true.
	            new ParticipantsLoadTask(this, false).execute();
	            break;
	            
	        case 1:
	            toggleSearch();
	            break;
	            
	        case 2:
	            showFilterDialog(participantsList);
	            break;
	            
	        default:
	            break;
	    }
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        Logger.logMessage("starting onPause()");
        // The empty-list message is set back in onResume.
        emptyLabel.setText("");
        // refreshTask is null only if onResume never ran; otherwise the task and its timer are
        // both cancelled so no sync runs while paused.
        if (refreshTask != null) {
			refreshTask.cancel();
			refreshTimer.purge();
			refreshTimer.cancel();
		}
        
        Logger.logMessage("isFinishing()==[" + isFinishing() + "]");
        
        if (checkinReceiver != null) {
			try {
				unregisterReceiver(checkinReceiver);
			} catch (IllegalArgumentException iae) {
				// Logged rather than thrown, since unregisterReceiver throws
				// IllegalArgumentException for a receiver that is not registered.
				Logger.logException("Unregistering a receiver went wrong. Probably wasn't even registered", iae);
			}
		}
		
        for (Iterator<AsyncTask> iterator = pendingTasks.iterator(); iterator.hasNext();) {
			AsyncTask task = iterator.next();
	        // Passing true lets a task that is already running be interrupted.
	        task.cancel(true);
        }
        
		super.onPause();
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		Logger.logMessage("starting onResume()");
		registerReceiver(checkinReceiver, new IntentFilter("com.jalmebex.sympla.QR_CHECKIN_MADE"));
		
		if (needsAdapterRefresh) {
	        final ParticipantsAdapter adapter = (ParticipantsAdapter) participantsList.getAdapter();
	        // Applies changes recorded while the screen was away before the list is used again.
	        adapter.updateAdapter();
	        needsAdapterRefresh = false;
        }
		
		int delay = 0;
		
		// Initialize the database helpers if needed
		if (DatabaseManager.eventsHelper == null) {
			DatabaseManager.initEventsHelper(context);
		}
		
		if (DatabaseManager.eventsInfoHelper == null) {
			DatabaseManager.initEventsInfoHelper(context);
		}
		
		if (DatabaseManager.participantsHelper == null) {
			DatabaseManager.initParticipantsHelper(context);
		}
		
		// Count the participants of this event already stored in the database
		final int participantsInFormerSessions = DatabaseManager.countParticipants(eventId);
		// No stored participants for this event means a full download is needed instead of a read
		// from the database.
		final boolean firstTime = participantsInFormerSessions == 0;
		
		if (firstTime) {
			Logger.logMessage("First time, getting participants.");
			// Load the participants in the background
			new ParticipantsLoadTask(this, true).execute();
			delay = 60 * 1000; // First periodic refresh one minute later
		} else {
			final Set f = DatabaseManager.getEventInfoById(eventId).getFilters();
			if (f != null) {
				// When the stored filters are null, selectedFilters keeps its previous contents,
				// which is an empty set on the first resume.
				selectedFilters = f;
				savedFilters = new HashSet(selectedFilters);
			} else {
				Logger.logMessage("Warning. This is not a regular scenario. " +
						"DatabaseService.getEventInfoById(" + eventId + ").getFilters() == null, and this is " +
						"not the first time that we are loading participants.");
			}
			this.allFilters = DatabaseManager.getTicketNameSet(eventId);
			filterCount = allFilters.size();
			final int amountOfSelectedFilters = selectedFilters == null ? 0 : selectedFilters.size();
			this.updateFilteredView(amountOfSelectedFilters);
			Logger.logMessage("Getting participants from database.");
			ParticipantsAdapter adapter = (ParticipantsAdapter)participantsList.getAdapter();
			
			// The adapter is built only when the list has none, so later resumes reuse it and just
			// call updateAdapter.
			if (adapter == null) {
				final Cursor query = DatabaseManager.queryByFilters(eventId, selectedFilters);
				adapter = new ParticipantsAdapter(context, query, eventId, selectedFilters, lock, adapterCallback);
				// A search typed before the adapter existed is carried into it only while the
				// search field is on screen.
				if (searchInput.isShown()) {
					adapter.setFilterText(searchInput.getText().toString());
				}
				participantsList.setAdapter(adapter);
				query.close();
			}
			adapter.updateAdapter();
			this.setQrCodeButtonVisible(adapter.countItems() > 0);
			updatingLayout.setVisibility(View.GONE);
		}
		
		// Set the label that is shown if there are no participants
		emptyLabel.setText(R.string.empty_participants);
		participantsList.setEmptyView(emptyLabel);
		
		// Runs after the branch above, so the count stored before this resume sets the final
		// visibility; on a first load, with 0 stored, the button stays hidden.
		this.setQrCodeButtonVisible(participantsInFormerSessions > 0);
		
		// A fresh task and timer are needed on each resume because onPause cancelled the previous
		// ones.
		refreshTask = this.createRefreshTask();
		
		refreshTimer = new Timer();
		
		this.scheduleRefresh(delay);
    }
    
    @Override
    public boolean onSearchRequested() {
    	toggleSearch();
    	return super.onSearchRequested();
    }
}
