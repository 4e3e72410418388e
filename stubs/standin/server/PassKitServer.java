// Stand-in for a pass issuer's PassKit web service (the pass's "webServiceURL"; no issuer is
// reachable from here). Serves the passes put into it and keeps the device registrations.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The PassKit web service protocol, for the passes given to {@link #putPass}:
 * <ul>
 *   <li>{@code GET /v1/passes/{type}/{serial}}: the latest .pkpass with Last-Modified; 304 when
 *   If-Modified-Since is not older than the latest version.</li>
 *   <li>{@code POST|DELETE /v1/devices/{device}/registrations/{type}/{serial}}: registers (201, or
 *   200 when known) or unregisters (200) a device for a pass.</li>
 *   <li>{@code GET /v1/devices/{device}/registrations/{type}?passesUpdatedSince=tag}: the serials
 *   of the device's passes of that type changed since the tag, with "lastUpdated"; 204 when
 *   none.</li>
 *   <li>{@code GET /download/{type}/{serial}}: the pass for anyone (an issuer's download link, see
 *   {@link #downloadUrl}).</li>
 * </ul>
 * Pass and registration calls need "Authorization: &lt;scheme&gt; &lt;authenticationToken of the
 * pass&gt;" (401 otherwise). Every request is recorded as "METHOD path status" ({@link #requests}).
 */
public class PassKitServer extends HttpStandIn {

    private static final class StoredPass {
        byte[] pkpass;
        String authToken;
        long modified;     // seconds, as HTTP dates carry them
        int tag;           // update counter, for passesUpdatedSince
    }

    private final Map<String, StoredPass> passes = new LinkedHashMap<>();
    private final Map<String, Set<String>> registrations = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private int tag = 0;

    public PassKitServer start() {
        listen();
        return this;
    }

    /** Puts a pass (a newer version replaces the one with the same type and serial). */
    public synchronized void putPass(byte[] pkpass) {
        JSONObject json = passJson(pkpass);
        StoredPass pass = new StoredPass();
        pass.pkpass = pkpass;
        pass.authToken = json.optString("authenticationToken", null);
        long now = new Date().getTime() / 1000;
        StoredPass old = passes.get(key(json.optString("passTypeIdentifier"), json.optString("serialNumber")));
        // A replacement is always newer than what was served before, even within one second.
        pass.modified = old != null && old.modified >= now ? old.modified + 1 : now;
        pass.tag = ++tag;
        passes.put(key(json.optString("passTypeIdentifier"), json.optString("serialNumber")), pass);
    }

    public void putPass(File pkpass) throws IOException {
        putPass(Files.readAllBytes(pkpass.toPath()));
    }

    /** Where anyone can download the pass (no authorization). */
    public String downloadUrl(String passType, String serial) {
        return url() + "/download/" + passType + "/" + serial;
    }

    /** The devices (push tokens) registered for a pass. */
    public synchronized Set<String> registrations(String passType, String serial) {
        Set<String> devices = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> e : registrations.entrySet()) {
            if (e.getValue().contains(key(passType, serial))) {
                devices.add(e.getKey());
            }
        }
        return devices;
    }

    /** Every request so far, as "METHOD path status". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] p = exchange.getRequestURI().getPath().split("/");
        int status;
        byte[] body = null;
        String contentType = "application/json";
        if (p.length == 4 && p[1].equals("download") && method.equals("GET")) {
            StoredPass pass = passes.get(key(p[2], p[3]));
            status = pass == null ? 404 : 200;
            body = pass == null ? null : pass.pkpass;
            contentType = "application/vnd.apple.pkpass";
        } else if (p.length == 5 && p[1].equals("v1") && p[2].equals("passes") && method.equals("GET")) {
            StoredPass pass = passes.get(key(p[3], p[4]));
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (pass == null) {
                status = 404;
            } else if (!authorized(exchange, pass)) {
                status = 401;
            } else if (since != null && parseHttpDate(since) >= pass.modified) {
                status = 304;
            } else {
                status = 200;
                body = pass.pkpass;
                contentType = "application/vnd.apple.pkpass";
                exchange.getResponseHeaders().set("Last-Modified", httpDate(pass.modified));
            }
        } else if (p.length == 7 && p[2].equals("devices") && p[4].equals("registrations")) {
            StoredPass pass = passes.get(key(p[5], p[6]));
            if (pass == null) {
                status = 404;
            } else if (!authorized(exchange, pass)) {
                status = 401;
            } else if (method.equals("POST")) {
                JSONObject request = new JSONObject(body(exchange));
                // The push token is only required, not kept. This stub never sends the APNs push
                // that a pass issuer sends when a registered pass changes.
                request.getString("pushToken");
                if (!registrations.containsKey(p[3])) {
                    registrations.put(p[3], new LinkedHashSet<String>());
                }
                status = registrations.get(p[3]).add(key(p[5], p[6])) ? 201 : 200;
            } else if (method.equals("DELETE")) {
                Set<String> own = registrations.get(p[3]);
                status = own != null && own.remove(key(p[5], p[6])) ? 200 : 401;
            } else {
                status = 405;
            }
        } else if (p.length == 6 && p[2].equals("devices") && p[4].equals("registrations") && method.equals("GET")) {
            String query = exchange.getRequestURI().getQuery();
            // The tag is parsed as an integer, so a tag that is not a number throws and gets a
            // 500. In the PassKit protocol the tag is text that the server handed out earlier.
            int since = query != null && query.startsWith("passesUpdatedSince=") ? Integer.parseInt(query.substring(19)) : 0;
            JSONArray serials = new JSONArray();
            Set<String> own = registrations.containsKey(p[3]) ? registrations.get(p[3]) : Collections.<String>emptySet();
            for (String k : own) {
                StoredPass pass = passes.get(k);
                if (k.startsWith(p[5] + "/") && pass != null && pass.tag > since) {
                    serials.put(k.substring(p[5].length() + 1));
                }
            }
            status = serials.length() == 0 ? 204 : 200;
            body = new JSONObject().put("lastUpdated", String.valueOf(tag)).put("serialNumbers", serials)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
        }
        requests.add(method + " " + exchange.getRequestURI().getPath() + " " + status);
        send(exchange, status, contentType, body);
    }

    private static boolean authorized(HttpExchange exchange, StoredPass pass) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // Any scheme before the token is accepted here; the PassKit protocol sends "ApplePass
        // <token>".
        return header != null && pass.authToken != null && header.endsWith(" " + pass.authToken);
    }

    private static String key(String passType, String serial) {
        return passType + "/" + serial;
    }

    private static JSONObject passJson(byte[] pkpass) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkpass))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("pass.json")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("not a pass", e);
        }
        throw new IllegalArgumentException("no pass.json in the pass");
    }

    private static SimpleDateFormat httpFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long seconds) {
        return httpFormat().format(new Date(seconds * 1000));
    }

    private static long parseHttpDate(String value) {
        try {
            return httpFormat().parse(value).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }
}
