/*
 * Shows one event's details for a logged-in user: name, start and end, tickets sold against the
 * total, check-ins against tickets sold, and the last update time. Without a session it sends the
 * user to the login screen instead. onCreate reads the event id and wires the views. onResume
 * opens any database helpers that are null, fills the screen from the stored EventInfo if one
 * exists, and then starts UpdateEventInfoTask. Three layouts (loading, info, info error) are
 * switched by showInfoView, showErrorView and prepareUpdate, and each of these leaves exactly one
 * of them visible.
 */
package com.jalmebex.sympla;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import com.jalmebex.common.settings.DelayConfig;
import com.jalmebex.sympla.model.EventInfo;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventInfoActivity extends ParentActivity {

	/** event identifier */
	int eventId;

	LinearLayout layoutLoading;
	LinearLayout layoutInfo;
	LinearLayout layoutInfoError;
	LinearLayout layoutConnectionError;
	ImageButton updateButton;
	Button showParticipantsButton;
	
	Context context;
	
	/**
	 * Holds the tickets-sold figure of the last EventInfo passed to fillEventInfo; it stays 0
	 * until then.
	 */
	int ticketsSold = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

    	context = this;

    	setContentView(R.layout.event_info);

		Intent intent = getIntent();
		Bundle data = intent.getExtras();

		// Both the session check and the extras must pass. Otherwise the view fields stay null and
		// the activity finishes after starting the login screen.
		if (SessionStore.getUserId() != null && !"".equals(SessionStore.getUserId()) && data != null) {

			// The id arrives as a long and is narrowed to int; a missing "eventId" extra gives 0
			// from getLong.
			eventId = (int)data.getLong("eventId");
			
			layoutLoading = (LinearLayout)findViewById(R.id.layoutLoading);
			layoutInfo = (LinearLayout)findViewById(R.id.layoutInfo);
			layoutInfoError = (LinearLayout)findViewById(R.id.layoutInfoError);
			layoutConnectionError = (LinearLayout)findViewById(R.id.layoutConnectionError);
			updateButton = (ImageButton)findViewById(R.id.btnUpdate);
			showParticipantsButton = (Button)findViewById(R.id.btnShowParticipants);
			
			updateButton.setOnClickListener(new EventInfoClickListener(this));
			showParticipantsButton.setOnClickListener(new EventInfoParticipantsClickListener(this));
			
			TextView link = (TextView) findViewById(R.id.txtIS);
			link.setMovementMethod(LinkMovementMethod.getInstance());
			
		} else {
			Intent goToLogin = new Intent(this, SymplaActivity.class);
			startActivity(goToLogin);
			finish();
		}
	}

	@Override
	protected View getContentView() {
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are the cases handled in onOptionsItemSelected; any other id goes to
		// the parent.
		MenuItem itemLogout = menu.add(0, 1, 0, R.string.logout);
		
		itemLogout.setIcon(R.drawable.icon_exit);
		menu.add(0, 2, 0, R.string.network_timeout);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		AlertDialog.Builder alertDialog;
		
		switch (item.getItemId())
		{
			case 1:
				// The device-default light dialog theme exists only from API 14, so older devices
				// use the plain builder.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					alertDialog = new AlertDialog.Builder(this);
				}
                alertDialog.setTitle(R.string.logout)
						   .setMessage(R.string.LogoutConfirmMessage)
                		   .setPositiveButton(R.string.yes, new LogoutClickListener(this))
                		   .setNegativeButton(R.string.no, null)
                		   .show();

                result = true;
				break;
			case 2:
				
				// These are the labels of the ten timeout choices shown as a list; the clicked
				// position is handed to DelayOptionClickListener.
				String[] delays =new String[10];
				
				delays[0] = "3s";
				delays[1] = "3.5s";
				delays[2] = "4s";
				delays[3] = "4,5s";
				delays[4] = "5s";
				delays[5] = "5,5s";
				delays[6] = "6s";
				delays[7] = "6,5s";
				delays[8] = "7s";			
				delays[9] = "8s";			
				
								
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					alertDialog = new AlertDialog.Builder(this);
				}
                // The title shows the timeout currently held by DelayConfig, in milliseconds.
                alertDialog.setTitle(
				     "Rede timeout (agora é " + DelayConfig.getTimeout() + " ms)" )
                		   .setItems(delays , new DelayOptionClickListener(this) )
                		   .setPositiveButton(R.string.ok, new DialogDismissClickListener(this))
                		   .show();

                result = true;
				
				
				break;	
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	protected void reload() {
		super.reload();
		Logger.logMessage("starting reload()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Logger.logMessage("starting onResume()");

		// Each helper is recreated only when null, because EventsActivity closes all three when it
		// finishes.
		if(DatabaseManager.eventsHelper == null){
    	    DatabaseManager.initEventsHelper(context);
    	}
    	if(DatabaseManager.eventsInfoHelper == null){
    	    DatabaseManager.initEventsInfoHelper(context);
    	}    	
    	if(DatabaseManager.participantsHelper == null){
    	    DatabaseManager.initParticipantsHelper(context);
    	}
		
		showParticipantsButton.setClickable(true);		

		// A stored copy is shown at once, without a fresh update stamp; with none, the loading
		// layout is shown. Either way the update task runs afterwards.
		EventInfo eventInfo = DatabaseManager.getEventInfoById(eventId);
		if (eventInfo != null) {
			showInfoView();
			fillEventInfo(eventInfo, false);
		} else {
			prepareUpdate();
		}
		new UpdateEventInfoTask(this).execute();
	}

	void fillEventInfo(EventInfo eventInfo, boolean updated) {
		
		if(eventInfo != null){
			((TextView)findViewById(R.id.txtEventInfoName)).setText(eventInfo.getName());
			
			String start = eventInfo.getStartDate();
			String end = eventInfo.getEndDate();
	        // Stored dates are parsed with this pattern and reformatted for display as weekday,
	        // month, day, year and hour, with an 'h' before the minutes.
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	        // A failed parse is swallowed. A value already converted keeps its display form, and
	        // the rest are shown as stored.
	        try {
	        	start = (String) DateFormat.format("E, MMM dd, yyyy kk'h'mm", df.parse(start));
		        end = (String) DateFormat.format("E, MMM dd, yyyy kk'h'mm", df.parse(end));
	        } catch (ParseException pe) {
	        }
			
			((TextView)findViewById(R.id.txtEventInfoStart)).setText(start);
			((TextView)findViewById(R.id.txtEventInfoEnd)).setText(end);
			((TextView)findViewById(R.id.txtTicketsCount)).setText(eventInfo.getTicketsSold() + " / " + eventInfo.getTotalTickets());
			((TextView)findViewById(R.id.txtCheckinCount)).setText(eventInfo.getCheckinCount() + " / " + eventInfo.getTicketsSold());
			
			String date;
			TextView textUpdate;
			
			textUpdate = (TextView)findViewById(R.id.txtInfoLastUpdateTime);
			// A fresh update stamps the current local time on screen and stores the same text
			// through updateUpdateTime, so later calls with updated false show it via
			// getLastUpdate. With no stored time, the label is left unchanged.
			if (updated) {
				date = (String) DateFormat.format("E, MMM dd, yyyy kk'h'mm", Calendar.getInstance().getTime());
				textUpdate.setText(getString(R.string.updated) + " " + date);
				DatabaseManager.updateUpdateTime(eventInfo.getId(), date);
			} else if (eventInfo.getLastUpdate() != null) {
				textUpdate.setText(getString(R.string.updated) + " " + eventInfo.getLastUpdate());
			}
			
			ticketsSold = eventInfo.getTicketsSold();
		}
	}

	/**
	 * layoutConnectionError is not changed by any of these three view-switching methods.
	 */
	final void showInfoView() {
		layoutInfoError.setVisibility(View.GONE);
		layoutLoading.setVisibility(View.GONE);
		layoutInfo.setVisibility(View.VISIBLE);
	}

	final void showErrorView() {
		layoutInfoError.setVisibility(View.VISIBLE);
		layoutLoading.setVisibility(View.GONE);
		layoutInfo.setVisibility(View.GONE);
	}
	
	final void prepareUpdate() {
		layoutLoading.setVisibility(View.VISIBLE);
		layoutInfo.setVisibility(View.GONE);
		layoutInfoError.setVisibility(View.GONE);
	}

}
