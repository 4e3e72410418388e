// Stand-in for the app's relay server (not reachable from here), with the push path of Firebase
// Cloud Messaging (not served) that it uses to reach the device.
package standin.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The relay server's endpoints under {@link #url()}/ (the app's "relay_url"). The device data
 * comes in the "X-Device" header (JSON with "pushToken" and "authToken"); a post's parameters are
 * the JSON body.
 * <ul>
 *   <li>Every endpoint but "catalogue" needs the auth token this server gave the device's push
 *   token. Without it the server makes one, pushes it (AUTH) and answers 401.</li>
 *   <li>{@code ping}: answers {"pingToken": new token}, then pushes PING with that token.</li>
 *   <li>{@code register} / {@code unregister} ({"cards":[{"passTypeIdentifier","serials":[..]}]}):
 *   adds / removes the device's registrations; {"RCODE":200}.</li>
 *   <li>{@code changedevice} ({"oldDeviceId"}): moves the registrations of the old push token to
 *   the device's; {"RCODE":200}.</li>
 *   <li>{@code logevents} ({"events":[..]}): keeps the events ({@link #events()}); {"RCODE":200}.</li>
 *   <li>{@code catalogue}: {"catalogue":[..]} of the items given to {@link #addCatalogueItem}.</li>
 *   <li>{@link #notifyPassType}: an issuer reports changed passes of a type; every device
 *   registered for one of them gets a PASSTYPE push.</li>
 * </ul>
 * A push ({"command","data"}) goes as Firebase delivers it: an intent with action
 * "com.google.firebase.MESSAGING_EVENT" and the String extra "payload", to the app's service
 * that handles that action, handed to the {@link Transport} (the one device of this process).
 * Every request is recorded ({@link #requests}) and every push ({@link #pushes}).
 */
public class RelayServer extends HttpStandIn {

    /** Hands a message to the device: Android starts the service the intent names. */
    public interface Transport {
        void deliver(Intent message);
    }

    /** A request as the server got it, and the status it answered. */
    public static final class Request {
        public final String endpoint;
        public final JSONObject device;
        public final JSONObject params;
        public final int status;

        Request(String endpoint, JSONObject device, JSONObject params, int status) {
            this.endpoint = endpoint;
            this.device = device;
            this.params = params;
            this.status = status;
        }
    }

    private final Context context;
    private final Transport transport;
    private final Map<String, String> authTokens = new LinkedHashMap<>();
    private final Map<String, Set<String>> registrations = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> catalogue = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<String> pushes = new ArrayList<>();

    /** With {@code transport} null, a push starts the service through {@code context}. */
    public RelayServer(Context context, Transport transport) {
        this.context = context.getApplicationContext();
        this.transport = transport != null ? transport : new Transport() {
            @Override
            public void deliver(Intent message) {
                RelayServer.this.context.startService(message);
            }
        };
    }

    public RelayServer start() {
        listen();
        return this;
    }

    /** The base URL for the app's "relay_url" setting, with a trailing slash. */
    @Override
    public String url() {
        return super.url() + "/";
    }

    /** Adds an item to the catalogue (keys title, description, longDescription, logoUrl, url, passUrl, featured). */
    public synchronized void addCatalogueItem(JSONObject item) {
        catalogue.add(item);
    }

    public synchronized String authToken(String pushToken) {
        return authTokens.get(pushToken);
    }

    /** The device's registered passes as "passTypeIdentifier/serial". */
    public synchronized Set<String> registrations(String pushToken) {
        Set<String> own = registrations.get(pushToken);
        return own == null ? Collections.<String>emptySet() : new LinkedHashSet<>(own);
    }

    /** Every event uploaded through logevents, in order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** The requests made to an endpoint, in order. */
    public synchronized List<Request> requests(String endpoint) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.endpoint.equals(endpoint)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Every push sent, as "COMMAND data". */
    public synchronized List<String> pushes() {
        return new ArrayList<>(pushes);
    }

    /** Pushes PASSTYPE with the type to every device registered for a pass of that type. */
    public void notifyPassType(String passType) throws Exception {
        List<String> devices = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Set<String>> e : registrations.entrySet()) {
                for (String pass : e.getValue()) {
                    if (pass.startsWith(passType + "/") && !devices.contains(e.getKey())) {
                        devices.add(e.getKey());
                    }
                }
            }
        }
        for (String device : devices) {
            push(device, "PASSTYPE", passType);
        }
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        String header = exchange.getRequestHeaders().getFirst("X-Device");
        JSONObject device = header != null ? new JSONObject(header) : new JSONObject();
        String text = body(exchange);
        JSONObject params = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String pushToken = device.optString("pushToken", null);
        String push = null;
        String pushData = null;
        int status = 200;
        JSONObject reply = new JSONObject().put("RCODE", 200);
        synchronized (this) {
            if (!endpoint.equals("catalogue") && (pushToken == null
                    || authTokens.get(pushToken) == null
                    || !authTokens.get(pushToken).equals(device.optString("authToken", null)))) {
                status = 401;
                reply = null;
                if (pushToken != null) {
                    if (!authTokens.containsKey(pushToken)) {
                        authTokens.put(pushToken, UUID.randomUUID().toString());
                    }
                    push = "AUTH";
                    pushData = authTokens.get(pushToken);
                }
            } else if (endpoint.equals("ping")) {
                pushData = UUID.randomUUID().toString();
                push = "PING";
                reply = new JSONObject().put("pingToken", pushData);
            } else if (endpoint.equals("register") || endpoint.equals("unregister")) {
                if (!registrations.containsKey(pushToken)) {
                    registrations.put(pushToken, new LinkedHashSet<String>());
                }
                JSONArray cards = params.getJSONArray("cards");
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    JSONArray serials = card.getJSONArray("serials");
                    for (int j = 0; j < serials.length(); j++) {
                        String pass = card.getString("passTypeIdentifier") + "/" + serials.getString(j);
                        if (endpoint.equals("register")) {
                            registrations.get(pushToken).add(pass);
                        } else {
                            registrations.get(pushToken).remove(pass);
                        }
                    }
                }
            } else if (endpoint.equals("changedevice")) {
                Set<String> old = registrations.remove(params.optString("oldDeviceId", ""));
                if (old != null) {
                    if (!registrations.containsKey(pushToken)) {
                        registrations.put(pushToken, new LinkedHashSet<String>());
                    }
                    registrations.get(pushToken).addAll(old);
                }
            } else if (endpoint.equals("logevents")) {
                JSONArray list = params.getJSONArray("events");
                for (int i = 0; i < list.length(); i++) {
                    events.add(list.getJSONObject(i));
                }
            } else if (endpoint.equals("catalogue")) {
                reply = new JSONObject().put("catalogue", new JSONArray(catalogue));
            } else {
                status = 404;
                reply = null;
            }
            requests.add(new Request(endpoint, device, params, status));
        }
        send(exchange, status, "application/json",
                reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8));
        exchange.close();
        if (push != null) {
            // The push follows the reply at once, on the server's thread. Firebase delivers a
            // message later, with no set delay.
            push(pushToken, push, pushData);
        }
    }

    /** Sends a push to the device with this push token. */
    private void push(String pushToken, String command, String data) throws Exception {
        synchronized (this) {
            pushes.add(command + " " + data);
        }
        String action = "com.google.firebase.MESSAGING_EVENT";
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(context.getPackageName()), 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        // Only the "payload" extra is set. A message delivered by Firebase also carries extras of
        // its own, such as "from", which are absent here.
        Intent message = new Intent(action)
                .setClassName(context.getPackageName(), services.get(0).serviceInfo.name)
                .putExtra("payload", new JSONObject().put("command", command).put("data", data).toString());
        transport.deliver(message);
    }
}
