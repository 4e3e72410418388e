/*
 * Robolectric tests of the app's notifications: a field change posted through
 * NotificationController, relevant-date notices from the scheduled job and from the WalletService
 * watchdog, geofence and BLE beacon texts, and the menu warning shown when notifications are off.
 * Each test imports passes with save, which zips a pass.json built by PassFiles and feeds it to
 * PassParser, then triggers one source. It then reads the result from the shadow
 * NotificationManager by tag (the pass key plus a suffix) and id 1, and reads texts from the
 * notification's custom view. Work on other threads is waited for with await. freshProcess must
 * run first so static state from an earlier test cannot satisfy or break a later one.
 */
package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import androidx.appcompat.app.AlertDialog;

import com.elsania.wallet.GeoFencing.ReceiveTransitionsIntentService;
import com.elsania.wallet.Services.WalletService;
import com.elsania.wallet.Services.WalletServiceJob;
import com.elsania.wallet.Views.PassStack.PassStack;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.List;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.drive.DrawerCache;
import app.drive.NotificationController;
import io.realm.Realm;
import pass.DeviceRecord;
import pass.PassEvent;
import pass.PassParser;
import standin.server.RelayServer;
import state.AppState;
import warnings.NoShowPushDialog;
import util.PassUtils;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Pass type shared by every pass imported here; notification tags and
     * PendingNotification.passTypeId are both built from it, so a pass saved under another type
     * would not match the tags looked up below.
     */
    static final String TYPE = "pass.com.example.notify";

    /**
     * Each test is a new process for the app, but Robolectric keeps the statics of one JVM: the
     * controller made for an earlier test's application (its manager and dismiss receivers), the
     * flags of an activity left resumed, and the shown-notification keys and the connected beacon.
     */
    @Before
    public void freshProcess() throws Exception {
        // Clearing the static singleton through reflection makes the next getInstance build a
        // controller for this test's application context.
        Field instance = NotificationController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // ~0 has every bit set, so every flag is cleared at once.
        PassUtils.clearFlags(~0);
        AppState.dateNotificationKeys.clear();
        AppState.shownNotifications.clear();
        WalletService.connectedBeacon = null;
    }

    /** Saves a pass through PassParser's import (a copy of the file: the import deletes it). */
    static PassParser save(JSONObject passJson) throws Exception {
        // Imports go through the cache directory; the file is named after the serial, so two saves
        // in one test write different files.
        File dir = new File(AppWallet.appContext.getCacheDir(), "in");
        File file = PassFiles.write(dir, passJson.getString("serialNumber") + ".pkpass", PassFiles.entries(passJson));
        PassParser parser = new PassParser();
        // The two false arguments are passed as the other test class passes them; the pass is
        // stored before this returns.
        parser.parseAndSave(file.getPath(), false, false);
        // Runs work the import posted to the main looper, so the pass's drawer and records exist
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return parser;
    }

    /** Queues a field change of the pass and posts it, as PassSyncer does. */
    static void notify(PassParser pass, String serial, String group, String value) {
        // Fields are filled as a sync would fill them; the label is simply the group name, and the
        // 1 values for changeType and source are the ones every call here uses.
        NotificationController.PendingNotification change = new NotificationController.PendingNotification();
        change.serialNumber = serial;
        change.passTypeId = TYPE;
        change.fieldGroup = group;
        change.label = group;
        change.value = value;
        change.changeType = 1;
        change.source = 1;
        change.pass = pass;
        // add only queues the change; nothing is shown until postPending runs right after it.
        NotificationController.getInstance().add(change);
        NotificationController.getInstance().postPending();
    }

    static ShadowNotificationManager notifications() {
        // The shadow records what the app posts: size() counts live notifications and
        // getNotification(tag, id) finds one, or null.
        return shadowOf((NotificationManager) AppWallet.appContext.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /** The text of a view of the notification's collapsed custom view. */
    static String text(Notification n, int id) {
        // contentView is a RemoteViews, so it is inflated into a real view under a throwaway
        // FrameLayout before findViewById can reach its TextViews.
        View v = n.contentView.apply(AppWallet.appContext, new FrameLayout(AppWallet.appContext));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Lets the main looper and the app's threads run until the condition holds (at most ~20 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms of real time for background threads and advances the looper
        // clock by 100 ms, so 200 rounds give about 10 s of real time and 20 s of looper time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Asserted once more after the loop, so a condition still false when the rounds run out
        // fails the test.
        assertTrue(condition.getAsBoolean());
    }

    static List<Long> eventIds() {
        // Reads all PassEvent rows and closes the Realm before returning; callers count one id
        // with Collections.frequency, so duplicates show up as a count above 1.
        Realm realm = Realm.getDefaultInstance();
        List<Long> ids = new ArrayList<>();
        for (PassEvent e : realm.where(PassEvent.class).findAll()) {
            ids.add(e.getEventId());
        }
        realm.close();
        return ids;
    }

    @Test
    public void fieldChangeShowsOneNotificationWhoseTapOpensThePass() throws Exception {
        MainActivity main = AppLauncher.startMain();
        PassParser pass = save(PassFiles.passJson("coupon", TYPE, "S1"));
        save(PassFiles.passJson("generic", TYPE, "S2"));

        notify(pass, "S1", "secondaryFields", "Platinum");
        // Only S1 changed, so S2's saved pass must not get a notification too.
        assertEquals(1, notifications().size());
        // The tag is S1's pass key with the "_3" suffix this kind of notification uses, and the id
        // is 1.
        Notification shown = notifications().getNotification(DrawerCache.passKey("S1", TYPE) + "_3", 1);
        // The title comes from organizationName, which PassFiles sets to "Org " plus the serial.
        assertEquals("Org S1", text(shown, R.id.notificationTitle));
        Realm realm = Realm.getDefaultInstance();
        // The change leaves exactly one DeviceRecord for S1.
        assertEquals(1, realm.where(DeviceRecord.class).equalTo("serialNumber", "S1").count());
        realm.close();

        // Dismissing it records event 7 for the pass (through the app's own dismiss receiver),
        // not for the pass of a notification posted after it.
        notify(pass, "S2", "secondaryFields", "Silver");
        // The delete intent is fired only after S2's notification is posted, so the receiver has
        // to take the pass from the intent itself.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event 7: a second record for the same dismissal would make the count 2.
        assertEquals(1, Collections.frequency(eventIds(), 7L));
        try (Realm events = Realm.getDefaultInstance()) {
            assertEquals("S1", events.where(PassEvent.class).findAll().stream().filter(e -> e.getEventId() == 7L).findFirst().get().getSerialNo());
        }

        // The tap: the content intent starts MainActivity (single top), which gets it in onNewIntent.
        shown.contentIntent.send();
        // Robolectric records the activity started by the PendingIntent instead of delivering it,
        // so the test fetches it and hands it to the running activity itself.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        main.onNewIntent(tap);
        // Advances the looper clock by 3 s so delayed work posted by onNewIntent has run before
        // the stack is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        PassStack stack = main.findViewById(R.id.passStack);
        assertTrue(stack.isExpanded());
        // The selection is a pair with the pass type as first and the serial as second.
        assertEquals(TYPE, NotificationController.getInstance().getSelection().first);
        assertEquals("S1", NotificationController.getInstance().getSelection().second);
        assertEquals(1, notifications().size());   // S2's is left
        // The tap adds exactly one event 9.
        assertEquals(1, Collections.frequency(eventIds(), 9L));
    }

    @Test
    public void jobPostsRelevantDateNotificationOnlyForPassInItsWindowAndPingsWhileScreenOn() throws Exception {
        // Firebase hands the app its push token, so the relay authorizes its ping.
        RelayServer relay = AppLauncher.startRelay();
        // Must run before startMain so the app has its push token when the ping is sent.
        AppLauncher.startFirebase();
        // True once the relay has received at least one "ping" request.
        BooleanSupplier pinged = () -> !relay.requests("ping").isEmpty();
        AppLauncher.startMain();
        save(PassFiles.passJson("eventTicket", TYPE, "NOW").put("relevantDate", Instant.now().toString()));
        // 3 × 86400 s puts LATER three days ahead, far outside a two-hour window, so only NOW may
        // be notified.
        save(PassFiles.passJson("eventTicket", TYPE, "LATER").put("relevantDate", Instant.now().plusSeconds(3 * 86400).toString()));

        JobScheduler jobs = AppWallet.appContext.getSystemService(JobScheduler.class);
        // Starting the app has already scheduled a job with id 4096, and the job's service is
        // WalletServiceJob.
        assertEquals(WalletServiceJob.class.getName(), jobs.getPendingJob(4096).getService().getClassName());
        PowerManager power = AppWallet.appContext.getSystemService(PowerManager.class);
        // Two runs, screen off and then on; the second run also checks that a run does not show
        // the same pass twice.
        for (boolean screenOn : new boolean[] {false, true}) {
            shadowOf(power).setIsInteractive(screenOn);
            // A new service instance each round, so no state from the first run carries over
            // inside the service.
            WalletServiceJob service = Robolectric.buildService(WalletServiceJob.class).create().get();
            service.onStartJob(null);
            // With the screen off only job completion is awaited; with it on, the ping must also
            // arrive.
            await(() -> shadowOf(service).getIsJobFinished() && (!screenOn || pinged.getAsBoolean()));
            // Extra looper time and real sleep let any late or duplicate post land before the
            // count is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            // Still one after the second run: NOW's notice is not duplicated, and LATER never gets
            // one.
            assertEquals(1, notifications().size());
            Notification shown = notifications().getNotification(DrawerCache.passKey("NOW", TYPE) + "_102", 1);
            assertEquals("Org NOW", text(shown, R.id.notificationTitle));
            // Pings happen only while the screen is on: false in the first round, true in the
            // second.
            assertEquals(screenOn, pinged.getAsBoolean());
        }
        relay.stop();
    }

    /** Play services sends the geofence's PendingIntent; Android starts the service it names. */
    static void enter(String fence) throws Exception {
        // Fires an enter transition for the fence id; Robolectric records the service that the
        // transition starts, and this reads it back and runs it.
        GeofencingApi.sendTransition(AppWallet.appContext, Geofence.GEOFENCE_TRANSITION_ENTER, fence);
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReceiveTransitionsIntentService.class.getName(), delivered.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, which is what makes the service handle
        // the delivered intent.
        Robolectric.buildService(ReceiveTransitionsIntentService.class, delivered).create().startCommand(0, 1);
    }

    @Test
    public void geofenceEnterPostsRelevantTextOnce() throws Exception {
        // Empties the fence registry so fences from earlier tests do not count.
        GeofencingApi.clearRegistry();
        JSONArray locations = new JSONArray().put(new JSONObject().put("latitude", 52.5).put("longitude", 13.4)
                .put("relevantText", "Welcome to the store"));
        save(PassFiles.passJson("storeCard", TYPE, "GEO").put("locations", locations));
        // Location access is not granted yet at this point, so the start registers no fence.
        ServiceController<WalletService> watchdog = Robolectric.buildService(WalletService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, GeofencingApi.getRegisteredGeofences().size());
        // Location access granted later: the user unlocks the device, and the fences are added.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The user-present broadcast is what makes the running service retry adding fences now
        // that the permission is held.
        AppWallet.appContext.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // One location in the pass gives one fence.
        assertEquals(1, GeofencingApi.getRegisteredGeofences().size());
        // Drains the services already recorded, so getNextStartedService in enter returns the
        // geofence service and not one of these.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services WalletService starts itself (PushService)
        }

        // The fence id must match the registered one built from the SHA-256 hex of type plus
        // serial, or the transition reaches no pass.
        String fence = PassUtils.sha256Hex(TYPE + "GEO") + "___0";
        enter(fence);
        await(() -> notifications().size() == 1);
        Notification shown = notifications().getNotification(DrawerCache.passKey("GEO", TYPE) + "_101", 1);
        // The location's relevantText is shown in the view with id notificationDate.
        assertEquals("Welcome to the store", text(shown, R.id.notificationDate));
        ((NotificationManager) AppWallet.appContext.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        // A second entry after the notification is cleared must show nothing, so the text is shown
        // once.
        enter(fence);
        // Gives a wrongly repeated post time to appear before asserting none did.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        watchdog.destroy();
        // A reboot drops the fences; the service started again registers them anew.
        GeofencingApi.clearRegistry();
        // With the registry emptied, only a fresh start of the service can bring the count back to
        // one.
        watchdog = Robolectric.buildService(WalletService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, GeofencingApi.getRegisteredGeofences().size());
        watchdog.destroy();
    }

    @Test
    public void watchdogShowsRelevantDateWhenItsWindowOpensAndAgainAfterARestart() throws Exception {
        // The window opens two hours before the relevant date: here, some seconds after the start.
        save(PassFiles.passJson("eventTicket", TYPE, "SOON").put("relevantDate", Instant.now().plusSeconds(7205).toString()));
        // Two rounds: the first start, then a restart after the state a process ends with is
        // dropped.
        for (int start = 0; start < 2; start++) {
            ServiceController<WalletService> watchdog = Robolectric.buildService(WalletService.class).create().startCommand(0, 1);
            // 7205 s is 7200 s plus 5, so the two-hour window opens about 5 s in, well within
            // await's limit.
            await(() -> notifications().getNotification(DrawerCache.passKey("SOON", TYPE) + "_102", 1) != null);
            watchdog.destroy();
            // the process ends: its notifications and shown keys go with it
            ((NotificationManager) AppWallet.appContext.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
            // Without clearing the shown keys, the second round would not show the notice again
            // and await would fail.
            AppState.dateNotificationKeys.clear();
        }
    }

    @Test
    public void notificationsOffShowsWarningWhoseDialogOpensTheirSettings() {
        // Set before the activity starts, so the activity finds notifications off when it builds
        // its menu.
        notifications().setNotificationsEnabled(false);
        MainActivity main = AppLauncher.startMain();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.warningShowPush).isVisible());
        shadowOf(main).clickMenuItem(R.id.warningShowPush);
        shadowOf(Looper.getMainLooper()).idle();
        // The warning dialog is looked up by its fragment tag once the click's work has run.
        NoShowPushDialog warning = (NoShowPushDialog) main.getSupportFragmentManager().findFragmentByTag("NO_SHOW_PUSH");
        ((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the system's notification settings screen for this app.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent names the app's own package.
        assertEquals("com.elsania.wallet", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void beaconSeenInScanPostsItsRelevantText() throws Exception {
        // Location permission and the BLE feature are both set first, so the watchdog can start an
        // LE scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(AppWallet.appContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        String uuid = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";
        // One beacon with major 1 and minor 2; the advertisement below must carry the same UUID,
        // major and minor to match it.
        JSONArray beacons = new JSONArray().put(new JSONObject().put("proximityUUID", uuid).put("major", 1).put("minor", 2)
                .put("relevantText", "Beacon by the door"));
        save(PassFiles.passJson("storeCard", TYPE, "BLE").put("beacons", beacons));
        ServiceController<WalletService> watchdog = Robolectric.buildService(WalletService.class).create().startCommand(0, 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scan has started when exactly one LE callback is registered with the shadow adapter.
        await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);

        // An iBeacon advertisement: flags, then Apple's manufacturer data (0x004C, 0x02 0x15,
        // UUID, major, minor, tx power).
        ByteBuffer ad = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        // ByteBuffer writes big-endian by default, so the UUID's two halves go out in their
        // textual byte order.
        UUID id = UUID.fromString(uuid);
        // 9 header bytes + 16 UUID + 2 major + 2 minor + 1 tx power fill the 30 allocated bytes
        // exactly.
        ad.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).putShort((short) 1).putShort((short) 2).put((byte) -59);
        // Delivers the record to the callback as a sighting with no device object and RSSI -60.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, -60, ad.array());
        // One full scan duration lets the scan window close and its sightings be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WalletConfig.SCAN_DURATION));

        // Beacon notices use the "_103" suffix on the pass key.
        Notification shown = notifications().getNotification(DrawerCache.passKey("BLE", TYPE) + "_103", 1);
        assertEquals("Beacon by the door", text(shown, R.id.notificationDate));

        // The beacon leaves range for a scan window, then comes back: it is shown again.
        Method scan = WalletService.class.getDeclaredMethod("startBeaconScan");
        scan.setAccessible(true);
        scan.invoke(watchdog.get());
        // A scan window with no sighting: the beacon counts as gone and its notification is
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WalletConfig.SCAN_DURATION));
        assertEquals(0, notifications().size());
        scan.invoke(watchdog.get());
        // Seen again in the next window, the beacon's notification comes back.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, -60, ad.array());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WalletConfig.SCAN_DURATION));
        assertEquals(1, notifications().size());
        watchdog.destroy();
    }
}
