package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.elsania.wallet.GeoFencing.ReceiveTransitionsIntentService;
import com.elsania.wallet.Services.WalletService;
import com.elsania.wallet.Services.WalletServiceJob;
import com.elsania.wallet.Views.PassStack.PassStack;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.drive.DrawerCache;
import app.drive.NotificationController;
import io.realm.Realm;
import pass.DeviceRecord;
import pass.PassParser;
import util.PassUtils;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    static final String TYPE = "pass.com.example.notify";

    /** Saves a pass through PassParser's import (a copy of the file: the import deletes it). */
    static PassParser save(JSONObject passJson) throws Exception {
        File dir = new File(AppWallet.appContext.getCacheDir(), "in");
        File file = PassFiles.write(dir, passJson.getString("serialNumber") + ".pkpass", PassFiles.entries(passJson));
        PassParser parser = new PassParser();
        parser.parseAndSave(file.getPath(), false, false);
        shadowOf(Looper.getMainLooper()).idle();
        return parser;
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppWallet.appContext.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /** The text of a view of the notification's collapsed custom view. */
    static String text(Notification n, int id) {
        View v = n.contentView.apply(AppWallet.appContext, new FrameLayout(AppWallet.appContext));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    @Test
    public void fieldChangeShowsOneNotificationWhoseTapOpensThePass() throws Exception {
        MainActivity main = AppLauncher.startMain();
        PassParser pass = save(PassFiles.passJson("coupon", TYPE, "S1"));
        save(PassFiles.passJson("generic", TYPE, "S2"));

        NotificationController.PendingNotification change = new NotificationController.PendingNotification();
        change.serialNumber = "S1";
        change.passTypeId = TYPE;
        change.fieldGroup = "secondaryFields";
        change.label = "Level";
        change.value = "Platinum";
        change.changeType = 1;
        change.source = 1;
        change.pass = pass;
        NotificationController.getInstance().add(change);
        NotificationController.getInstance().postPending();

        assertEquals(1, notifications().size());
        Notification shown = notifications().getNotification(DrawerCache.passKey("S1", TYPE) + "_3", 1);
        assertEquals("Org S1", text(shown, R.id.notificationTitle));
        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(DeviceRecord.class).equalTo("serialNumber", "S1").count());
        realm.close();

        // The tap: the content intent starts MainActivity (single top), which gets it in onNewIntent.
        shown.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        main.onNewIntent(tap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        PassStack stack = main.findViewById(R.id.passStack);
        assertTrue(stack.isExpanded());
        assertEquals(TYPE, NotificationController.getInstance().getSelection().first);
        assertEquals("S1", NotificationController.getInstance().getSelection().second);
        assertEquals(0, notifications().size());
    }

    @Test
    public void jobPostsRelevantDateNotificationOnlyForPassInItsWindow() throws Exception {
        AppLauncher.startMain();
        save(PassFiles.passJson("eventTicket", TYPE, "NOW").put("relevantDate", iso(System.currentTimeMillis())));
        save(PassFiles.passJson("eventTicket", TYPE, "LATER").put("relevantDate", iso(System.currentTimeMillis() + 3 * 86400000L)));

        JobScheduler scheduler = AppWallet.appContext.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(4096);
        assertEquals(WalletServiceJob.class.getName(), job.getService().getClassName());
        WalletServiceJob service = Robolectric.buildService(WalletServiceJob.class).create().get();
        service.onStartJob(null);
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications().size());
        Notification shown = notifications().getNotification(DrawerCache.passKey("NOW", TYPE) + "_102", 1);
        assertEquals("Org NOW", text(shown, R.id.notificationTitle));
    }

    @Test
    public void geofenceEnterPostsRelevantTextOnce() throws Exception {
        // The app is in the background (MainActivity of an earlier test in this JVM may have left
        // its foreground flag set).
        PassUtils.clearFlags(PassUtils.FLAG_FOREGROUND);
        GeofencingApi.clearRegistry();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONArray locations = new JSONArray().put(new JSONObject().put("latitude", 52.5).put("longitude", 13.4)
                .put("relevantText", "Welcome to the store"));
        save(PassFiles.passJson("storeCard", TYPE, "GEO").put("locations", locations));
        ServiceController<WalletService> watchdog = Robolectric.buildService(WalletService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services WalletService starts itself (PushService)
        }

        String fence = PassUtils.sha256Hex(TYPE + "GEO") + "___0";
        for (int round = 0; round < 2; round++) {
            GeofencingApi.sendTransition(AppWallet.appContext, Geofence.GEOFENCE_TRANSITION_ENTER, fence);
            Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(ReceiveTransitionsIntentService.class.getName(), delivered.getComponent().getClassName());
            Robolectric.buildService(ReceiveTransitionsIntentService.class, delivered).create().startCommand(0, 1);
            for (int i = 0; i < 100 && notifications().size() == 0 && round == 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            if (round == 0) {
                Notification shown = notifications().getNotification(DrawerCache.passKey("GEO", TYPE) + "_101", 1);
                assertEquals("Welcome to the store", text(shown, R.id.notificationDate));
                ((NotificationManager) AppWallet.appContext.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
            }
        }
        assertEquals(0, notifications().size());
        watchdog.destroy();
    }
}
