/*
 * Abstract base activity extended by ParticipantsActivity and SymplaActivity. It shares status-bar
 * and navigation-bar styling, a connectivity error banner and a prompt to move to a replacement
 * app. onCreate sets the Logger context and version tag, registers the connectivity receiver and
 * syncs the banner. onPause dismisses any open dialog and unregisters the receiver, which
 * onRestart registers again. The paused flag, set in onPause and cleared in onResume, keeps
 * openReplacementAppStore from launching the store while the screen is in the background. Bottom
 * padding for the navigation bar is added once per bottomPaddingPending cycle, to the view the
 * subclass returns from getContentView.
 */
package com.jalmebex.sympla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import br.com.jalmebex.sympla.R;

import com.a.a.d;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalmebex.sympla.logging.Logger;
import com.jalmebex.util.network.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ParentActivity extends Activity {
	
	/**
	 * Simple name of the runtime subclass, so warnings from updateConnectionErrorLayout name the
	 * concrete screen.
	 */
	protected final String tag = getClass().getSimpleName();
	
	/**
	 * Static, so it is shared by every activity instance in the process; SymplaActivity.onResume
	 * schedules the delayed replacement check only while it is true.
	 */
	static boolean sFirstRun = true;
	
	/**
	 * While true, the next onPrepareOptionsMenu adds the navigation-bar padding and clears the
	 * flag; ParticipantsActivity.hideSearch can set it back to true.
	 */
	boolean bottomPaddingPending = true;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted through
	 * runDelayed run on the UI thread.
	 */
	protected final Handler handler = new Handler();
	
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

	private AlertDialog dialog;
	
	/**
	 * Volatile so that a value written by the lifecycle callbacks is seen by readers on other
	 * threads; openReplacementAppStore does nothing while it is true.
	 */
	volatile boolean paused;
	
	/**
	 * Scales by physical horizontal dpi over the 160 dpi baseline rather than by the logical
	 * density, then rounds; e.g. xdpi 320 gives 2.0 * 48 = 96 px.
	 */
	public static int dpToPx(int dp, Context context) {
        float px = (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT) * dp;
        return Math.round(px);
    }
	
	/**
	 * The before argument is the fallback result when the date string cannot be parsed; otherwise
	 * the result is whether date falls before midnight, in the default time zone, at the start of
	 * the replacement day.
	 */
	private boolean isBeforeReplacementDate(final Date date, boolean before) {
		final Locale locale = new Locale("pt","BR");
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", locale);
		// The "later" option of the replacement dialog is only offered before this date
		final String replacementDateStr = "2017-02-14";
		try {
			final Date replacementDate = format.parse(replacementDateStr);
			if (replacementDate != null) {
				before = date.before(replacementDate);
			}
		} catch (ParseException pe) {
			Logger.logMessage("Could not check whether today's date is before '" + replacementDateStr + "' (14 Feb 2017)");
		}
		return before;
	}
	
	/**
	 * Any failure is logged and swallowed, so a failed registration never aborts onCreate or
	 * onRestart.
	 */
	private void registerConnectivityReceiver() {
		try {
			registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
			Logger.logException("Error when trying to register Broadcast Receiver:", e);
		}
	}
	
	/**
	 * Unregistering a receiver that is not registered throws; this matters because onPause
	 * unregisters it and onDestroy can try again when the activity is finishing.
	 */
	private void unregisterConnectivityReceiver() {
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			Logger.logMessage("Error when trying to unregister Receiver:" + e.toString());
		}
	}
	
	/**
	 * Presence is decided only by getPackageInfo succeeding: NameNotFoundException leaves false,
	 * and an empty package name returns false without any lookup.
	 */
	boolean isReplacementAppInstalled() {
		final PackageManager manager = getPackageManager();
		boolean installed = false;
		final String replacementAppPackageName = getString(R.string.new_replacement_app_package_name);
		try {
			if (manager != null && !TextUtils.isEmpty(replacementAppPackageName)) {
				manager.getPackageInfo(replacementAppPackageName, PackageManager.GET_ACTIVITIES);
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			// Not installed
		}
		return installed;
	}
	
	/**
	 * Tries the store app's market: URI first and falls back to the web store page only when no
	 * activity handles that URI.
	 */
	void openReplacementAppStore() {
		if (!paused) {
			final String packageName = getString(R.string.new_replacement_app_package_name);
			try {
			  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException anfe) {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
			}
		}
	}
	
	/**
	 * The delay is in milliseconds; the posted ReplacementCheckRunnable gets this activity so it
	 * can reach the replacement helpers.
	 */
	protected void runDelayed(long delay) {
		handler.postDelayed(new ReplacementCheckRunnable(this), delay);
	}
	
	/**
	 * Adds to the existing bottom padding instead of replacing it, so a negative value undoes an
	 * earlier call and two calls double it; a null view is ignored.
	 */
	protected void addBottomPadding(View view, int padding) {
		if (view != null) {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + padding);
		}
	}
	
	protected void reload() {
		
	}
	
	protected abstract View getContentView();
	
	/**
	 * The dialog is kept in a field so onPause can dismiss it and hasOpenDialog can check it.
	 */
	protected void showReplacementDialog() {
		final AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) : new AlertDialog.Builder(this);
    	builder.setTitle(R.string.replacement_app_dialog_title);
    	builder.setMessage(R.string.do_you_want_the_new_organizer_app);
    	builder.setPositiveButton(R.string.do_replace_with_new_app, new ReplacementDialogPositiveListener(this));
    	final Date now = new Date();
    	// Passing true means that if the date cannot be parsed, the "later" option is still
    	// offered; on or after the replacement day only the replace button is added.
    	final boolean beforeReplacementDate = isBeforeReplacementDate(now, true);
		if (beforeReplacementDate) {
			builder.setNegativeButton(R.string.later, new ReplacementDialogNegativeListener(this));
		}
    	dialog = builder.show();
	}
	
	boolean hasOpenDialog() {
		return dialog != null && dialog.isShowing();
	}
	
	/**
	 * Requires a dialog to have been shown, since dialog is used without a null check; call
	 * hasOpenDialog first.
	 */
	void dismissOpenDialog() {
		dialog.dismiss();
	}
	
	/**
	 * Returns true only when the banner's visibility actually changed. E.g. offline with the
	 * banner already VISIBLE returns false, and a missing or detached banner changes nothing and
	 * returns false.
	 */
	protected boolean updateConnectionErrorLayout() {
		boolean changed = false;
		LinearLayout layoutConnectionError = (LinearLayout) findViewById(R.id.layoutConnectionError);
		if (layoutConnectionError == null) {
			Log.w(tag, "layoutConnectionError == null");
		} else if (layoutConnectionError.getParent() == null) {
			Log.w(tag, "layoutConnectionError has no parent");
		} else {
			if (!NetworkUtils.isConnected()) {
				changed = layoutConnectionError.getVisibility() != View.VISIBLE;
				layoutConnectionError.setVisibility(View.VISIBLE);
				Logger.logMessage("Set the layoutConnectionError to be visible.");
			} else {
				// INVISIBLE counts as already hidden, so going from INVISIBLE to GONE reports no
				// change.
				changed = layoutConnectionError.getVisibility() != View.GONE && layoutConnectionError.getVisibility() != View.INVISIBLE;
				layoutConnectionError.setVisibility(View.GONE);
				Logger.logMessage("Hid the layoutConnectionError. Gone.");
			}
		}
		return changed;
	}
	
	protected void setupStatusBar() {
    	// Applies only from Lollipop on, because setStatusBarColor and setNavigationBarColor do
    	// not exist on earlier releases.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		final Window window = getWindow();
    		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    		window.setStatusBarColor(getResources().getColor(R.color.dark_sky_blue));
    		window.setNavigationBarColor(getResources().getColor(R.color.black_almost_full_opacity));
    		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    	}
	}
	
	/**
	 * Paired with removeNavigationBarPadding, which subtracts the same height; both do nothing on
	 * devices without a navigation bar.
	 */
	protected void addNavigationBarPadding() {
    	if (hasNavigationBar()) {
    		Logger.logMessage("Adding bottom padding to the layout in order to prevent the 'navigation-bar-over-app-content' bug");
			addBottomPadding(getContentView(), getNavigationBarHeight());
    	}
	}
	
	protected void removeNavigationBarPadding() {
		if (hasNavigationBar()) {
			Logger.logMessage("Removing the bottom padding added to the layout in order to prevent the 'navigation-bar-over-app-content' bug");
			addBottomPadding(getContentView(), -(getNavigationBarHeight()));
		}
	}
	
	/**
	 * Looks up the framework's config_showNavigationBar boolean by name; an id of 0 means the
	 * resource does not exist, giving false.
	 */
	protected boolean hasNavigationBar() {
		final Resources resources = getResources();
		final int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		return id > 0 && resources.getBoolean(id);
	}
	
	protected int getNavigationBarHeight() {
		final Resources resources = getResources();
		final int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		// Falls back to 48 dp converted through dpToPx when the framework dimension cannot be
		// found.
		return id > 0 ? resources.getDimensionPixelSize(id) : dpToPx(48, this);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		d.a(this);
		
		setupStatusBar();
		
		// ---------------------------------------
		// SETTING UP THE LOGGING
		
		Logger.context = this;
		// Version tag becomes "ANDROID_" followed by the app's versionName; if the package lookup
		// fails, extraInfo is left unchanged.
		try {
			Logger.extraInfo = "ANDROID" + "_" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Logger.logException("Error when trying to get app version", nnfe);
		}
		
		// ---------------------------------------
		// REGISTERING THE BROADCAST RECEIVER FOR CONNECTIVITY CHANGES
		
    	registerConnectivityReceiver();
    	
    	// Show or hide the connection error layout
    	updateConnectionErrorLayout();
	}
	
	@Override
    protected void onDestroy() {
		Logger.logMessage("starting onDestroy()");
		super.onDestroy();
		// onPause has usually unregistered the receiver already, so this repeat is handled by the
		// caught exception in unregisterConnectivityReceiver.
		if (isFinishing()) {
			unregisterConnectivityReceiver();
		}
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        paused = true;
        Logger.logMessage("starting onPause()");
        // Dismissed here so the dialog is not left attached to a window that is going into the
        // background.
        if (dialog != null) dialog.dismiss();
        // Registered again in onRestart, not in onResume.
        unregisterConnectivityReceiver();
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Consumes the flag so the padding is added once per cycle instead of growing each time
        // the menu is prepared.
        if (bottomPaddingPending) {
	        bottomPaddingPending  = false;
	        addNavigationBarPadding();
        }
        return result;
    }
	
	@Override
    protected void onRestart() {
		Logger.logMessage("starting onRestart()");
		super.onRestart();
		registerConnectivityReceiver();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        Logger.logMessage("starting onResume()");
        // Connectivity may have changed while the receiver was unregistered, so the banner is
        // re-evaluated on every resume.
        updateConnectionErrorLayout();
    }
    
    @Override
	public void onStart() {
    	Logger.logMessage("starting onStart()");
		super.onStart();
		// Report the activity start to Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		Logger.logMessage("starting onStop()");
		super.onStop();
		// Pairs with the activityStart call in onStart so Analytics sees the screen end.
		EasyTracker.getInstance(this).activityStop(this);
	}
}
