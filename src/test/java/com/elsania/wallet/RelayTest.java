/*
 * Runs the app under Robolectric against a local relay server and a local PassKit web service, and
 * checks how passes stay current through push. The tests cover the device registration with the
 * relay (a 401, then a retry with a token), re-registering on pull-to-refresh, falling back to
 * each pass's web service when no PING push arrives, pass-type pushes, uploading queued events,
 * ping retries, refreshing offline and moving registrations to a new push token. JUnit makes a new
 * instance for each test, so each test gets its own PassKit server, and @After stops it and any
 * relay the test started. The app does its work on other threads, so the tests poll with
 * AppLauncher.waitFor instead of asserting at once.
 */
package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.elsania.wallet.Services.PushService;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.drive.PingTimer;
import io.realm.Realm;
import pass.Pass;
import pass.PassEvent;
import pass.PassParser;
import standin.server.PassKitServer;
import standin.server.RelayServer;
import util.PassUtils;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * Stays null in tests that never start a relay, such as the offline and no-PING tests, which
     * is why stopServers checks it.
     */
    private RelayServer relay;
    /**
     * Started when the instance is built, so every test has a running PassKit server, even a test
     * that never uses it.
     */
    private final PassKitServer passKit = new PassKitServer().start();

    @After
    public void stopServers() {
        if (relay != null) relay.stop();
        passKit.stop();
    }

    /**
     * Reads the app's default SharedPreferences. A key that was never written gives null, as
     * "fcmToken" does before Firebase has started.
     */
    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext).getString(key, null);
    }

    /** A pass of the PassKit stand-in, put into it and saved in the wallet. */
    private JSONObject savePass(String serial, boolean register) throws Exception {
        // Points the pass at the local PassKit server and gives it an authentication token built
        // from its serial, for example "auth-R1" for serial R1.
        JSONObject json = PassFiles.passJson("coupon", "pass.test.relay", serial)
                .put("webServiceURL", passKit.url()).put("authenticationToken", "auth-" + serial);
        File dir = AppWallet.appContext.getCacheDir();
        passKit.putPass(PassFiles.write(dir, serial + ".pkpass", PassFiles.entries(json)));
        // The app deletes the file it imports, so it gets a file of its own.
        new PassParser().parseAndSave(PassFiles.write(dir, serial + ".pkpass", PassFiles.entries(json)).getPath(), false, register);
        // The same JSON object is returned so a test can change it into a newer version of the
        // pass. The pass is already saved from the bytes written above, so such a change only
        // takes effect once a new file is written and handed to the server.
        return json;
    }

    private static void pullToRefresh(MainActivity main) throws Exception {
        AppLauncher.pullToRefresh(main.swipeRefresh);
    }

    @Test
    public void authPushStoresTheTokenAndTheHeldRequestGoesThrough() {
        relay = AppLauncher.startRelay();
        AppLauncher.startFirebase();
        String pushToken = pref("fcmToken");
        // Two changedevice requests are expected: the first is refused with 401, and the second is
        // the held request sent again with the token the relay handed out.
        AppLauncher.waitFor(() -> relay.requests("changedevice").size() == 2);
        assertEquals(401, relay.requests("changedevice").get(0).status);
        // The relay derives the auth token from the push token, and the app must have stored
        // exactly that value under "authToken".
        assertEquals(relay.authToken(pushToken), pref("authToken"));
        assertEquals(pref("authToken"), relay.requests("changedevice").get(1).device.optString("authToken"));
    }

    @Test
    public void pullToRefreshWithPingAnsweredReRegistersThePasses() throws Exception {
        relay = AppLauncher.startRelay();
        AppLauncher.startFirebase();
        // Saved without registering, so any registration the relay holds afterwards can only come
        // from the pull-to-refresh.
        savePass("R1", false);
        MainActivity main = AppLauncher.startMain();
        pullToRefresh(main);
        String pushToken = pref("fcmToken");
        // The strRefreshedPasses toast with a count of 1 marks the end of a refresh of the one
        // saved pass.
        AppLauncher.waitFor(() -> main.getString(R.string.strRefreshedPasses, 1).equals(ShadowToast.getTextOfLatestToast()));
        // The relay keeps registrations as "passTypeId/serial" entries under each push token.
        assertTrue(relay.registrations(pushToken).contains("pass.test.relay/R1"));
        // The PING was answered, so the warning about not receiving push must stay hidden.
        assertFalse(main.getMenu().findItem(R.id.warningReceivePush).isVisible());
        assertTrue(passKit.registrations("pass.test.relay", "R1").contains(pushToken));
    }

    @Test
    public void withoutPingPushANewerPassFromItsWebServiceIsSavedAndItsChangeNotified() throws Exception {
        // No relay and no push token yet: no PING push comes, so each pass asks its web service.
        JSONObject json = savePass("U1", false);
        // The changeMessage gives the updated field a text to announce, which is why exactly one
        // notification is expected below.
        json.getJSONObject("coupon").put("headerFields", new JSONArray().put(new JSONObject()
                .put("key", "gate").put("label", "Gate").put("value", "B7").put("changeMessage", "Gate changed to %@")));
        // The server now serves the version with gate B7, while the wallet still holds the one
        // without it.
        passKit.putPass(PassFiles.write(AppWallet.appContext.getCacheDir(), "new.pkpass", PassFiles.entries(json)));
        MainActivity main = AppLauncher.startMain();
        pullToRefresh(main);
        // A non-null update date is the sign that the saved pass was replaced from its web
        // service.
        AppLauncher.waitFor(() -> Pass.findBySerialAndPassType("pass.test.relay", "U1").getUpdateDate() != null);
        PassParser saved = new PassParser();
        saved.loadSavedPass("pass.test.relay", "U1");
        assertEquals("B7", saved.passJson.getJSONObject("coupon").getJSONArray("headerFields").getJSONObject(0).getString("value"));
        NotificationManager nm = (NotificationManager) AppWallet.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        AppLauncher.waitFor(() -> nm.getActiveNotifications().length == 1);
        // No push came: the warning shows, and opens its dialog.
        MenuItem warning = main.getMenu().findItem(R.id.warningReceivePush);
        assertTrue(warning.isVisible());
        main.onOptionsItemSelected(warning);
        AppLauncher.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("NO_RECEIVE_PUSH") != null);
        // Unchanged since it was saved: the web service answers 304 and the pass stays as it is.
        Date updated = Pass.findBySerialAndPassType("pass.test.relay", "U1").getUpdateDate();
        pullToRefresh(main);
        // The server logs each request as "METHOD path status", so this line waits for the
        // not-modified answer for U1.
        AppLauncher.waitFor(() -> passKit.requests().contains("GET /v1/passes/pass.test.relay/U1 304"));
        AppLauncher.waitFor(() -> main.getString(R.string.strRefreshedPasses, 1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(updated, Pass.findBySerialAndPassType("pass.test.relay", "U1").getUpdateDate());
    }

    @Test
    public void passTypePushUpdatesThePassesOfThatType() throws Exception {
        relay = AppLauncher.startRelay();
        AppLauncher.startFirebase();
        // Waits for both changedevice requests, the refused one and the retry, before the pass is
        // saved with register set to true.
        AppLauncher.waitFor(() -> relay.requests("changedevice").size() == 2);
        JSONObject json = savePass("T1", true);
        // The pass must be registered at the PassKit server before it changes, or the push below
        // would have nothing to update.
        AppLauncher.waitFor(() -> !passKit.registrations("pass.test.relay", "T1").isEmpty());
        json.getJSONObject("coupon").put("primaryFields", PassFiles.fields("name", "Name", "Renamed"));
        passKit.putPass(PassFiles.write(AppWallet.appContext.getCacheDir(), "new.pkpass", PassFiles.entries(json)));
        // The relay pushes for the whole pass type, and the app must fetch the newer T1 that now
        // has the primary field "Renamed".
        relay.notifyPassType("pass.test.relay");
        AppLauncher.waitFor(() -> Pass.findBySerialAndPassType("pass.test.relay", "T1").getUpdateDate() != null);
        PassParser saved = new PassParser();
        saved.loadSavedPass("pass.test.relay", "T1");
        assertEquals("Renamed", saved.passJson.getJSONObject("coupon").getJSONArray("primaryFields").getJSONObject(0).getString("value"));
    }

    @Test
    public void queuedEventsAreUploadedAfterAMatchedPingAndCleared() throws Exception {
        relay = AppLauncher.startRelay();
        AppLauncher.startFirebase();
        // The first upload of events happens as the app starts.
        AppLauncher.waitFor(() -> relay.requests("logevents").size() == 1);
        // Firebase hands the same token over again: the app pings the relay instead.
        AppLauncher.runService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, pref("fcmToken")).setClass(AppWallet.appContext, PushService.class));
        // The ping prompted by the repeated token is matched by the relay and leads to a second
        // upload.
        AppLauncher.waitFor(() -> relay.requests("logevents").size() == 2);
        List<Long> ids = new ArrayList<>();
        for (JSONObject event : relay.events()) ids.add(event.getLong("eventId"));
        // Checks that the relay holds exactly the events 14 and 41, in that order.
        assertEquals(Arrays.asList(14L, 41L), ids);
        // After the upload the local queue of PassEvent objects in Realm must be empty.
        assertEquals(0, Realm.getDefaultInstance().where(PassEvent.class).count());
    }

    @Test
    public void anUnansweredPingIsSentAgainOnceOnly() throws Exception {
        // The relay's PING pushes never reach the app; its other pushes do.
        relay = new RelayServer(AppWallet.appContext, m -> {
            if (!m.getStringExtra("payload").contains("PING")) AppLauncher.runService(m);
        }).start();
        // startRelay is not used here, so the relay URL is written by hand. commit() writes
        // synchronously, so the URL is in place before Firebase starts.
        PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext).edit().putString("relay_url", relay.url()).commit();
        AppLauncher.startFirebase();
        AppLauncher.waitFor(() -> relay.requests("changedevice").size() == 2);
        // PingTimer keeps its instance in a static field, which outlives a single test, so it is
        // cleared through reflection.
        java.lang.reflect.Field timer = PingTimer.class.getDeclaredField("instance");
        timer.setAccessible(true);
        timer.set(null, null);   // a timer left running by an earlier test's app
        // Sends the first ping, which never gets an answering push.
        PassUtils.pingServer();
        // Five minutes, each ping answered at once: one retry after the first minute, then no more.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(100);
        }
        // Two pings are expected: the first one and a single retry.
        assertEquals(2, relay.requests("ping").size());
    }

    @Test
    public void offlineRefreshShowsNoInternetAndFreesMenuAndDrawer() throws Exception {
        MainActivity main = AppLauncher.startMain();
        ConnectivityManager cm = (ConnectivityManager) AppWallet.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        pullToRefresh(main);
        AppLauncher.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("NO_INTERNET") != null);
        // The refresh must undo everything it locked while it ran: the spinner, the add-pass menu
        // item and the left drawer.
        assertFalse(main.swipeRefresh.isRefreshing());
        assertTrue(main.getMenu().findItem(R.id.actionAddPass).isEnabled());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void newPushTokenMovesTheRegistrations() throws Exception {
        relay = AppLauncher.startRelay();
        AppLauncher.startFirebase();
        // Kept so the test can check later that the registrations left this token.
        String oldToken = pref("fcmToken");
        AppLauncher.waitFor(() -> relay.requests("changedevice").size() == 2);
        savePass("N1", true);
        // the relay's answer is stored on another thread: wait until the app has it, not only the relay
        AppLauncher.waitFor(() -> relay.registrations(oldToken).contains("pass.test.relay/N1")
                && Pass.findBySerialAndPassType("pass.test.relay", "N1").getSequence() == 1);
        // Hands the push service a token that differs from the stored one, which should move every
        // registration to it.
        AppLauncher.runService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "new-token").setClass(AppWallet.appContext, PushService.class));
        AppLauncher.waitFor(() -> relay.registrations("new-token").contains("pass.test.relay/N1"));
        // The old token must have no registrations left at the relay.
        assertTrue(relay.registrations(oldToken).isEmpty());
        // The PassKit server must also have been told about the new token for N1.
        AppLauncher.waitFor(() -> passKit.registrations("pass.test.relay", "N1").contains("new-token"));
    }
}
