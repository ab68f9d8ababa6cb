/*
 * Wraps the ticketing service's HTTP endpoints for an event check-in app: login and logout,
 * listing events and participants, a bulk sync of changes, and checking single tickets in or out.
 * Each call builds a request against server(), adds the session's user id and token from
 * SessionStore plus the device name and app version from Logger, times the call and logs the
 * reply. checkInTicket first decides the outcome from the local participant database, syncing
 * through DatabaseManager when a code is unknown. It then confirms with putCheckIn and stores
 * either the server's check date or, when no usable reply comes back, a local timestamp marked as
 * not synced. The id and token the other calls send come from SessionStore, which login fills
 * through loadSession.
 */
package com.jalmebex.sympla.api;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.jalmebex.net.http.ConnectionException;
import com.jalmebex.net.http.GetRequest;
import com.jalmebex.net.http.PostRequest;
import com.jalmebex.net.http.requests.DeleteRequest;
import com.jalmebex.net.http.requests.PutRequest;
import com.jalmebex.sympla.SessionStore;
import com.jalmebex.sympla.model.Participant;
import com.jalmebex.sympla.logging.Logger;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.data.ParticipantDatabase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymplaApi {

    /**
     * The ticketing service's address; the system property ticketing.server points the app at
     * another one.
     */
    static String server() {
        // The property is read on every call, so setting it at runtime redirects each request
        // built afterwards.
        return System.getProperty("ticketing.server", "https://www.ticketing.example");
    }

    /**
     * Marks a ticket as checked out on the server and mirrors the result in the local database. It
     * returns 2 only when the server answers "duplicate". Every other case returns 0: success, no
     * connection, an empty or unparsable body, an unknown status, or a reply missing the check
     * date.
     */
    public static int checkOutTicket(int eventId, int ticketId) {
        String result = "";
        JSONObject jsonResp = null;

        // Same path as putCheckIn, but with DELETE, which the server treats as undoing the
        // check-in.
        DeleteRequest request = new DeleteRequest(server() + "/api/do-check-in/" + ticketId);
        request.addHeader("Content-type", "application/x-www-form-urlencoded");

        request.addHeader("X_ID", SessionStore.getUserId());
        request.addHeader("X_TOKEN", SessionStore.getAuthToken());
        request.addHeader("X_EVENT_ID", "" + eventId);
        request.addHeader("X_DEVICE_NAME", Logger.getDeviceId());
        request.addHeader("X_APP_VERSION", Logger.extraInfo);

        Logger.logMessage("Calling WS[http://www.ticketing.example/api/do-check-in] [DELETE] request: ORDER_TICKET_TYPE_ID=[" + ticketId + "], EVENT_ID=[" + eventId + "]");
        // Both stay 0 when fetchResponse throws, so a failed call is logged with a response time
        // of 0 ms and an empty Response.
        long start = 0,
                end = 0;
        try {
            start = System.currentTimeMillis();
            result = request.fetchResponse();
            end = System.currentTimeMillis();
        } catch (ConnectionException e1) {
            Logger.logException("Seems that we don't have connection.", e1);
        }

        Logger.logMessage("WS[http://www.ticketing.example/api/do-check-in] CHECK_OUT response time=[" + (end - start) + " ms], Response=[" + result + "]");

        // status starts empty, so a failed fetch or unparsable body matches neither "ok" nor
        // "duplicate" and falls into the not-synced branch below.
        String status = "";
        try {
            if (!TextUtils.isEmpty(result)) {
                jsonResp = new JSONObject(result);
                status = jsonResp.getString("status");
            }
        } catch (JSONException e) {
            Logger.logException("Something wrong with json response.", e);
        }

        Logger.logMessage("ORDER_TICKET_TYPE_ID=[" + ticketId + "], Status =[" + status + "]");
        try {
            // The "ok" and "duplicate" branches are reached only when status was read from
            // jsonResp, so jsonResp is non-null in both.
            if (status.equalsIgnoreCase("ok")) { //Ticket was valid and checked out.
                // The fourth argument is 0 here, where checkInTicket passes 1. The fifth is 1
                // after a server answer and 0 in the not-synced path. If the reply lacks the
                // check-date key, getString throws, the catch below logs it, nothing is saved and
                // 0 is returned.
                DatabaseManager.updateParticipantCheckIn(eventId, ticketId, 0, 1, jsonResp.getString(ParticipantDatabase.COLUMN_CHECK_DATE));
            } else if (status.equalsIgnoreCase("duplicate")) {
                DatabaseManager.updateParticipantCheckIn(eventId, ticketId, 0, 1, jsonResp.getString(ParticipantDatabase.COLUMN_CHECK_DATE));
                return 2;
            } else { //Something wrong has happened with the server
                Logger.logMessage("Saving check-out NOT_SYNC with Server: ORDER_TICKET_TYPE_ID=[" + ticketId + "]");
                DatabaseManager.updateParticipantCheckIn(eventId, ticketId, 0, 0, Logger.currentTimestamp());
            }
        } catch (JSONException e) {
            Logger.logException("Something wrong when trying to save check-out participant[" + ticketId + "].", e);
        }

        return 0;
    }

    /**
     * info, when non-null, must hold at least four slots; it receives the name, ticket type,
     * details and check date. partiesFiltered limits which participants count as admissible.
     * participantsCB receives the result of any sync run here. A server call is made only when
     * info is non-null and a participant was found.
     */
    public static int checkInTicket(int eventId, String ticketCode, String[] info, Set partiesFiltered, Context context, ParticipantsCallback participantsCB) {
        // Starting at 3 lets both "filtered" early returns hand back 3 without assigning it.
        // ticketTypeId stays -1 unless info is non-null and a participant was found.
        int returnCode = 3, // Status 0 Checked in OK
                // Status 1 Invalid Ticket
                // Status 2 duplicate
                // Status 3 Ticket Filtered
                ticketTypeId = -1;

        JSONObject jsonResp = null;
        boolean fetched = false;

        // Lazily opens the participants database so the lookups below can run on the first scan
        // after start-up.
        if (DatabaseManager.participantsHelper == null) {
            DatabaseManager.initParticipantsHelper(context);
        }
        // p is searched only among the allowed parties; pf is searched among all participants of
        // the event. Together they separate a ticket that exists but was filtered out (p null, pf
        // set) from an unknown one (both null).
        Participant p = DatabaseManager.findParticipant(eventId, ticketCode, partiesFiltered),
                pf = DatabaseManager.findParticipantByCode(eventId, ticketCode);

        Logger.logMessage("Checkin-in ticket # [" + ticketCode + "]");

        if (p == null) { //participant not found after filtering
            if (pf != null) { //participant exists but was filtered out
                Logger.logMessage("Ticket Filtered");
                return returnCode;
            } else { //person does not exist in the filtered DB or in all participants DB.
                Logger.logMessage("According to DB: Invalid Ticket. Ticket=[" + ticketCode + "]");
                Logger.logMessage("Syncing DB just to make sure it is not a new ticket...");
                // Pulls changes made since the event's last update time before declaring the
                // ticket invalid, and hands the sync result to the caller's callback.
                participantsCB.onResult(DatabaseManager.syncParticipants(eventId, DatabaseManager.getLastUpdated(eventId, context)));

                // Records that a sync already ran, so an "error" reply from the server further
                // down does not trigger a second one.
                fetched = true;
                // The same two lookups again: a newly synced ticket in a filtered-out party is
                // reported as 3, like one that was already known.
                p = DatabaseManager.findParticipant(eventId, ticketCode, partiesFiltered);
                if (p == null && DatabaseManager.findParticipantByCode(eventId, ticketCode) != null) {
                    Logger.logMessage("Ticket Filtered");
                    return returnCode;
                }
                if (p == null) { //Ticket still invalid
                    Logger.logMessage("Ticket # [" + ticketCode + "] does not exist");
                    return 1;
                }
                // Here the freshly synced participant's check-in status is not consulted; only the
                // server's reply below can turn this into 2.
                returnCode = 0;
            }
        } else if (p.getCheckInStatus() == 1) { //Party already checked in
            Logger.logMessage("According to DB: The ticket has already been used. Ticket=[" + ticketCode + "]");
            // Even with 2, the server is still asked when info is non-null, and its reply decides
            // the final code. For example, a DB record saying checked in plus a server "ok"
            // returns 0 and overwrites the local check date.
            returnCode = 2;
        } else {
            returnCode = 0;
        }

        // With info null there is no server call, so jsonResp stays null. A returnCode of 0 is
        // then saved locally as not synced in the last branch.
        if (info != null && p != null) {
            //info[0]: full name, info[1..3]: participant details shown to the user
            info[0] = p.getFirstName() + " " + p.getLastName();
            info[1] = p.getTicketType();
            info[2] = p.getTicketDetails();
            info[3] = p.getCheckInDate();

            ticketTypeId = p.getOrderTicketTypeId();
            // putCheckIn yields null when there is no connection or the body is empty or
            // unparsable; that null leads to the not-synced branch.
            jsonResp = putCheckIn(eventId, p.getOrderTicketTypeId());
        }

        if (jsonResp != null) {
            try {
                // A reply without a "status" key throws and goes to the catch. A status other than
                // ok, duplicate or error leaves returnCode as the database decided and saves
                // nothing.
                String status = jsonResp.getString("status");
                Logger.logMessage("ORDER_TICKET_TYPE_ID=[" + ticketTypeId + "], Status =[" + status + "]");
                if ("ok".equalsIgnoreCase(status)) {
                    DatabaseManager.updateParticipantCheckIn(eventId, ticketTypeId, 1, 1, jsonResp.getString(ParticipantDatabase.COLUMN_CHECK_DATE));
                    // The server's check date replaces the local one shown to the user, so the
                    // info array reflects what the server recorded.
                    info[3] = jsonResp.getString(ParticipantDatabase.COLUMN_CHECK_DATE);
                    returnCode = 0;
                } else if ("duplicate".equalsIgnoreCase(status)) {
                    DatabaseManager.updateParticipantCheckIn(eventId, ticketTypeId, 1, 1, jsonResp.getString(ParticipantDatabase.COLUMN_CHECK_DATE));
                    info[3] = jsonResp.getString(ParticipantDatabase.COLUMN_CHECK_DATE);
                    returnCode = 2;
                } else if ("error".equalsIgnoreCase(status)) {
                    Logger.logMessage("For Ticket # [" + ticketCode + "] the server returned status = 'error'");
                    // Syncs only if the earlier unknown-ticket path has not already done so, so
                    // one scan triggers at most one sync.
                    if (!fetched) {
                        participantsCB.onResult(DatabaseManager.syncParticipants(eventId, DatabaseManager.getLastUpdated(eventId, context)));
                    }
                    returnCode = 1;
                }
            } catch (JSONException e) {
                Logger.logException("Something wrong when parsing JSON reponse: ORDER_TICKET_TYPE_ID[" + ticketTypeId + "].", e);
                
                // Only a pending success is stored locally after a parse failure; a 2 from the
                // database is returned without touching the record.
                if (returnCode == 0) { //Saving check-in as not sync with server.
                    DatabaseManager.updateParticipantCheckIn(eventId, ticketTypeId, 1, 0, Logger.currentTimestamp());
                    Logger.logMessage("Saving check-in NOT_SYNC with Server: ORDER_TICKET_TYPE_ID=[" + ticketTypeId + "]");
                    returnCode = 0;
                }
            }
        } else if (returnCode == 0) { //Saving check-in as not sync with server.
            // Reached when putCheckIn returned null (no connection, empty or bad body) or was
            // never called because info was null. The local timestamp is recorded instead of a
            // server date, with the sync flag 0 so a later sync can report it.
            DatabaseManager.updateParticipantCheckIn(eventId, ticketTypeId, 1, 0, Logger.currentTimestamp());
            Logger.logMessage("Saving check-in NOT_SYNC with Server: ORDER_TICKET_TYPE_ID=[" + ticketTypeId + "]");
            returnCode = 0;
        }

        return returnCode;
    }

    /**
     * Returns 0 on success, 1 for an encoding problem, 2 for no connection and 3 for a reply that
     * is not valid JSON. The session is loaded only after a reply has been fetched and parsed, so
     * a failed login leaves SessionStore as it was.
     */
    public static int login(String username, String password) {

        PostRequest request = new PostRequest(
                server() + "/api-login");
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");

        // Credentials travel as form parameters in the POST body, matching the urlencoded content
        // type set above.
        request.addParam("username", username);
        request.addParam("password", password);
        request.addHeader("X_DEVICE_NAME", Logger.getDeviceId());

        int code = 0;
        try {
            Logger
                    .logMessage("Calling WS[https://www.ticketing.example/api-login]  ");
            long start = System.currentTimeMillis();
            JSONObject jsonObject = request.fetchJsonObject();
            long end = System.currentTimeMillis();
            Logger.logMessage("WS[https://www.ticketing.example/api-login] response time=["
                    + (end - start) + " ms]");
            SessionStore.loadSession(jsonObject);
        } catch (UnsupportedEncodingException e1) {
            code = 1;
            Logger.logException("Something wrong on the response.", e1);
        } catch (ConnectionException e) {
            code = 2;
            Logger.logException("Seems that we don't have connection.", e);
        } catch (JSONException e) {
            code = 3;
            Logger.logException("Something wrong when parsing response to JSON.",
                    e);
        }
        return code;
    }

    /**
     * Returns the event's JSON as given by fetchJsonObject, possibly null; a null reply is logged
     * as "{ }" but not replaced.
     */
    public static JSONObject fetchEvent(int eventId) {
        JSONObject ev_json = null;

        GetRequest request = new GetRequest(server() + "/api/event/" + eventId);
        request.addHeader("Content-type", "application/x-www-form-urlencoded");

        request.addHeader("X_ID", SessionStore.getUserId());
        request.addHeader("X_TOKEN", SessionStore.getAuthToken());
        request.addHeader("X_DEVICE_NAME", Logger.getDeviceId());
        request.addHeader("X_APP_VERSION", Logger.extraInfo);

        Logger.logMessage("Calling WS[http://www.ticketing.example/api/event]" + " request: EVENT_ID=[" + eventId + "]");
        long start = System.currentTimeMillis();
        ev_json = request.fetchJsonObject();
        long end = System.currentTimeMillis();
        Logger.logMessage("WS[http://www.ticketing.example/api/event] response time=[" + (end - start) + " ms], Event info=["
                + (ev_json != null ? ev_json.toString() : "{ }") + "]");
        return ev_json;
    }

    @SneakyThrows
    public static JSONObject updateAndGetChanges(int eventId, String modifiedDate, JSONArray participantsSync) {

        JSONObject all_resp = null;

        String uri = server() + "/api/update-and-getchanges/" + eventId;

        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

        httpPost.setHeader("X_ID", SessionStore.getUserId());
        httpPost.setHeader("X_TOKEN", SessionStore.getAuthToken());
        // M_DATE carries the caller's last-modified marker, so the server can limit its reply to
        // changes after that point.
        httpPost.setHeader("M_DATE", modifiedDate);
        httpPost.setHeader("X_EVENT_ID", "" + eventId);
        httpPost.setHeader("X_DEVICE_NAME", Logger.getDeviceId());
        httpPost.setHeader("X_APP_VERSION", Logger.extraInfo);

        // A null or empty array sends the POST with no body; only a non-empty one is serialised as
        // the request entity.
        if (participantsSync != null) {
            if (participantsSync.length() > 0) {
                StringEntity myEntity = null;
                try {
                    myEntity = new StringEntity(participantsSync.toString());
                } catch (UnsupportedEncodingException e1) {
                    Logger.logException("WS[http://www.ticketing.example/api/update-and-getchanges] : Something wrong with json participants not synced[" + participantsSync.toString() + "]", e1);
                    throw new ConnectionException();
                }
                httpPost.setEntity(myEntity);
            }
        }

        Logger.logMessage("Calling WS[http://www.ticketing.example/api/update-and-getchanges] " + " request: EVENT_ID=[" + eventId + "]");
        long start = 0;
        long end = 0;
        HttpResponse resp = null;
        {
            try {
                start = System.currentTimeMillis();
                // Bandwidth is sampled around this call only, and the finally stops sampling even
                // when execute throws, so the sampler never stays running.
                DeviceBandwidthSampler.getInstance().startSampling();
                resp = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                Logger.logException("WS[http://www.ticketing.example/api/update-and-getchanges] : Something wrong when executing POST.",
                        e);
                throw new ConnectionException();
            } catch (IOException e) {
                Logger.logException("WS[http://www.ticketing.example/api/update-and-getchanges] : Something wrong when executing POST.",
                        e);
                throw new ConnectionException();
            } finally {
                DeviceBandwidthSampler.getInstance().stopSampling();
            }

            // Set only on success, since both catch blocks rethrow before reaching it.
            end = System.currentTimeMillis();
        }
        Logger.logMessage("WS[http://www.ticketing.example/api/update-and-getchanges] response time=[" + (end - start)
                + " ms]");
        // resp is non-null here because every failure of execute above ends in a throw.
        HttpEntity httpentity = resp.getEntity();
        if (httpentity != null) {
            String message = "";
            try {
                // The body is trimmed before parsing, so surrounding whitespace or newlines do not
                // break the JSONObject constructor.
                message = EntityUtils.toString(httpentity).trim();
            } catch (ParseException e) {
                Logger.logException("WS[http://www.ticketing.example/api/update-and-getchanges] : Something wrong with response.",
                        e);
                throw new ConnectionException();
            } catch (IOException e) {
                Logger.logException("WS[http://www.ticketing.example/api/update-and-getchanges] : Something wrong with response.",
                        e);
                throw new ConnectionException();
            }
            Logger.logMessage("WS[http://www.ticketing.example/api/update-and-getchanges] RESULT=[" + message
                    + "]");

            try {
                all_resp = new JSONObject(message);
            } catch (JSONException e) {
                Logger.logException("WS[http://www.ticketing.example/api/update-and-getchanges] : Something wrong when parsing response[" + message + "].",
                        e);
                throw new ConnectionException();
            }
        }

        return all_resp;
    }

    /**
     * Notifies the server of the logout and ignores the response body. A connection failure is
     * only logged, so the method never reports an error to its caller.
     */
    public static void logout() {

        GetRequest request = new GetRequest(server() + "/api-logout");

        request.addHeader("Content-type", "application/x-www-form-urlencoded");

        request.addHeader("X_ID", SessionStore.getUserId());
        request.addHeader("X_TOKEN", SessionStore.getAuthToken());
        request.addHeader("X_DEVICE_NAME", Logger.getDeviceId());

        try {
            Logger.logMessage("Calling WS[http://www.ticketing.example/api-logout]  ");
            long start = System.currentTimeMillis();
            request.execute();
            long end = System.currentTimeMillis();
            Logger.logMessage("WS[http://www.ticketing.example/api-logout] response time=["
                    + (end - start) + " ms]");

        } catch (ConnectionException e) {
            Logger.logException("Seems that we don't have connection.", e);
        }
    }

    /**
     * Returns the raw array of events for the current user, or null when fetchJsonArray yields
     * none; the log shows "empty" in that case.
     */
    public static JSONArray fetchEvents() {

        JSONArray json_array = null;

        GetRequest request = new GetRequest(server() + "/api/event");

        request.addHeader("Content-type", "application/x-www-form-urlencoded");
        request.addHeader("X_ID", SessionStore.getUserId());
        request.addHeader("X_TOKEN", SessionStore.getAuthToken());
        request.addHeader("X_DEVICE_NAME", Logger.getDeviceId());
        request.addHeader("X_APP_VERSION", Logger.extraInfo);

        Logger.logMessage("Calling WS[http://www.ticketing.example/api/event] APP_VERSION[" + Logger.extraInfo + "] ");

        long start = System.currentTimeMillis();
        json_array = request.fetchJsonArray();
        long end = System.currentTimeMillis();
        Logger.logMessage("WS[http://www.ticketing.example/api/event] response time=[" + (end - start) + " ms]");

        Logger.logMessage("WS[http://www.ticketing.example/api/event] RESULT =["
                + (json_array != null ? json_array.toString()
                : "empty") + "]");

        return json_array;
    }

    /**
     * Unlike fetchEvents, a missing reply is turned into an empty array, so callers can always
     * read length() and iterate.
     */
    public static JSONArray fetchCheckInList(int eventId) {

        JSONArray participants_json_array = null;

        GetRequest request = new GetRequest(server() + "/api/check-in-list/" + eventId);

        request.addHeader("Content-type", "application/x-www-form-urlencoded");
        request.addHeader("X_ID", SessionStore.getUserId());
        request.addHeader("X_TOKEN", SessionStore.getAuthToken());
        request.addHeader("X_DEVICE_NAME", Logger.getDeviceId());
        request.addHeader("X_APP_VERSION", Logger.extraInfo);

        Logger.logMessage("Calling WS[http://www.ticketing.example/api/check-in-list]" + "  request: EVENT_ID=[" + eventId + "]");

        long start = System.currentTimeMillis();
        participants_json_array = request.fetchJsonArray();
        long end = System.currentTimeMillis();

        if (participants_json_array == null) {
            participants_json_array = new JSONArray();
        }

        // The participant count is logged instead of the full list, so the log stays short for
        // large events.
        Logger.logMessage("WS[http://www.ticketing.example/api/check-in-list] response time=[" + (end - start) + " ms], # of PAR=array[" + participants_json_array.length() + "]");

        return participants_json_array;
    }

    /**
     * Sends the check-in for one ticket and returns the parsed reply. It returns null when there
     * is no connection, the body is empty, or the body is not valid JSON; checkInTicket treats
     * every null the same way and saves a not-synced check-in.
     */
    public static JSONObject putCheckIn(int eventId, int ticketId) {

        JSONObject jsonResp = null;

        String message = "";
        String uri = server() + "/api/do-check-in/" + ticketId;
        PutRequest request = new PutRequest(uri);
        request.addHeader("Content-type", "application/x-www-form-urlencoded");

        request.addHeader("X_ID", SessionStore.getUserId());
        request.addHeader("X_TOKEN", SessionStore.getAuthToken());
        request.addHeader("X_EVENT_ID", "" + eventId);
        request.addHeader("X_DEVICE_NAME", Logger.getDeviceId());
        request.addHeader("X_APP_VERSION", Logger.extraInfo);

        Logger.logMessage("Calling WS[http://www.ticketing.example/api/do-check-in] CHECK_IN request: ORDER_TICKET_TYPE_ID=[" + ticketId + "], EVENT_ID=[" + eventId + "]");
        long start = 0,
                end = 0;

        try {

            start = System.currentTimeMillis();
            message = request.fetchResponse();
            end = System.currentTimeMillis();

        } catch (ConnectionException e1) {
            Logger.logException("Seems that we don't have connection.", e1);
            // Returning here skips the response log below, so a connection failure leaves only the
            // exception entry in the log.
            return null;
        }

        Logger.logMessage("WS[http://www.ticketing.example/api/do-check-in] [PUT] response time=[" + (end - start) + " ms], Response=[" + message + "]");

        try {
            if (!TextUtils.isEmpty(message)) {
                jsonResp = new JSONObject(message);
            }
        } catch (JSONException e) {
            Logger.logException("Something wrong with json response.", e);
        }

        return jsonResp;
    }

    /**
     * Package-private; asks the server for information about a replacement app. It returns the
     * JSON as fetched, or null, which is logged as "{ }".
     */
    static JSONObject fetchUpdateInfo() {

        JSONObject jsonRes = null;

        GetRequest request = new GetRequest(server() + "/api/update2017Ready");

        request.addHeader("Content-type", "application/x-www-form-urlencoded");
        request.addHeader("X_ID", SessionStore.getUserId());
        request.addHeader("X_TOKEN", SessionStore.getAuthToken());
        request.addHeader("X_DEVICE_NAME", Logger.getDeviceId());
        request.addHeader("X_APP_VERSION", Logger.extraInfo);

        Logger.logMessage("Calling WS[http://www.ticketing.example/api/update2017Ready]");

        long start = System.currentTimeMillis();
        jsonRes = request.fetchJsonObject();
        long end = System.currentTimeMillis();
        Logger.logMessage("WS[http://www.ticketing.example/api/update2017Ready] response time=["
                + (end - start) + " ms], Replacement App info=["
                + (jsonRes != null ? jsonRes.toString() : "{ }") + "]");

        return jsonRes;
    }
}
