/*
 * Holds the logged-in user's id and token in static fields shared across the process. loadSession
 * reads them from the JSON keys id and token and throws JSONException if either is missing, and
 * getAuthToken logs a null token before returning it.
 */
package com.jalmebex.sympla;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalmebex.sympla.logging.Logger;

public class SessionStore {
	private static String userId;
	private static String authToken;	
	
	public static String getUserId() {
		return userId;
	}
	
	public static void setSession(String userId, String authToken) {
		SessionStore.userId = userId;
		SessionStore.authToken = authToken;
	}
	
	public static void loadSession(JSONObject user) throws JSONException {
		setSession(user.getString("id"), user.getString("token"));
	}
	
	public static String getAuthToken() {
		if (authToken == null) {
			Logger.logMessage("## token is null!");
		}
		return authToken;
	}
}
