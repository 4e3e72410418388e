package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsania.wallet.Views.PassDrawer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.drive.DrawerCache;
import backside.BackSideDialog;
import io.realm.Realm;
import pass.Pass;
import pass.PassParser;
import util.PassUtils;

/**
 * The back of a pass, opened as the user does: the pass is imported through ShareActivity (VIEW of
 * a file, Save), MainActivity opens it, and the action bar's actionOpenBackSide shows the back.
 * A local server plays the relay server and the pass's PassKit web service.
 */
@RunWith(RobolectricTestRunner.class)
public class BackSideTest {
    static final String TYPE = "pass.test.back";
    HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile byte[] served;
    MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = exchange.getRequestURI().getPath().startsWith("/v1/passes/") ? served
                    : "{\"RCODE\":200}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        PassUtils.getPrefs().edit().putString("relay_url", base() + "/").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    JSONObject passJson(String serial) throws Exception {
        return PassFiles.passJson("coupon", TYPE, serial).put("webServiceURL", base())
                .put("authenticationToken", "token-" + serial);
    }

    static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Pass row(String serial) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Pass pass = realm.where(Pass.class).equalTo("serialNumber", serial).equalTo("passTypeIdentifier", TYPE).findFirst();
            return pass == null ? null : realm.copyFromRealm(pass);
        } finally {
            realm.close();
        }
    }

    /** Imports the pass file, then opens its back side from the action bar. */
    BackSideDialog open(File file) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.apple.pkpass")
                .setClass(AppWallet.appContext, ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        share.findViewById(R.id.saveButton).performClick();
        main = (MainActivity) AppLauncher.follow(share, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(main).clickMenuItem(R.id.actionOpenBackSide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BackSideDialog dialog = (BackSideDialog) main.getSupportFragmentManager().findFragmentByTag("BACK_SIDE_DIALOG");
        assertNotNull(dialog);
        return dialog;
    }

    BackSideDialog open(JSONObject passJson) throws Exception {
        return open(PassFiles.write(AppWallet.appContext.getCacheDir(), "p.pkpass", PassFiles.entries(passJson)));
    }

    /** Presses a button of the question on screen. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String backField(View root, int index) {
        LinearLayout row = (LinearLayout) ((LinearLayout) root.findViewById(R.id.backFieldsContainer)).getChildAt(2 * index);
        return ((TextView) row.getChildAt(0)).getText() + ": " + ((TextView) row.getChildAt(1)).getText();
    }

    @Test
    public void backShowsBackFieldsAndLastUpdateAfterPullToRefresh() throws Exception {
        View root = open(passJson("S1")).getView();
        assertEquals("Terms: See https://example.com/terms", backField(root, 0));
        TextView lastUpdate = root.findViewById(R.id.lastUpdateLabel);
        assertEquals("", lastUpdate.getText().toString());

        served = Files.readAllBytes(PassFiles.write(AppWallet.appContext.getCacheDir(), "new.pkpass",
                PassFiles.entries(passJson("S1").put("coupon", new JSONObject()
                        .put("backFields", PassFiles.fields("terms", "Terms", "New terms"))))).toPath());
        SwipeRefreshLayout refresh = root.findViewById(R.id.refreshLayout);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        until(() -> !refresh.isRefreshing());

        assertTrue(requests.contains("GET /v1/passes/" + TYPE + "/S1"));
        assertEquals("Terms: New terms", backField(root, 0));
        assertEquals(PassUtils.formatLocalDateTime(row("S1").getUpdateDateAlias()), lastUpdate.getText().toString());
        assertFalse(lastUpdate.getText().toString().isEmpty());
    }

    @Test
    public void deleteRemovesPassFromDatabaseFilesAndStack() throws Exception {
        BackSideDialog dialog = open(passJson("S2"));
        String key = DrawerCache.passKey("S2", TYPE);
        PassDrawer drawer = DrawerCache.getInstance().getDrawer(key);
        assertNotNull(drawer);
        File stored = new File(PassParser.buildCachePath("S2", TYPE));
        assertTrue(stored.exists());

        dialog.getView().findViewById(R.id.deletePassButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        until(() -> DrawerCache.getInstance().getDrawer(key) == null);

        assertNull(row("S2"));
        assertFalse(stored.exists());
        assertNull(drawer.getParent());
    }

    @Test
    public void shareSendsContentUriOfThePass() throws Exception {
        BackSideDialog dialog = open(passJson("S3"));
        dialog.getView().findViewById(R.id.sharePassButton).performClick();

        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.elsania.wallet.provider", uri.getAuthority());
        assertEquals("/cache/share/S3.pkpass", uri.getPath());
        assertTrue(Arrays.equals(Files.readAllBytes(new File(PassParser.buildCachePath("S3", TYPE)).toPath()),
                Files.readAllBytes(new File(main.getCacheDir(), "share/S3.pkpass").toPath())));
    }

    @Test
    public void geofenceSwitchOffIsStoredOnThePass() throws Exception {
        BackSideDialog dialog = open(passJson("S4").put("locations",
                new JSONArray().put(new JSONObject().put("latitude", 48.2).put("longitude", 16.37))));
        SwitchCompat geofence = dialog.getView().findViewById(R.id.geoFenceSwitch);
        assertEquals(View.VISIBLE, ((View) geofence.getParent()).getVisibility());
        assertTrue(geofence.isChecked());

        geofence.performClick();
        dialog.getView().findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.FALSE, row("S4").isVoidedAlias());
    }
}
