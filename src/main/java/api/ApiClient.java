package api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import util.DeviceInfo;
import util.PassUtils;
import util.ResultCallback;

/**
 * Talks JSON with the wallet relay server (ping, register, unregister, changedevice, logevents,
 * catalogue). Every request carries the device data of {@link DeviceInfo#build()} in the
 * "X-Device" header; a post sends its parameters as the JSON body. The callback gets the reply
 * object, or null when there is no server, the call fails or the reply is not a JSON object; it
 * is always called on the main thread.
 */
public class ApiClient {

    /**
     * Shared preference (PassUtils.getPrefs()) holding the relay server's base URL, for example
     * "http://relay.example.com/api/". Without it no request is sent and every callback gets null.
     */
    public static final String PREF_RELAY_URL = "relay_url";

    /**
     * In milliseconds: 15 s to connect, 30 s to wait for reply data.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private static volatile ApiClient instance;

    /**
     * Requests run one after another, in the order they were made.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Requests the server refused with 401 before this device had its auth token; they are sent
     * again once the AUTH push has delivered it.
     */
    private final List<PendingRequest> waitingForAuth = new ArrayList<>();

    /**
     * How many AUTH pushes have been handled; guarded by waitingForAuth.
     */
    private int authorizations = 0;

    ApiClient() {
    }

    /**
     * Created lazily on the first call; synchronized so two threads cannot each create one.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * GET {relay_url}{endpoint}.
     */
    public void get(final String endpoint, final JSONObject device, final ResultCallback<JSONObject> callback) {
        enqueue(new PendingRequest("GET", endpoint, device, null, callback));
    }

    /**
     * POST {relay_url}{endpoint} with the parameters as the JSON body.
     */
    public void post(final String endpoint, final JSONObject device, final JSONObject params, final ResultCallback<JSONObject> callback) {
        enqueue(new PendingRequest("POST", endpoint, device, params, callback));
    }

    /**
     * Called once the AUTH push has stored the auth token: the requests held back for want of it
     * are sent again, with device data that now carries the token.
     */
    public void onAuthorized() {
        // The list is copied and cleared under the lock but resent outside it, so no request is
        // enqueued while the lock is held.
        final List<PendingRequest> retry;
        synchronized (waitingForAuth) {
            // Counting before the resend lets a request whose 401 arrives later see that the AUTH
            // push was already handled.
            authorizations++;
            retry = new ArrayList<>(waitingForAuth);
            waitingForAuth.clear();
        }
        for (final PendingRequest request : retry) {
            resend(request);
        }
    }

    private void resend(final PendingRequest request) {
        // Fresh device data carries the token now stored; retried makes a second 401 end as a
        // failure instead of waiting again.
        request.device = new DeviceInfo().build();
        request.retried = true;
        enqueue(request);
    }

    private void enqueue(final PendingRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        });
    }

    private void execute(final PendingRequest request) {
        final String baseUrl = PassUtils.getPrefs().getString(PREF_RELAY_URL, null);
        if (baseUrl == null || baseUrl.isEmpty()) {
            deliver(request.callback, null);
            return;
        }
        final String url = baseUrl.endsWith("/") ? baseUrl + request.endpoint : baseUrl + "/" + request.endpoint;
        JSONObject result = null;
        HttpURLConnection connection = null;
        final int authorizationsBefore;
        // Snapshot taken before sending; execute compares it after a 401 to tell whether an AUTH
        // push arrived while this request was in flight.
        synchronized (waitingForAuth) {
            authorizationsBefore = authorizations;
        }
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (request.device != null) {
                connection.setRequestProperty("X-Device", asciiJson(request.device));
            }
            if (request.params != null) {
                final byte[] body = request.params.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body length is known, so it is sent with a Content-Length instead of being
                // buffered or chunked.
                connection.setFixedLengthStreamingMode(body.length);
                final OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && !request.retried) {
                // The server does not know this device's auth token yet; it pushes one (AUTH) and
                // the request waits for it, unless that push has been handled since it was sent.
                drain(connection.getErrorStream());
                synchronized (waitingForAuth) {
                    if (authorizations == authorizationsBefore) {
                        waitingForAuth.add(request);
                        // No callback yet: it runs only after onAuthorized sends the request
                        // again.
                        return;
                    }
                }
                // The AUTH push came while the request was in flight, so waiting would never end;
                // the request goes again at the end of the queue.
                resend(request);
                return;
            }
            if (code >= 200 && code < 300) {
                final String text = readAll(connection.getInputStream()).trim();
                // An empty body is a success without data.
                result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } else {
                drain(connection.getErrorStream());
                PassUtils.logEvent("ApiClient", request.endpoint + " answered " + code);
            }
        } catch (Exception e) {
            PassUtils.logError(e);
            result = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        deliver(request.callback, result);
    }

    private static void deliver(final ResultCallback<JSONObject> callback, final JSONObject result) {
        if (callback == null) {
            return;
        }
        // The callback always runs on the main thread, even for the early null of a missing relay
        // URL.
        PassUtils.postOnUi(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        }, 0);
    }

    /**
     * Header values must be plain ASCII, so other characters are written as JSON escapes.
     */
    private static String asciiJson(final JSONObject json) {
        final String text = json.toString();
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String readAll(final InputStream is) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        // Closes the stream it reads, so callers need not.
        is.close();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void drain(final InputStream is) {
        if (is == null) {
            return;
        }
        try {
            readAll(is);
        } catch (IOException ignored) {
        }
    }

    /**
     * device is not final because resend replaces it; retried allows at most one resend after a
     * 401.
     */
    private static class PendingRequest {
        final String method;
        final String endpoint;
        JSONObject device;
        final JSONObject params;
        final ResultCallback<JSONObject> callback;
        boolean retried = false;

        PendingRequest(String method, String endpoint, JSONObject device, JSONObject params, ResultCallback<JSONObject> callback) {
            this.method = method;
            this.endpoint = endpoint;
            this.device = device;
            this.params = params;
            this.callback = callback;
        }
    }
}
