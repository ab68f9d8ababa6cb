/*
 * Stand-in for the ticketing service and its log receiver, which cannot be had here: a small HTTP
 * server doing their work on its own data file (users, their events, participants). The paths,
 * methods, headers, form fields and JSON keys are those the app sends and reads.
 *
 * Start: TicketingServer PORT DATA_FILE [LOG_DIR]; it stops when its standard input closes.
 */
package ticketing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketingServer {

    private final HttpServer http;
    private final JSONObject data;
    private final File logDir;
    /** Issued token -> user id. */
    private final Map<String, String> tokens = new HashMap<String, String>();

    public TicketingServer(int port, File dataFile, File logDir) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.logDir = logDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The data as the server holds it now. */
    public synchronized JSONObject getData() {
        return data;
    }

    public static void main(String[] args) throws Exception {
        TicketingServer server = new TicketingServer(Integer.parseInt(args[0]), new File(args[1]),
                new File(args.length > 2 ? args[2] : "target/received-logs"));
        System.out.println("Ticketing stand-in on http://127.0.0.1:" + server.getPort());
        while (System.in.read() != -1) {
            // runs until the parent closes our input
        }
        server.stop();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        Object answer;
        int status = 200;
        try {
            if (path.equals("/backend/site/receiveCheckinAppLog") && method.equals("POST")) {
                logDir.mkdirs();
                String name = new File(exchange.getRequestHeaders().getFirst("FILE_NAME")).getName();
                try (OutputStream out = new FileOutputStream(new File(logDir, name))) {
                    out.write(body);
                }
                answer = "OK " + name;
            } else if (path.equals("/api-login") && method.equals("POST")) {
                answer = login(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else {
                String userId = userOf(exchange);
                if (userId == null) {
                    status = 401;
                    answer = new JSONObject().put("error", "invalid token");
                } else {
                    answer = route(exchange, method, path, userId, new String(body, StandardCharsets.UTF_8));
                    if (answer == null) {
                        status = 404;
                        answer = new JSONObject().put("error", "not found");
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":\"" + e.getMessage().replace('"', '\'') + "\"}";
        }
        byte[] response = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private Object route(HttpExchange exchange, String method, String path, String userId, String body) throws JSONException {
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        if (path.equals("/api-logout")) {
            tokens.remove(exchange.getRequestHeaders().getFirst("X_TOKEN"));
            return new JSONObject().put("status", "ok");
        } else if (path.equals("/api/update2017Ready")) {
            return new JSONObject().put("offer_update", data.optBoolean("offer_update", false));
        } else if (path.equals("/api/event")) {
            JSONArray events = new JSONArray();
            for (JSONObject event : eventsOf(userId)) {
                events.put(new JSONObject().put("id", event.getInt("id")).put("name", event.getString("name"))
                        .put("start", event.getString("start")).put("end", event.getString("end")));
            }
            return events;
        }
        JSONObject event = path.startsWith("/api/do-check-in/")
                ? eventOf(userId, exchange.getRequestHeaders().getFirst("X_EVENT_ID")) : eventOf(userId, last);
        if (event == null) {
            return null;
        } else if (path.startsWith("/api/event/")) {
            return eventInfo(event);
        } else if (path.startsWith("/api/check-in-list/")) {
            JSONArray list = new JSONArray();
            for (JSONObject participant : participants(event)) {
                if (!"canceled".equals(participant.optString("status"))) {
                    list.put(toClient(participant));
                }
            }
            return list;
        } else if (path.startsWith("/api/update-and-getchanges/") && method.equals("POST")) {
            return sync(event, exchange.getRequestHeaders().getFirst("M_DATE"), body);
        } else if (path.startsWith("/api/do-check-in/")) {
            return checkIn(event, Integer.parseInt(last), method.equals("PUT"));
        }
        return null;
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equals(form.get("username")) && user.getString("password").equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getString("id"));
                return new JSONObject().put("id", user.getString("id")).put("token", token);
            }
        }
        return new JSONObject().put("error", "invalid login");
    }

    private String userOf(HttpExchange exchange) {
        String userId = tokens.get(exchange.getRequestHeaders().getFirst("X_TOKEN"));
        return userId != null && userId.equals(exchange.getRequestHeaders().getFirst("X_ID")) ? userId : null;
    }

    private List<JSONObject> eventsOf(String userId) throws JSONException {
        List<JSONObject> events = new ArrayList<JSONObject>();
        JSONArray all = data.getJSONArray("events");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("owner").equals(userId)) {
                events.add(all.getJSONObject(i));
            }
        }
        return events;
    }

    private JSONObject eventOf(String userId, String eventId) throws JSONException {
        for (JSONObject event : eventsOf(userId)) {
            if (String.valueOf(event.getInt("id")).equals(eventId)) {
                return event;
            }
        }
        return null;
    }

    private static List<JSONObject> participants(JSONObject event) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray all = event.getJSONArray("participants");
        for (int i = 0; i < all.length(); i++) {
            list.add(all.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject eventInfo(JSONObject event) throws JSONException {
        JSONObject info = new JSONObject(event.toString());
        info.remove("participants");
        info.remove("owner");
        int sold = 0;
        int checked = 0;
        for (JSONObject participant : participants(event)) {
            if (!"canceled".equals(participant.optString("status"))) {
                sold++;
                checked += participant.getInt("check");
            }
        }
        return info.put("tickets_sold", sold).put("checked", String.valueOf(checked)).put("unchecked", String.valueOf(sold - checked));
    }

    private static JSONObject toClient(JSONObject participant) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : new String[] { "ottid", "fname", "lname", "tnum", "tname", "check", "cdate" }) {
            json.put(key, participant.get(key));
        }
        return json;
    }

    /** Applies the client's check-ins and check-outs, then answers what changed after mDate. */
    private JSONObject sync(JSONObject event, String mDate, String body) throws JSONException {
        JSONArray sent = body.trim().isEmpty() ? new JSONArray() : new JSONArray(body);
        for (int i = 0; i < sent.length(); i++) {
            JSONObject change = sent.getJSONObject(i);
            JSONObject participant = find(event, change.getInt("id"));
            if (participant != null) {
                boolean checkIn = change.getString("action").equals("CI");
                mark(participant, checkIn, change.getString("date"));
            }
        }
        long since = mDate == null ? 0 : Long.parseLong(mDate);
        JSONArray changes = new JSONArray();
        for (JSONObject participant : participants(event)) {
            if (participant.optLong("modified", 0) > since) {
                changes.put(toClient(participant).put("status", participant.getString("status")));
            }
        }
        return new JSONObject().put("sync_date", String.valueOf(System.currentTimeMillis())).put("changes", changes);
    }

    private JSONObject checkIn(JSONObject event, int ottid, boolean checkIn) throws JSONException {
        JSONObject participant = find(event, ottid);
        if (participant == null || "canceled".equals(participant.optString("status"))) {
            return new JSONObject().put("status", "error");
        }
        if (participant.getInt("check") == (checkIn ? 1 : 0)) {
            return new JSONObject().put("status", "duplicate").put("cdate", participant.getString("cdate"));
        }
        mark(participant, checkIn, String.valueOf(System.currentTimeMillis()));
        return new JSONObject().put("status", "ok").put("cdate", participant.getString("cdate"));
    }

    private static void mark(JSONObject participant, boolean checkIn, String date) throws JSONException {
        participant.put("check", checkIn ? 1 : 0).put("cdate", date).put("status", checkIn ? "checkIn" : "checkOut")
                .put("modified", System.currentTimeMillis());
    }

    private static JSONObject find(JSONObject event, int ottid) throws JSONException {
        for (JSONObject participant : participants(event)) {
            if (participant.getInt("ottid") == ottid) {
                return participant;
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
