/*
 * Runs a login off the main thread and reports the outcome on it. onPreExecute swaps the form for
 * a loading view, and doInBackground calls authenticate, which reads both fields and maps the
 * API's integer result to an error string id, or to null on success. onPostExecute then hands that
 * value to showLoginResult. On success the session id and token are saved to the activity's
 * preferences and EventsActivity opens; on failure the form comes back and the error appears in a
 * dialog.
 */
package com.jalmebex.sympla;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.sympla.logging.Logger;

public class LoginTask extends AsyncTask {

    Context context;
    final SymplaActivity activity;
    
    public LoginTask(SymplaActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }
    
    protected Integer authenticate(String ... args) {
        String username = activity.emailInput.getText().toString();
        String password = activity.passwordInput.getText().toString();
        
        Integer resultId = null;
        int loginResult = SymplaApi.login(username, password);
        // Codes 1, 2 and 3 select the unknown, no-connection and invalid-credentials messages.
        // Every other code is taken as success and leaves resultId null.
        switch (loginResult) {
            
            case 1:
                resultId = R.string.errorLoginUnknown;
                break;
            case 2:
                resultId = R.string.errorNoConnection;
                break;
            case 3:
                resultId = R.string.errorLoginInvalid;
                break;
            default:
                Logger.logMessage("Login successfully for user["+username+"]");
                com.a.a.d.c(username);
                com.a.a.d.d(username);
                
                /**
                 * Salva o id utilizado no login.
                 */
                SharedPreferences.Editor e = activity.preferences.edit();
                
                // Any exception while saving is swallowed, so the login still counts as successful
                // and resultId stays null.
                try {
                	e.putString("id",SessionStore.getUserId());
                	e.putString("token",SessionStore.getAuthToken());
                	e.commit();
                	Logger.logMessage("guardando id["+SessionStore.getUserId()+"]");
                } catch(Exception ee) {
                	// Do nothing.
                }
                
            }
        return resultId;
    }
    
    protected void showLoginResult(Integer resultId) {
        if (resultId == null) {
            Intent eventsIntent = new Intent(activity, EventsActivity.class);
            context.startActivity(eventsIntent);
        } else {
            // Failure reverses the view swap from onPreExecute and clears only the password,
            // keeping the typed email.
            activity.loadingLayout.setVisibility(View.GONE);
            activity.loginLayout.setVisibility(View.VISIBLE);
            activity.passwordInput.setText("");
            AlertDialog.Builder badInfo;
            // The device-default light theme constructor exists from API 14 on, so older devices
            // get the plain builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                badInfo = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            } else {
                badInfo = new AlertDialog.Builder(context);
            }
            badInfo.setTitle(R.string.error)
                    .setMessage(resultId.intValue())
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return authenticate((String[])args);
    }

    @Override
    protected void onPostExecute(Object result) {
        showLoginResult((Integer)result);
    }

    @Override
    public void onPreExecute() {
        activity.loadingLayout.setVisibility(View.VISIBLE);
        activity.loginLayout.setVisibility(View.GONE);
    }
    
}
