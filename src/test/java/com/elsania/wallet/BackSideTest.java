package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsania.wallet.Views.PassDrawer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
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

    /** Imports the pass file through ShareActivity; MainActivity then shows it expanded. */
    void save(File file) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.apple.pkpass")
                .setClass(AppWallet.appContext, ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        share.findViewById(R.id.saveButton).performClick();
        main = (MainActivity) AppLauncher.follow(share, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Imports the pass file, then opens its back side from the action bar. */
    BackSideDialog open(File file) throws Exception {
        save(file);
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

    /** The pass file with a detached CMS signature of {@code signed} (its manifest when null) added. */
    File signed(JSONObject passJson, byte[] signed) throws Exception {
        File file = PassFiles.write(AppWallet.appContext.getCacheDir(), "p.pkpass", PassFiles.entries(passJson));
        Map<String, byte[]> all = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                all.put(e.getName(), zip.readAllBytes());
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X500Name name = new X500Name("CN=Pass Type ID: " + TYPE);
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic()).build(signer);
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
        cms.addCertificate(cert);
        all.put("signature", cms.generate(new CMSProcessableByteArray(signed == null ? all.get("manifest.json") : signed), false).getEncoded());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : all.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        return file;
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
        assertNull(((LinearLayout) root.findViewById(R.id.backFieldsContainer)).getChildAt(0).getBackground());

        served = Files.readAllBytes(PassFiles.write(AppWallet.appContext.getCacheDir(), "new.pkpass",
                PassFiles.entries(passJson("S1").put("coupon", new JSONObject().put("backFields", new JSONArray().put(new JSONObject()
                        .put("key", "terms").put("label", "Terms").put("value", "New terms").put("changeMessage", "Now %@")))))).toPath());
        SwipeRefreshLayout refresh = root.findViewById(R.id.refreshLayout);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        until(() -> !refresh.isRefreshing());

        assertTrue(requests.contains("GET /v1/passes/" + TYPE + "/S1"));
        assertEquals("Terms: New terms", backField(root, 0));
        // the changed field is shaded
        LinearLayout changed = (LinearLayout) ((LinearLayout) root.findViewById(R.id.backFieldsContainer)).getChildAt(0);
        assertEquals(main.getColor(R.color.backFieldBG), ((ColorDrawable) changed.getBackground()).getColor());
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
        // the registered pass is also unregistered at the relay server, whose reply must not bring it back
        until(() -> requests.contains("POST /unregister"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertNull(row("S2"));
        assertFalse(stored.exists());
        assertNull(drawer.getParent());
    }

    @Test
    public void withADriveBackupASecondQuestionAlsoDeletesTheBackup() throws Exception {
        // The flag as DriveBackupManager.markBackedUp stores it after uploading the pass.
        PassUtils.getPrefs().edit().putBoolean(PassUtils.sha256Hex("BACKUP_S10" + TYPE), true).commit();
        BackSideDialog dialog = open(passJson("S10"));
        dialog.getView().findViewById(R.id.deletePassButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        until(() -> row("S10") == null);
        // the Drive deletion starts with the sign-in
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void tapOnABackFieldNotificationOpensTheBack() throws Exception {
        save(PassFiles.write(AppWallet.appContext.getCacheDir(), "p.pkpass", PassFiles.entries(passJson("S11"))));
        Intent tap = new Intent(AppWallet.appContext, MainActivity.class).putExtra("serialID", "S11")
                .putExtra("passTypeID", TYPE).putExtra("isBackSide", "2").putExtra("source", 2);
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        BackSideDialog dialog = (BackSideDialog) main.getSupportFragmentManager().findFragmentByTag("BACK_SIDE_DIALOG");
        assertEquals("Terms: See https://example.com/terms", backField(dialog.getView(), 0));
    }

    @Test
    public void associatedAppsOpenWhenInstalledElseLinkToTheStore() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(main_pm()).installPackage(installed);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.installed");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.installed";
        info.activityInfo.name = "com.example.installed.Main";
        shadowOf(main_pm()).addResolveInfoForIntent(launch, info);
        BackSideDialog dialog = open(passJson("S12").put("associatedApps", new JSONArray()
                .put(new JSONObject().put("idGooglePlay", "com.example.installed").put("title", "Mine"))
                .put(new JSONObject().put("idGooglePlay", "com.example.other").put("title", "Other"))));
        LinearLayout apps = dialog.getView().findViewById(R.id.appsContainer);
        until(() -> apps.getChildCount() == 2);

        Button open = apps.getChildAt(0).findViewById(R.id.openGooglePlayButton);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        assertEquals("com.example.installed", shadowOf(main).getNextStartedActivity().getPackage());
        Button install = apps.getChildAt(1).findViewById(R.id.openGooglePlayButton);
        assertEquals("Install", install.getText().toString());
        install.performClick();
        assertEquals("market://details?id=com.example.other", shadowOf(main).getNextStartedActivity().getDataString());
    }

    static android.content.pm.PackageManager main_pm() {
        return AppWallet.appContext.getPackageManager();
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

    @Test
    public void lockShowsForACorrectlySignedPassAndExplainsItself() throws Exception {
        View lock = open(signed(passJson("S5"), null)).getView().findViewById(R.id.verifyStatus);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(main.getString(R.string.strVerifyStatusPrompt), ((TextView) popup.getContentView()).getText().toString());
    }

    @Test
    public void signatureOverOtherBytesOrNoneIsNotVerified() throws Exception {
        PassParser tampered = new PassParser();
        assertTrue(tampered.loadPass(signed(passJson("S6"), "{}".getBytes("UTF-8")).getPath()));
        tampered.verifySignature();
        assertEquals(1, tampered.verifyState);

        PassParser unsigned = new PassParser();
        assertTrue(unsigned.loadPass(PassFiles.write(AppWallet.appContext.getCacheDir(), "u.pkpass", PassFiles.entries(passJson("S7"))).getPath()));
        unsigned.verifySignature();
        assertTrue(unsigned.verifyState != 0);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void tapOnALinkOpensThePopupWhoseCopyPutsTheAddressOnTheClipboard() throws Exception {
        View root = open(passJson("S8")).getView();
        TextView value = (TextView) ((LinearLayout) ((LinearLayout) root.findViewById(R.id.backFieldsContainer)).getChildAt(0)).getChildAt(1);
        Layout layout = value.getLayout();
        int offset = value.getText().toString().indexOf("example");
        float x = value.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = value.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 1;
        value.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        value.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals((int) x + "," + (int) y, at.x + "," + at.y);

        popup.getContentView().findViewById(R.id.linkCopy).performClick();
        assertFalse(popup.isShowing());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/terms", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void autoRefreshSwitchUnregistersAndRegistersThePass() throws Exception {
        BackSideDialog dialog = open(passJson("S9"));
        SwitchCompat refresh = dialog.getView().findViewById(R.id.refreshSwitch);
        assertTrue(refresh.isChecked());

        refresh.performClick();
        dialog.getView().findViewById(R.id.closeButton).performClick();
        until(() -> row("S9").getSequenceAlias() == 0);
        assertTrue(requests.contains("POST /unregister"));

        requests.clear();
        shadowOf(main).clickMenuItem(R.id.actionOpenBackSide);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (BackSideDialog) main.getSupportFragmentManager().findFragmentByTag("BACK_SIDE_DIALOG");
        refresh = dialog.getView().findViewById(R.id.refreshSwitch);
        assertFalse(refresh.isChecked());
        refresh.performClick();
        dialog.getView().findViewById(R.id.closeButton).performClick();
        until(() -> row("S9").getSequenceAlias() == 1);
        assertTrue(requests.contains("POST /register"));
    }
}
