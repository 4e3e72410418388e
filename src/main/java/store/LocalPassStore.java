package store;

import android.net.Uri;

import com.elsania.wallet.Common.Event;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import app.drive.PushManager;
import config.PrefKeys;
import pass.Pass;
import pass.PassBundle;
import pass.PassParser;
import pass.StringPair;
import util.PassUtils;

/**
 * The device side of the passes' own web services (the PassKit protocol) and the local end of a
 * pass's life.
 *
 * <p>Once the relay server has registered a pass (PUSH_REGISTRATION_COMPLETE) the pass is kept
 * here while this device registers with the pass's web service under its push token
 * ({@code POST {webServiceURL}/v1/devices/{device}/registrations/{type}/{serial}}); the outcome is
 * posted as CARD_REGISTRATION_COMPLETE or CARD_REGISTRATION_FAIL, after which the pass is removed
 * again. Unregistering deletes that registration and posts CARD_UNREGISTER_COMPLETE, on which the
 * relay server is told as well. The device is named by its push token.
 */
public class LocalPassStore {

    private static final int TIMEOUT = 15 * 1000;

    private static volatile LocalPassStore instance;

    /**
     * Passes whose registration with their web service is under way, by pass hash.
     */
    private final Map<String, Pass> pending = new HashMap<>();

    /**
     * Hashes of deleted passes still being unregistered at the relay server. Its reply writes the
     * pass back with sequence 0, so that row is removed again when it comes.
     */
    private final Set<String> deleted = new HashSet<>();

    /**
     * Web service calls run one after another, so an unregistration never overtakes the
     * registration made before it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    LocalPassStore() {
        EventBus.getDefault().register(this);
    }

    /**
     * Called once at start-up, so the store listens on the event bus from then on.
     */
    public static void init() {
        getInstance();
    }

    public static synchronized LocalPassStore getInstance() {
        if (instance == null) {
            instance = new LocalPassStore();
        }
        return instance;
    }

