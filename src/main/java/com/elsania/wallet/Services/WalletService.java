/*
 * Turns stored wallet passes into three kinds of proximity reminders: geofences around pass
 * locations, timers around relevant dates, and periodic Bluetooth LE scans for pass beacons.
 * onCreate opens live Realm queries for passes with geoFenceEnabled set, and each query's change
 * listener rebuilds one kind through refreshGeofences, scheduleRelevantDates or refreshBeacons;
 * onStartCommand runs all three. The geofence and date rebuilds build a fingerprint string and
 * skip all work when storeIfChanged finds it already saved in SharedPreferences. Geofences are
 * registered through GoogleApiClient: refreshGeofences reconnects the client and onConnected
 * removes the old registrations, then adds the new ones. Beacon scans feed a BeaconTracker, which
 * picks the strongest known beacon after each scan window, and notifications go through
 * NotificationController with change type 102 for dates and 103 for beacons.
 */
package com.elsania.wallet.Services;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.elsania.wallet.AppWallet;
import com.elsania.wallet.R;
import com.elsania.wallet.WalletConfig;
import com.elsania.wallet.Common.Event;
import com.elsania.wallet.GeoFencing.PassGeofence;
import com.elsania.wallet.GeoFencing.ReceiveTransitionsIntentService;
import app.drive.NotificationController;
import app.drive.PushManager;
import com.elsania.wallet.data.Beacon;
import pass.Pass;
import pass.PassParser;
import state.AppState;
import util.PassUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class WalletService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Repeat period of each relevant-date timer; 15 * 60 * 1000 gives 900000 ms between ticks.
     */
    private final int intervalMinutes = 15;
    private LocalBinder binder;
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * PassGeofence entries rebuilt by refreshGeofences on every call, even when the fingerprint is
     * unchanged.
     */
    private List<PassGeofence> geoFences = new ArrayList<>();
    /**
     * Google Geofence objects converted from geoFences only when the fingerprint changed;
     * onConnected registers exactly this list.
     */
    private List<Geofence> geofences = new ArrayList<>();
    private Realm realm;
    private GoogleApiClient googleApiClient;
    /**
     * Read on the iBeaconTimer thread and the main thread, and replaced as a whole by
     * refreshBeacons rather than edited in place.
     */
    private volatile List<Beacon> beacons = new ArrayList<>();
    private Timer timer = new Timer();
    /**
     * One entry per pass whose relevance window has not ended, keyed by pass hash plus "_102".
     */
    private Hashtable<String, RelevanceTimer> relevanceTimers = new Hashtable<>();
    /**
     * Kept in fields so the live queries and their change listeners stay referenced for as long as
     * the service lives.
     */
    private RealmResults<Pass> locationResults;
    private RealmResults<Pass> relevantDateResults;
    private RealmResults<Pass> beaconResults;
    /**
     * Created in onCreate, so it posts to the thread that created the service; the scan-stop
     * runnable runs there rather than on the timer thread.
     */
    private Handler handler;
    /**
     * Shared across instances. It is set only when a beacon notification is actually shown and
     * cleared when that beacon leaves range or by the BEACON_SHOW event.
     */
    public static Beacon connectedBeacon;
    /**
     * Null means no periodic beacon scan is scheduled; refreshBeacons starts and cancels it.
     */
    private Timer iBeaconTimer = null;
    /**
     * Keys of relevant-date notifications already shown. showRelevantDate never shows a key again
     * while it is in this map; dismissing the notification drops the key (AppState).
     */
    public static ConcurrentHashMap<String, String> sentKeys = AppState.dateNotificationKeys;
    public static ConcurrentHashMap<String, String> pendingKeys = new ConcurrentHashMap<>();

    /**
     * Shared by the scan callback, which adds sightings, and the stop runnable in startBeaconScan,
     * which reads the result.
     */
    private BeaconTracker beaconTracker = new BeaconTracker();

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder has no members, so a bound client gets no methods through it.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        binder = new LocalBinder();
        // Opened on this thread and closed in onDestroy; all three queries below are live results
        // of this instance.
        realm = Realm.getDefaultInstance();

        // The stored fingerprints describe the timers and geofence list of an earlier instance;
        // this one starts with none, so they are dropped and onStartCommand builds them again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("GeoTags").remove("RelDates").apply();

        startService(new Intent(this, PushService.class));

        // EventBus rejects a second registration of the same subscriber, so the check keeps
        // onEvent registered exactly once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        PushManager.getInstance();

        handler = new Handler();

        // Called for each advertisement seen during a scan window; every iBeacon structure in the
        // record is handed to the tracker with the signal strength of that packet.
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // scan results are ignored while the app is active
                if (PassUtils.isAnyFlagSet()) {
                    return;
                }

                List<ADStructure> ads = ADPayloadParser.getInstance().parse(scanRecord);

                for (ADStructure ad : ads) {
                    if (ad instanceof IBeacon) {
                        IBeacon beacon = (IBeacon) ad;

                        UUID u = beacon.getUUID();

                        int minor = beacon.getMinor();
                        int major = beacon.getMajor();

                        // The tracker drops sightings whose key is not among the known beacons of
                        // the current window.
                        beaconTracker.addSighting(u.toString(), minor, major, rssi);
                    }
                }
            }
        };

        // Only passes with a non-null locations column are returned, so refreshGeofences can parse
        // that column without a null check.
        locationResults = realm.where(Pass.class)
                .isNotNull("locations")
                .equalTo("geoFenceEnabled", true)
                .findAll();

        locationResults.addChangeListener(new RealmChangeListener<RealmResults<Pass>>() {
            @Override
            public void onChange(RealmResults<Pass> passRecords) {
                refreshGeofences();
            }
        });

        relevantDateResults = realm.where(Pass.class)
                .isNotNull("relevantDate")
                .equalTo("geoFenceEnabled", true)
                .findAll();

        relevantDateResults.addChangeListener(new RealmChangeListener<RealmResults<Pass>>() {
            @Override
            public void onChange(RealmResults<Pass> passRecords) {
                scheduleRelevantDates();
            }
        });

        // Without BLE the beacon query is never created and beaconResults stays null;
        // onStartCommand calls refreshBeacons only under the same check.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            beaconResults = realm.where(Pass.class)
                    .isNotNull("beacons")
                    .equalTo("geoFenceEnabled", true)
                    .findAll();

            beaconResults.addChangeListener(new RealmChangeListener<RealmResults<Pass>>() {
                @Override
                public void onChange(RealmResults<Pass> passRecords) {
                    refreshBeacons();
                }
            });
        }
    }

    private void refreshBeacons() {
        // A new list is filled and then assigned rather than clearing the old one, so a scan
        // already iterating the previous list is not disturbed.
        List<Beacon> list = new ArrayList<>();

        // Each pass's beacons column is a JSON array whose entries need proximityUUID, minor,
        // major and relevantText; a bad entry is logged and skipped alone, while a bad array skips
        // that whole pass.
        for (Pass val : beaconResults) {
            try {
                if (val.getBeacons() == null) {
                    continue;
                }
                JSONArray beaconInfos = new JSONArray(val.getBeacons());

                for (int i = 0; i < beaconInfos.length(); i++) {
                    JSONObject beaconObj = beaconInfos.getJSONObject(i);

                    try {
                        Beacon beacon = new Beacon(
                                val.getPassTypeId(),
                                val.getSerialNumber(),
                                beaconObj.getString("proximityUUID"),
                                beaconObj.getInt("minor"),
                                beaconObj.getInt("major"),
                                beaconObj.getString("relevantText")
                        );

                        list.add(beacon);
                    } catch (Exception ex) {
                        PassUtils.logError(ex);
                    }

                }
            } catch (Exception ex) {
                PassUtils.logError(ex);
            }
        }

        beacons = list;

        // Scanning needs at least one beacon, BLE hardware and fine-location permission; otherwise
        // any running scan timer is cancelled and set to null.
        if (!beacons.isEmpty() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && hasLocationPermission()) {
            // A timer that is already running is kept, and its next scan reads the list assigned
            // just above.
            if (iBeaconTimer != null) {
                return;
            }

            iBeaconTimer = new Timer("iBeaconTimer");

            // The first scan starts at once (the first run time is now) and then repeats every
            // BEACON_PERIOD.
            iBeaconTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startBeaconScan();
                }
            }, new Date(), WalletConfig.BEACON_PERIOD);
        } else if (iBeaconTimer != null) {
            iBeaconTimer.cancel();
            iBeaconTimer = null;
        }
    }

    /**
     * Runs on the iBeaconTimer thread. The stop runnable is posted first, then the tracker is
     * reset and loaded with the current beacons, then scanning starts, so each result covers only
     * sightings from this window of SCAN_DURATION.
     */
    private void startBeaconScan() {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread once the window ends; from here on no more
                // sightings arrive for this window.
                btAdapter.stopLeScan(scanCallback);

                // The empty string means no known beacon was seen; if the strongest key matches
                // connectedBeacon, no branch runs and its notification stays.
                String key = beaconTracker.strongestKey();

                // currently not connected and have a key, notify new connection
                if (connectedBeacon == null && !key.equals("")) {
                    showBeaconNotification(key);
                }
                // we are connected, and we have a new beacon
                else if (connectedBeacon != null && !key.equals("") && !connectedBeacon.matches(key)) {
                    cancelBeaconNotification(connectedBeacon.getKey());
                    showBeaconNotification(key);
                }
                // previously connected, but now disconnected
                else if (connectedBeacon != null && key.equals("")) {
                    cancelBeaconNotification(connectedBeacon.getKey());
                    connectedBeacon = null;
                }

            }
        }, WalletConfig.SCAN_DURATION);

        // Both maps are replaced rather than merged, so a beacon removed from a pass since the
        // last window is no longer accepted.
        beaconTracker.clearSightings();
        beaconTracker.clearKnownKeys();

        for (Beacon beacon : beacons) {
            beaconTracker.addKnownBeacon(beacon.uuid, beacon.minor, beacon.major);
        }

        btAdapter.startLeScan(scanCallback);
    }

    /**
     * A key that no longer matches any beacon in the list cancels nothing.
     */
    private void cancelBeaconNotification(String key) {
        Beacon beacon = findBeacon(key);

        if (beacon == null) {
            return;
        }

        // Cancels only notifications of change type 103 for that pass's serial number and type id.
        NotificationController.getInstance().cancelNotifications(beacon.serialNumber, beacon.passTypeId, 103);
    }

    /**
     * Returns null for an unknown key; otherwise returns the beacon even when the pass fails to
     * load, but connectedBeacon is set only when a notification was actually posted.
     */
    public Beacon showBeaconNotification(String key) {
        Beacon beacon = findBeacon(key);

        if (beacon == null) {
            return null;
        }

        PassParser content = new PassParser();

        if (content.loadSavedPass(beacon.passTypeId, beacon.serialNumber)) {
            NotificationController.PendingNotification notification = new NotificationController.PendingNotification();
            notification.value = beacon.relevantText;
            notification.passTypeId = beacon.passTypeId;
            notification.serialNumber = beacon.serialNumber;
            notification.changeType = 103;
            notification.source = 103;
            notification.label = this.getString(R.string.striBeacon);
            notification.pass = content;
            notification.fieldGroup = "headerFields";
            // The beacon key is stored with the notification as its dismissHash.
            notification.dismissHash = key;

            NotificationController.getInstance().add(notification);
            NotificationController.getInstance().postPending();

            connectedBeacon = beacon;
        }

        return beacon;
    }

    /**
     * Linear search returning the first beacon whose matches accepts the key, or null.
     */
    private Beacon findBeacon(String key) {
        Beacon beacon = null;

        for (Beacon b : beacons) {
            if (b.matches(key)) {
                beacon = b;
                break;
            }
        }

        return beacon;
    }

    /**
     * The fingerprint is "+" and a SHA-256 hex string for each pass with a parseable date, built
     * from type id, serial number and date, in query order. For two passes it looks like "+h1+h2".
     * Changing, adding or removing a date changes it and forces a full rebuild.
     */
    private void scheduleRelevantDates() {
        String token = "";
        StringBuilder relKeys = new StringBuilder(256);

        for (Pass val : relevantDateResults) {
            if (val.getRelevantDate() == null || PassUtils.parseDate(val.getRelevantDate()) == null) {
                continue;
            }

            relKeys.append("+");
            relKeys.append(PassUtils.sha256Hex(val.getPassTypeId() + val.getSerialNumber() + val.getRelevantDate()));
        }

        token = relKeys.toString();

        boolean storeRet = storeIfChanged("RelDates", token);

        // Unchanged fingerprint: existing timers keep running. An empty fingerprint equals a
        // missing stored value, so with no dated passes and nothing stored, nothing is cancelled
        // or built.
        if (storeRet == true) {
            return;
        }

        // Every old timer is stopped before the map is cleared, so no timer from the previous
        // schedule can still fire.
        Enumeration<String> e = relevanceTimers.keys();

        while (e.hasMoreElements()) {
            String k = e.nextElement();
            RelevanceTimer rt = relevanceTimers.get(k);

            if (rt != null) {
                rt.timer.cancel();
            }
        }

        relevanceTimers.clear();

        Date now = new Date();

        // Adds five more seconds to each recorded startDate: the first scheduled pass gets +5 s,
        // the second +10 s.
        int offset = 1;

        for (Pass val : relevantDateResults) {
            if (val.getRelevantDate() == null) {
                continue;
            }

            String passTypeId = val.getPassTypeId();
            String serialNumber = val.getSerialNumber();

            // The same key indexes relevanceTimers and sentKeys and is stored with the
            // notification as its dismissHash.
            String key = val.getPassHash() + "_102";

            Date relevantDate = PassUtils.parseDate(val.getRelevantDate());

            if (relevantDate == null) {
                continue;
            }

            // window from two hours before to one hour after the relevant date
            long startMillis = relevantDate.getTime() - 7200000L;
            // For example, a relevant date of 12:00 gives a window from 10:00 to 13:00. Passes
            // whose window has already ended get no timer.
            long endMillis = relevantDate.getTime() + 3600000L;
            // If now is after the end of the window, the pass is skipped and gets no entry in
            // relevanceTimers.
            long currentMillis = now.getTime();

            if (currentMillis > endMillis) {
                continue;
            }

            RelevanceTimer rt = new RelevanceTimer();

            // A pass already inside its window records a start relative to now instead of the
            // window start.
            if (currentMillis > startMillis) {
                rt.startDate = new Date(currentMillis + (offset * 5 * 1000));
            } else {
                rt.startDate = new Date(startMillis + (offset * 5 * 1000));
            }

            rt.endDate = new Date(endMillis);

            rt.relevantDate = relevantDate;
            rt.timer = new Timer();

            relevanceTimers.put(key, rt);

            // Timer.schedule with a start time already past runs the task at once. With a date of
            // 12:00 and now 11:00, the first tick is immediate, then 11:15, 11:30 and so on, until
            // a tick after 13:00 cancels it.
            rt.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showRelevantDate(passTypeId, serialNumber, key);
                }
            }, new Date(startMillis), (intervalMinutes * 60 * 1000));

            offset++;
        }
    }

    /**
     * Runs on the pass's own Timer thread every 15 minutes. The checks run in order: timer still
     * registered, window not over, pass not currently shown by the active app, key not already
     * sent; only then is the pass loaded and posted.
     */
    private void showRelevantDate(String passTypeId, String serialNumber, String key) {
        // get out if relevance timer is finished
        RelevanceTimer rt = relevanceTimers.get(key);

        // A timer removed by cancelRelevantDate or the rebuild may still deliver a tick; it stops
        // here.
        if (rt == null) {
            return;
        }

        // if it's after end date, cancel and clear the timer instead of show message
        Date now = new Date();

        if (now.after(rt.endDate)) {
            cancelRelevantDate(passTypeId, serialNumber, key);

            return;
        }

        // if the app is active and we are telling about the notification from the app, do nothing
        NotificationController nc = NotificationController.getInstance();
        try {
            // Any exception while reading the selection is ignored, and the check then counts as
            // not matching.
            if (PassUtils.isAnyFlagSet() && nc.selection.second.equals(serialNumber) && nc.selection.first.equals(passTypeId)) {
                return;
            }
        } catch (Exception ex) { }

        // already sent
        if (sentKeys.containsKey(key)) {
            return;
        }

        try {
            PassParser content = new PassParser();

            if (content.loadSavedPass(passTypeId, serialNumber)) {
                NotificationController.PendingNotification notification = new NotificationController.PendingNotification();
                notification.value = PassUtils.formatRelativeDate(rt.relevantDate);
                notification.passTypeId = passTypeId;
                notification.serialNumber = serialNumber;
                notification.changeType = 102;
                notification.source = 102;
                notification.label = this.getString(R.string.strRelDate);
                notification.pass = content;
                notification.fieldGroup = "headerFields";
                notification.dismissHash = key;

                NotificationController.getInstance().add(notification);
                NotificationController.getInstance().postPending();

                // Later ticks return early at the sentKeys check until the key is dropped from the
                // map.
                sentKeys.put(key, "");
            } else {
                // A pass that can no longer be loaded stops its timer and removes its date
                // notifications.
                cancelRelevantDate(passTypeId, serialNumber, key);
            }
        } catch (Exception ex) {
            PassUtils.logError(ex);
        }
    }

    private void cancelRelevantDate(String pti, String sn, String key) {
        RelevanceTimer rt = relevanceTimers.get(key);

        if (rt == null) {
            return;
        }

        relevanceTimers.remove(key);

        rt.timer.cancel();

        NotificationController.getInstance().cancelNotifications(sn, pti, 102);
    }

    /**
     * Each location needs relevantText, latitude and longitude; it becomes a 50-radius enter
     * geofence with id pass hash + "___" + index. A JSON error stops the remaining locations of
     * that pass but keeps those already added.
     */
    private void refreshGeofences() {
        geoFences.clear();

        StringBuilder geoKeys = new StringBuilder(256);

        for (Pass val : locationResults) {
            try {
                JSONArray locations = new JSONArray(val.getLocations());

                for (int i = 0; i < locations.length(); i++) {
                    JSONObject loc = locations.getJSONObject(i);
                    if (loc.has("relevantText") && loc.has("latitude") && loc.has("longitude")) {
                        PassGeofence geoFence = new PassGeofence(val.getPassHash() + "___" + i, loc.getDouble("latitude"), loc.getDouble("longitude"), 50f, Geofence.GEOFENCE_TRANSITION_ENTER, loc.getString("relevantText"), val.getSerialNumber(), val.getPassTypeId());
                        geoFences.add(geoFence);

                        geoKeys.append(geoFence.getPrefixedHash());
                    }
                }
            } catch (Exception ex) {
                PassUtils.logError(ex);
            }
        }

        String token = geoKeys.toString();

        // Unchanged fingerprint: geofences and the client are left as they are.
        boolean storeRet = storeIfChanged("GeoTags", token);

        if (storeRet == true) {
            return;
        }

        geofences.clear();

        for (PassGeofence geo : geoFences) {
            geofences.add(geo.toGoogleGeofence());
        }

        // connect() does nothing on a client that is connected or connecting, so it is
        // disconnected first so that onConnected runs again and registers the new list.
        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            googleApiClient.disconnect();
        }

        googleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no event reaches a service whose Realm is closed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (realm != null) {
            realm.close();
        }

        // A new instance starts its own timers in onStartCommand. The scan in progress is still
        // stopped by its posted callback.
        timer.cancel();
        if (iBeaconTimer != null) {
            iBeaconTimer.cancel();
        }
        // Cancelling each timer stops its thread; entries stay in the map, but this instance
        // schedules nothing more.
        Enumeration<RelevanceTimer> timers = relevanceTimers.elements();
        while (timers.hasMoreElements()) {
            timers.nextElement().timer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on every start request. The fingerprints make repeated starts cheap for geofences and
     * dates, and refreshBeacons keeps an existing scan timer; START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The client is built on the first start command, before refreshGeofences uses it below;
        // later start commands reuse it.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
        }

        refreshGeofences();
        scheduleRelevantDates();

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            refreshBeacons();
        }

        return WalletService.START_STICKY;
    }

    @Subscribe
    public void onEvent(Event ev) {
        switch (ev.eventName) {
            // Accepted but has no effect here.
            case "RESET_PING_TIMER":
                break;

            // Stops any scan in progress and clears connectedBeacon, so the next window that finds
            // a key shows a notification again, even for the same beacon.
            case "BEACON_SHOW":
                try {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        btAdapter.stopLeScan(scanCallback);
                    }
                } catch (Exception ex) {
                    PassUtils.logError(ex);
                }

                connectedBeacon = null;
                break;



            case "LOCATIONS_ACCESS_ALLOWED":
                // Connecting triggers onConnected, which registers the geofences now that
                // permission is granted; a client still connected from a start without permission
                // ignores connect(), so it is reconnected as in refreshGeofences.
                googleApiClient.disconnect();
                googleApiClient.connect();
                break;
        }
    }

    /**
     * Runs after each connect from refreshGeofences or LOCATIONS_ACCESS_ALLOWED. Removal and
     * addition both use the same PendingIntent, so removal clears every earlier registration; the
     * add is nested in the removal callback so that removal cannot follow it.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // With an empty list nothing is added; the earlier registrations are removed.
        if (geofences.size() == 0) {
            // On success onGeofenceStatus disconnects the client.
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencePendingIntent()).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    onGeofenceStatus((Status) result);
                }
            });
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofences);
        // INITIAL_TRIGGER_ENTER fires an enter transition at once for a geofence the device is
        // already inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        final GeofencingRequest geofencingRequest = builder.build();

        try {
            // Without permission nothing is removed or added, and the client stays connected until
            // LOCATIONS_ACCESS_ALLOWED reconnects it.
            if (hasLocationPermission()) {
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencePendingIntent()).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        onRemoveStatus((Status) result);
                    }

                    // The removal status is not checked; the add is attempted either way.
                    public void onRemoveStatus(Status status) {
                        try {
                            LocationServices.GeofencingApi.addGeofences(
                                    googleApiClient,
                                    geofencingRequest,
                                    geofencePendingIntent()
                            ).setResultCallback(new ResultCallback() {
                                @Override
                                public void onResult(Result result) {
                                    onAddStatus((Status) result);
                                }

                                public void onAddStatus(Status status) {
                                    // Only a successful add disconnects the client; after a failed
                                    // add it stays connected.
                                    if (status.isSuccess()) {
                                        onGeofenceStatus(status);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            PassUtils.logError(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            try {
                PassUtils.logError(ex);
            } catch (Exception ex2) {}
        }
    }

    /**
     * The fixed request code 0 and FLAG_UPDATE_CURRENT return the same PendingIntent on every
     * call, so removal targets what was added earlier. From API 31 it must be FLAG_MUTABLE, so that
     * the transition details can be filled into it.
     */
    private PendingIntent geofencePendingIntent() {
        // Transitions are delivered to ReceiveTransitionsIntentService.
        Intent intent = new Intent(this, ReceiveTransitionsIntentService.class);
        return PendingIntent.getService(
                this,
                0,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Only fine location is checked; the same check gates beacon scanning in refreshBeacons.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * No action; the next geofence refresh or permission event connects the client again.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The client is used only to register geofences, so it is released after a successful remove
     * or add; a failed status leaves it connected.
     */
    public void onGeofenceStatus(Status status) {
        if (status.isSuccess()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Returned by onBind; it exposes no methods.
     */
    class LocalBinder extends Binder {

    }

    /**
     * Returns true when the token equals the stored value (missing counts as ""), meaning nothing
     * changed and nothing was written; otherwise saves the token with apply and returns false.
     * onCreate removes both keys, so the first call in each service instance always rebuilds,
     * unless the new token is itself empty.
     */
    private boolean storeIfChanged(String key, String token) {
        Context context = AppWallet.appContext;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String storedToken = sp.getString(key, "");

        if (token.equals(storedToken)) {
            return true;
        }

        sp.edit().putString(key, token).apply();

        return false;
    }

    /**
     * Per-pass schedule state: the Timer owning the repeating task, the window bounds (endDate is
     * checked on each tick) and the relevant date formatted into the notification text.
     */
    class RelevanceTimer {
        public Timer timer;
        public Date startDate;
        public Date endDate;
        public Date relevantDate;
    }

    /**
     * Collects RSSI readings per beacon key during one scan window and picks the key with the
     * highest most-frequent reading. Known keys act as a filter only while at least one is set.
     */
    class BeaconTracker {
        /**
         * Set by strongestKey to the winner's most common RSSI, or -200 when nothing was seen.
         */
        public int strongestCount;

        private HashMap<String, ArrayList<Integer>> sightingsByKey;
        private String currentKey;
        private ArrayList<Integer> currentSightings;
        private HashMap<String, String> knownKeys;

        public BeaconTracker() {
            clearSightings();
            clearKnownKeys();
        }

        public void clearSightings() {
            sightingsByKey = new HashMap<>();
        }

        public void clearKnownKeys() {
            knownKeys = new HashMap<>();
        }

        public void addKnownBeacon(String uuid, int minor, int major) {
            this.currentKey = buildKey(uuid, minor, major);

            knownKeys.put(this.currentKey, "");
        }

        /**
         * A key is lowercase uuid, ":" minor, ":" major; minor 5 and major 1 give a key ending
         * ":5:1". Known beacons are keyed the same way, so lookups agree.
         */
        public void addSighting(String uuid, int minor, int major, int rssi) {
            String key = buildKey(uuid, minor, major);

            this.currentKey = key;

            // With no known keys every iBeacon seen is recorded; otherwise beacons of other passes
            // are ignored.
            if (!knownKeys.isEmpty() && !knownKeys.containsKey(key)) {
                return;
            }

            if (sightingsByKey.containsKey(key)) {
                this.currentSightings = sightingsByKey.get(key);
            } else {
                this.currentSightings = new ArrayList<>();
            }

            this.currentSightings.add(rssi);

            sightingsByKey.put(key, this.currentSightings);
        }

        /**
         * Compares the most frequent RSSI per key. For A [-60, -60, -70] the value is -60, for B
         * [-55, -80, -80] it is -80, so A wins. Ties keep the key seen first in HashMap order,
         * which is unspecified. Returns "" when there are no sightings.
         */
        public String strongestKey() {
            String strongestKey = "";
            int strongestCount = -200;

            for (Map.Entry<String, ArrayList<Integer>> entry : sightingsByKey.entrySet()) {
                String key = entry.getKey();
                ArrayList<Integer> values = entry.getValue();

                int avgStr = mostCommonValue(values);

                // set as strongest key for first time
                if (strongestKey.equals("")) {
                    strongestCount = avgStr;
                    strongestKey = key;
                }

                if (avgStr > strongestCount) {
                    strongestCount = avgStr;
                    strongestKey = key;
                }
            }

            this.strongestCount = strongestCount;

            return strongestKey;
        }

        /**
         * Counts each reading; the value with the highest count wins, and equal counts keep the
         * first in HashMap iteration order. -300 is returned only for an empty list, which
         * addSighting never stores.
         */
        private int mostCommonValue(ArrayList<Integer> vals) {
            HashMap<Integer, Integer> tracker = new HashMap<>();

            for (Integer val : vals) {
                if (tracker.containsKey(val)) {
                    tracker.put(val, tracker.get(val) + 1);
                } else {
                    tracker.put(val, 1);
                }
            }

            Integer highestKey = null;
            Integer highestCount = null;

            for (Map.Entry<Integer, Integer> entry : tracker.entrySet()) {
                Integer key = entry.getKey();
                Integer value = entry.getValue();

                if (highestKey == null && highestCount == null) {
                    highestCount = value;
                    highestKey = key;
                }

                if (value > highestCount) {
                    highestCount = value;
                    highestKey = key;
                }
            }

            if (highestKey == null) {
                return -300;
            } else {
                return highestKey;
            }
        }

        /**
         * The UUID is lowercased so that pass JSON and the parsed advertisement agree whatever
         * their letter case.
         */
        private String buildKey(String uuid, int minor, int major) {
            return uuid.toLowerCase() + ":" + minor + ":" + major;
        }
    }
}