    /**
     * Registers this device with the pass's web service. A pass whose registration is already
     * under way is not sent twice.
     */
    public void add(final Pass pass) {
        if (pass == null) {
            return;
        }
        final Pass copy = detach(pass);
        synchronized (pending) {
            if (pending.containsKey(copy.getPassHash())) {
                return;
            }
            pending.put(copy.getPassHash(), copy);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String pushToken = PushManager.getInstance().getFcmToken();
                int code = -1;
                if (pushToken != null && copy.getPassUrl() != null) {
                    try {
                        final JSONObject body = new JSONObject();
                        body.put("pushToken", pushToken);
                        code = webServiceRequest("POST", registrationUrl(copy, pushToken), copy.getAuthToken(), body, null);
                    } catch (Exception e) {
                        PassUtils.logError(e);
                    }
                }
                // 201 is a new registration, 200 one the service already had.
                if (code == 200 || code == 201) {
                    EventBus.getDefault().post(new Event("CARD_REGISTRATION_COMPLETE", copy));
                } else {
                    EventBus.getDefault().post(new Event("CARD_REGISTRATION_FAIL", copy));
                }
            }
        });
    }

    /**
     * Drops a pass whose registration has ended, either way.
     */
    public void remove(final Pass pass) {
        if (pass == null) {
            return;
        }
        synchronized (pending) {
            pending.remove(pass.getPassHash());
        }
    }

    /**
     * After a push token change, a pass registered for updates is registered again under the new
     * token.
     */
    public void sync(final Pass pass) {
        if (pass != null && pass.getSequence() == 1) {
            add(pass);
        }
    }

    /**
     * Deletes this device's registration at the pass's web service, then posts
     * CARD_UNREGISTER_COMPLETE so the relay server unregisters the pass too (PushManager), whether
     * or not the web service could be reached.
     */
    public void unregisterFromUpdates(final Pass pass) {
        final Pass copy = detach(pass);
        remove(copy);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String pushToken = PushManager.getInstance().getFcmToken();
                if (pushToken != null && copy.getPassUrl() != null) {
                    try {
                        webServiceRequest("DELETE", registrationUrl(copy, pushToken), copy.getAuthToken(), null, null);
                    } catch (Exception e) {
                        PassUtils.logError(e);
                    }
                }
                EventBus.getDefault().post(new Event("CARD_UNREGISTER_COMPLETE", copy));
            }
        });
    }

    /**
     * Removes a pass from the wallet: unregisters it first when it is registered for updates, then
     * deletes its database row and its stored file and posts PASS_DELETED_SUCCESS with
     * StringPair(pass type, serial number).
     */
    public void deletePass(final Pass pass) {
        if (pass == null || !pass.isValid()) {
            return;
        }
        final Pass copy = detach(pass);
        final String passType = copy.getPassTypeId();
        final String serialNumber = copy.getSerialNumber();
        if (copy.getSequence() == 1) {
            synchronized (deleted) {
                deleted.add(copy.getPassHash());
            }
            unregisterFromUpdates(copy);
        }
        deleteRow(copy.getPassHash());
        final File file = new File(PassParser.buildCachePath(serialNumber, passType));
        if (file.exists()) {
            file.delete();
        }
        EventBus.getDefault().post(new Event("PASS_DELETED_SUCCESS", new StringPair(passType, serialNumber)));
    }

    /**
     * Asks the web service of each saved pass of this type which of its passes changed since the
     * last answer ({@code GET {webServiceURL}/v1/devices/{device}/registrations/{type}
     * ?passesUpdatedSince=tag}). Each answer is posted as SERIALS_RECEIVER with a PassBundle of
     * web service URL, pass type and serials; 204 means nothing changed. When the service gives no
     * list, every saved pass of the type is checked.
     */
    public void requestChangedSerials(final String passTypeIdentifier) {
        // Serials of the saved passes, grouped by web service, with one auth token for each.
        final Map<String, ArrayList<String>> serialsByService = new LinkedHashMap<>();
        final Map<String, String> authByService = new HashMap<>();
        final Realm realm = Realm.getDefaultInstance();
        try {
            final RealmResults<Pass> passes = realm.where(Pass.class).equalTo("passTypeIdentifier", passTypeIdentifier).findAll();
            for (final Pass pass : passes) {
                final String webService = pass.getPassUrl();
                if (webService == null) {
                    continue;
                }
                if (!serialsByService.containsKey(webService)) {
                    serialsByService.put(webService, new ArrayList<String>());
                    authByService.put(webService, pass.getAuthToken());
                }
                serialsByService.get(webService).add(pass.getSerialNumber());
            }
        } finally {
            realm.close();
        }
        for (final Map.Entry<String, ArrayList<String>> entry : serialsByService.entrySet()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    requestSerials(entry.getKey(), passTypeIdentifier, authByService.get(entry.getKey()), entry.getValue());
                }
            });
        }
    }

    private void requestSerials(final String webService, final String passType, final String authToken, final ArrayList<String> savedSerials) {
        final String tagKey = "passesUpdatedSince_" + PassUtils.sha256Hex(webService + passType);
        final String tag = PassUtils.getPrefs().getString(tagKey, null);
        final String pushToken = PushManager.getInstance().getFcmToken();
        ArrayList<String> serials = savedSerials;
        if (pushToken != null) {
            String url = trimSlash(webService) + "/v1/devices/" + Uri.encode(pushToken) + "/registrations/" + Uri.encode(passType);
            if (tag != null) {
                url += "?passesUpdatedSince=" + Uri.encode(tag);
            }
            try {
                final StringBuilder reply = new StringBuilder();
                final int code = webServiceRequest("GET", url, authToken, null, reply);
                if (code == 204) {
                    return;
                }
                if (code == 200) {
                    final JSONObject result = new JSONObject(reply.toString());
                    final JSONArray list = result.getJSONArray("serialNumbers");
                    serials = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        serials.add(list.getString(i));
                    }
                    if (result.has("lastUpdated")) {
                        PassUtils.getPrefs().edit().putString(tagKey, result.getString("lastUpdated")).apply();
                    }
                }
            } catch (Exception e) {
                PassUtils.logError(e);
            }
        }
        if (serials.isEmpty()) {
            return;
        }
        final PassBundle bundle = new PassBundle();
        bundle.webServiceUrl = webService;
        bundle.passTypeIdentifier = passType;
        bundle.serialNumbers = serials;
        EventBus.getDefault().post(new Event("SERIALS_RECEIVER", bundle));
    }

    /**
     * The relay server's unregistration of a deleted pass writes the pass back (sequence 0); that
     * row is removed again here.
     */
    @Subscribe
    public void onEvent(final Event event) {
        if ("PUSH_UNREGISTER_COMPLETE".equals(event.eventName) && event.data instanceof Pass) {
            final String hash = ((Pass) event.data).getPassHash();
            final boolean wasDeleted;
            synchronized (deleted) {
                wasDeleted = deleted.remove(hash);
            }
            if (wasDeleted) {
                deleteRow(hash);
            }
        }
    }

    private static void deleteRow(final String passHash) {
        final Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            final Pass row = realm.where(Pass.class).equalTo("passHash", passHash).findFirst();
            if (row != null) {
                row.deleteFromRealm();
            }
            realm.commitTransaction();
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            PassUtils.logError(e);
        } finally {
            realm.close();
        }
    }

    /**
     * An unmanaged copy, safe to hand to other threads and to keep after the row is gone.
     */
    private static Pass detach(final Pass pass) {
        return new Pass(pass.getSerialNumber(), pass.getPassId(), pass.getPassTypeId(), pass.getPassHash(), pass.getPassStyle(), pass.getPassUrl(), pass.getAuthToken(), pass.getSequence(), pass.getUpdateDate(), pass.getOrderCode(), pass.getManifestHash(), pass.getLocations(), pass.isGeoFenceEnabled(), pass.getRelevantDate(), pass.getBeacons(), pass.isSharingProhibited());
    }

    private static String registrationUrl(final Pass pass, final String pushToken) {
        return trimSlash(pass.getPassUrl()) + "/v1/devices/" + Uri.encode(pushToken)
                + "/registrations/" + Uri.encode(pass.getPassTypeId())
                + "/" + Uri.encode(pass.getSerialNumber());
    }

    private static String trimSlash(final String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * One call to a pass's web service, authorised with the pass's token. Returns the HTTP status;
     * the body of a 200 reply goes into {@code reply} when one is given.
     */
    private static int webServiceRequest(final String method, final String url, final String authToken, final JSONObject body, final StringBuilder reply) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", PrefKeys.passUserAgent);
            connection.setRequestProperty("Authorization", "ElsaNiaPass " + authToken);
            if (body != null) {
                final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                final OutputStream os = connection.getOutputStream();
                os.write(bytes);
                os.close();
            }
            final int code = connection.getResponseCode();
            final InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (is != null) {
                final byte[] buffer = new byte[4096];
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int read;
                while ((read = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }
                is.close();
                if (code == 200 && reply != null) {
                    reply.append(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            return code;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
