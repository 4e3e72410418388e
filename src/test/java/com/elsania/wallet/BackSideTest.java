package com.elsania.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsania.wallet.Views.PassDrawer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.greenrobot.eventbus.EventBus;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.drive.DrawerCache;
import backside.BackSideDialog;
import io.realm.Realm;
import pass.Pass;
import pass.PassParser;
import standin.server.PassKitServer;
import standin.server.RelayServer;
import standin.server.StorePageServer;
import util.PassUtils;

/**
 * The back of a pass, opened as the user does: the pass is imported through ShareActivity (VIEW of
 * a file, Save), MainActivity shows it, and the action bar's actionOpenBackSide opens the back.
 * The relay server and the pass's PassKit web service are the stand-ins (RelayServer, PassKitServer);
 * Firebase hands the app its push token first, so the relay authorizes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackSideTest {
    /**
     * Pass type identifier of every pass these tests build; row filters on it, so a pass of
     * another type is never found there.
     */
    static final String TYPE = "pass.test.back";
    RelayServer relay;
    PassKitServer passKit;
    /**
     * Set by the first open of a test; later calls reuse it instead of importing again, which is
     * how open((File) null) reopens the same pass.
     */
    MainActivity main;
    /**
     * View of the dialog that open returned last; replaced on every call to open.
     */
    View root;

    /**
     * The order matters: the relay must be running and named in the app's "relay_url" before
     * startFirebase runs the services that hand over the push token.
     */
    @Before
    public void startServers() throws Exception {
        // Still needed: a post from the app's threads after a test's last idle leaves the poster busy with a dropped message.
        Object poster = ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster");
        // EventBus.getDefault() is a process-wide singleton that outlives each test, so its
        // main-thread poster is reset by hand: marked idle here, then emptied below.
        ReflectionHelpers.setField(poster, "handlerActive", false);
        // Polls until the queue returns null, discarding every post still pending from an earlier
        // test.
        while (ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(poster, "queue"), "poll") != null) { }
        relay = AppLauncher.startRelay();
        passKit = new PassKitServer().start();
        AppLauncher.startFirebase();
    }

    @After
    public void stopServers() {
        relay.stop();
        passKit.stop();
    }

    JSONObject passJson(String serial) throws Exception {
        return PassFiles.passJson("coupon", TYPE, serial).put("webServiceURL", passKit.url()).put("authenticationToken", "token-" + serial);
    }

    /** Whether the relay server answered a request to the endpoint with 200. */
    boolean answered(String endpoint) {
        // Only a 200 reply counts, so a request the relay refused does not satisfy the wait that
        // uses this.
        return relay.requests(endpoint).stream().anyMatch(r -> r.status == 200);
    }

    /**
     * Every pass is written under the one fixed name p.pkpass in the cache directory.
     */
    static File file(JSONObject passJson) throws Exception {
        return PassFiles.write(AppWallet.appContext.getCacheDir(), "p.pkpass", PassFiles.entries(passJson));
    }

    /**
     * Looks the pass up by serial and TYPE and copies it out of Realm before the instance closes,
     * since a managed object cannot be read once its Realm is closed; null when no such pass
     * exists.
     */
    static Pass row(String serial) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Pass pass = realm.where(Pass.class).equalTo("serialNumber", serial).equalTo("passTypeIdentifier", TYPE).findFirst();
            return pass == null ? null : realm.copyFromRealm(pass);
        }
    }

    /**
     * Puts the pass file into the web service and imports it through ShareActivity (Save), then
     * opens the back from the action bar.
     */
    BackSideDialog open(File file) throws Exception {
        // Only the first call of a test imports; afterwards the file argument is not used, which
        // is why a test may pass null to reopen the pass it already has.
        if (main == null) {
            // The web service gets the same file first, so the app's later requests for this pass
            // find it there.
            passKit.putPass(file);
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), AppWallet.appContext, ShareActivity.class);
            ShareActivity share = Robolectric.buildActivity(ShareActivity.class, view).setup().get();
            // One second of looper time lets ShareActivity read the file before Save is pressed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            share.findViewById(R.id.saveButton).performClick();
            // Save must lead to MainActivity; follow fails the test if another activity starts or
            // none does.
            main = (MainActivity) AppLauncher.follow(share, MainActivity.class);
            // Three seconds of looper time let work posted after the import run before the back is
            // opened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // Opens the back as the action bar item does, for the pass main shows.
        shadowOf(main).clickMenuItem(R.id.actionOpenBackSide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Found by fragment tag; if the menu item showed no dialog this is null and the next line
        // throws.
        BackSideDialog dialog = (BackSideDialog) main.getSupportFragmentManager().findFragmentByTag("BACK_SIDE_DIALOG");
        root = dialog.getView();
        return dialog;
    }

    BackSideDialog open(JSONObject passJson) throws Exception {
        return open(file(passJson));
    }

    /** Presses a button of the question on screen. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the click's handlers, including any further question it shows, before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a view inside the current dialog and runs what the click posted to the main looper.
     */
    void click(int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    LinearLayout backField(int index) {
        // Back field n is child 2n of the container, e.g. field 1 is child 2; the children in
        // between are skipped.
        return (LinearLayout) ((LinearLayout) root.findViewById(R.id.backFieldsContainer)).getChildAt(2 * index);
    }

    String backFieldText(int index) {
        return ((TextView) backField(index).getChildAt(0)).getText() + ": " + ((TextView) backField(index).getChildAt(1)).getText();
    }

    /** The pass with a detached CMS signature (fresh key, self-signed certificate) of {@code content}, or of its manifest. */
    static File signed(JSONObject passJson, byte[] content) throws Exception {
        File file = file(passJson);
        // A fresh RSA key on every call, with the certificate built below from it.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X500Name name = new X500Name("CN=Pass Type ID: " + TYPE);
        // Self-signed: subject and issuer are the same name, serial 1, valid from the epoch until
        // one day (86400000 ms) after now.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic()).build(signer);
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
        cms.addCertificate(cert);
        // Opens the .pkpass as a zip file system so the signature entry can be added in place;
        // closing it writes the change back into the file.
        try (FileSystem zip = FileSystems.newFileSystem(file.toPath(), (ClassLoader) null)) {
            // With null content the signature covers the pass's own manifest.json, as a correctly
            // signed pass does; any other content gives a signature over bytes that are not the
            // manifest.
            byte[] signedBytes = content == null ? Files.readAllBytes(zip.getPath("manifest.json")) : content;
            // false makes the CMS signature detached: the signed bytes are not embedded, only the
            // signature over them.
            Files.write(zip.getPath("signature"), cms.generate(new CMSProcessableByteArray(signedBytes), false).getEncoded());
        }
        return file;
    }

    /**
     * The pass starts with one back field, no highlight and no last-update text; after the web
     * service gets a changed version, a pull to refresh must fetch it, show the new value
     * highlighted and fill in the update time.
     */
    @Test
    public void backShowsBackFieldsAndLastUpdateAfterPullToRefresh() throws Exception {
        open(passJson("S1"));
        assertEquals("Terms: See https://example.com/terms", backFieldText(0));
        // No background before an update, so the ColorDrawable checked later is what marks the
        // changed field.
        assertNull(backField(0).getBackground());
        TextView lastUpdate = root.findViewById(R.id.lastUpdateLabel);
        assertEquals("", lastUpdate.getText().toString());

        // the web service has a newer version whose back field changed
        passKit.putPass(file(passJson("S1").put("coupon", new JSONObject().put("backFields", new JSONArray().put(
                new JSONObject().put("key", "terms").put("label", "Terms").put("value", "New terms").put("changeMessage", "Now %@"))))));
        SwipeRefreshLayout refresh = root.findViewById(R.id.refreshLayout);
        // Set by hand because pullToRefresh only calls the listener; the wait below ends when the
        // app turns the spinner off again.
        refresh.setRefreshing(true);
        AppLauncher.pullToRefresh(refresh);
        AppLauncher.waitFor(() -> !refresh.isRefreshing());

        // The PassKit log keeps each request as method, path and status; this one is the fetch of
        // the newer version.
        assertTrue(passKit.requests().contains("GET /v1/passes/" + TYPE + "/S1 200"));
        assertEquals("Terms: New terms", backFieldText(0));
        assertEquals(main.getColor(R.color.backFieldBG), ((ColorDrawable) backField(0).getBackground()).getColor());
        assertFalse(lastUpdate.getText().toString().isEmpty());
        // The label must equal the stored update date as PassUtils formats it, not merely be
        // non-empty.
        assertEquals(PassUtils.formatLocalDateTime(row("S1").getUpdateDate()), lastUpdate.getText().toString());
    }

    @Test
    public void deleteRemovesPassFromDatabaseFilesAndStack() throws Exception {
        open(passJson("S2"));
        // The drawer is taken before deleting so the test can check afterwards that it was removed
        // from its parent.
        String key = DrawerCache.passKey("S2", TYPE);
        PassDrawer drawer = DrawerCache.getInstance().getDrawer(key);
        // The imported pass lives at the cache path built from serial and type; deletion must
        // remove this file.
        File stored = new File(PassParser.buildCachePath("S2", TYPE));
        assertTrue(stored.exists());

        click(R.id.deletePassButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        // First wait: the drawer cache entry is gone.
        AppLauncher.waitFor(() -> DrawerCache.getInstance().getDrawer(key) == null);
        // the pass was registered: the relay server's reply to the unregistration must not bring it back
        AppLauncher.waitFor(() -> answered("unregister"));
        // Two more seconds let the relay's reply be handled before the checks, so a pass brought
        // back by that reply would show up in the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(row("S2"));
        assertFalse(stored.exists());
        assertNull(drawer.getParent());
    }

    @Test
    public void withADriveBackupASecondQuestionAlsoDeletesTheBackup() throws Exception {
        // the flag as DriveBackupManager.markBackedUp stores it after uploading the pass
        PassUtils.getPrefs().edit().putBoolean(PassUtils.sha256Hex("BACKUP_S10" + TYPE), true).commit();
        open(passJson("S10"));
        click(R.id.deletePassButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the first Yes the pass is not deleted yet: the latest dialog showing is the second
        // question.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        AppLauncher.waitFor(() -> row("S10") == null);
        // the Drive deletion starts with the sign-in
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void shareSendsContentUriOfThePass() throws Exception {
        open(passJson("S3"));
        Button share = root.findViewById(R.id.sharePassButton);
        // The button must have a positive minimum height and be laid out at least that tall.
        assertTrue(share.getHeight() >= share.getMinimumHeight() && share.getMinimumHeight() > 0);
        click(R.id.sharePassButton);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The stream is a content URI of the app's provider for cache/share/S3.pkpass; the next
        // check compares that copy byte for byte with the stored pass.
        assertEquals("content://com.elsania.wallet.provider/cache/share/S3.pkpass", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertArrayEquals(Files.readAllBytes(new File(PassParser.buildCachePath("S3", TYPE)).toPath()),
                Files.readAllBytes(new File(main.getCacheDir(), "share/S3.pkpass").toPath()));
    }

    @Test
    public void geofenceSwitchOffIsStoredOnThePass() throws Exception {
        // One location is given, and with it the geofence row must be visible and its switch start
        // on.
        open(passJson("S4").put("locations", new JSONArray().put(new JSONObject().put("latitude", 48.2).put("longitude", 16.37))));
        SwitchCompat geofence = root.findViewById(R.id.geoFenceSwitch);
        assertEquals(View.VISIBLE, root.findViewById(R.id.geoFenceLayout).getVisibility());
        assertTrue(geofence.isChecked());
        geofence.performClick();
        click(R.id.closeButton);
        // Boolean.FALSE, not null, shows the switch's new state was written to the row by the time
        // Close returned.
        assertEquals(Boolean.FALSE, row("S4").isGeoFenceEnabled());
    }

    @Test
    public void autoRefreshSwitchUnregistersAndRegistersThePass() throws Exception {
        open(passJson("S9"));
        SwitchCompat refresh = root.findViewById(R.id.refreshSwitch);
        assertTrue(refresh.isChecked());
        refresh.performClick();
        click(R.id.closeButton);
        // Turning auto refresh off shows in the database as sequence 0 and at the relay as a 200
        // reply to unregister.
        AppLauncher.waitFor(() -> row("S9").getSequence() == 0);
        assertTrue(answered("unregister"));

        // main is already set, so this only reopens the back of S9.
        open((File) null);
        refresh = root.findViewById(R.id.refreshSwitch);
        assertFalse(refresh.isChecked());
        refresh.performClick();
        click(R.id.closeButton);
        // Turning it back on gives sequence 1 and a 200 reply to register.
        AppLauncher.waitFor(() -> row("S9").getSequence() == 1);
        assertTrue(answered("register"));
    }

    @Test
    public void associatedAppsOpenWhenInstalledElseLinkToTheStore() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.mine";
        // The package manager knows com.example.mine and resolves a launcher intent for it, so the
        // app can start it.
        shadowOf(AppWallet.appContext.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = installed.packageName;
        launcher.activityInfo.name = "com.example.mine.Main";
        shadowOf(AppWallet.appContext.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed.packageName), launcher);
        // the store's pages: one for "other" with its cover, none for "gone"
        StorePageServer store = new StorePageServer().start();
        // The cover is 37 pixels wide, which is how the test recognizes it in the row later.
        store.putApp("com.example.other", PassFiles.png(37, 23, 0x00AA00));
        PassUtils.getPrefs().edit().putString(PassUtils.PREF_STORE_URL, store.detailsUrl()).commit();
        open(passJson("S12").put("associatedApps", new JSONArray()
                .put(new JSONObject().put("idGooglePlay", "com.example.mine").put("title", "Mine"))
                .put(new JSONObject().put("idGooglePlay", "com.example.other").put("title", "Other"))
                .put(new JSONObject().put("idGooglePlay", "com.example.gone").put("title", "Gone"))));
        LinearLayout apps = root.findViewById(R.id.appsContainer);
        // Rows are filled in asynchronously; the store stays up until all three are present.
        AppLauncher.waitFor(() -> apps.getChildCount() == 3);
        store.stop();

        // Child 0 is taken to be Mine; it is installed, so its button reads Open and starts an
        // intent for that package.
        Button open = apps.getChildAt(0).findViewById(R.id.openGooglePlayButton);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        assertEquals("com.example.mine", shadowOf(main).getNextStartedActivity().getPackage());
        // The other rows are looked up by title with appRow.
        View other = appRow(apps, "Other");
        assertEquals(37, ((BitmapDrawable) ((ImageView) other.findViewById(R.id.appIconImage)).getDrawable()).getBitmap().getWidth());
        // An app without a store page gets the framework's help icon.
        assertEquals(android.R.drawable.ic_menu_help,
                shadowOf(((ImageView) appRow(apps, "Gone").findViewById(R.id.appIconImage)).getDrawable()).getCreatedFromResId());
        Button install = other.findViewById(R.id.openGooglePlayButton);
        assertEquals("Install", install.getText().toString());
        install.performClick();
        // For an app that is not installed the button reads Install and opens the market details
        // link of its package.
        assertEquals("market://details?id=com.example.other", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Searches every row for an appNameLabel equal to the title and fails the test naming the
     * title when none matches.
     */
    static View appRow(LinearLayout apps, String title) {
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (title.equals(((TextView) apps.getChildAt(i).findViewById(R.id.appNameLabel)).getText().toString())) {
                return apps.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void lockShowsForACorrectlySignedPassAndExplainsItself() throws Exception {
        // null content: the signature covers the real manifest, so the pass verifies and the lock,
        // verifyStatus, is visible.
        open(signed(passJson("S5"), null));
        assertEquals(View.VISIBLE, root.findViewById(R.id.verifyStatus).getVisibility());
        click(R.id.verifyStatus);
        // Tapping the lock shows a popup whose only content is the strVerifyStatusPrompt text.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(main.getString(R.string.strVerifyStatusPrompt), ((TextView) popup.getContentView()).getText().toString());
    }

    @Test
    public void signatureOverOtherBytesOrOverAlteredFilesIsNotVerified() throws Exception {
        // Parsed directly with PassParser rather than through the screens; a signature over "{}"
        // instead of the manifest must leave verifyState at 1.
        PassParser tampered = new PassParser();
        assertTrue(tampered.loadPass(signed(passJson("S6"), "{}".getBytes("UTF-8")).getPath()));
        tampered.verifySignature();
        assertEquals(1, tampered.verifyState);

        File altered = signed(passJson("S7"), null);
        try (FileSystem zip = FileSystems.newFileSystem(altered.toPath(), (ClassLoader) null)) {
            // Replaces icon.png with a single byte after signing, so the files no longer match
            // what was signed while the signature itself is unchanged.
            Files.write(zip.getPath("icon.png"), new byte[] {1});
        }
        PassParser alteredParser = new PassParser();
        assertTrue(alteredParser.loadPass(altered.getPath()));
        alteredParser.verifySignature();
        // The altered pass must end in the same state, 1, as the one signed over other bytes.
        assertEquals(1, alteredParser.verifyState);
    }

    /**
     * Pins the screen density for the pixel comparison of the popup's position below.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void tapOnALinkOpensItsPopupAtTheTouchAndCopyPutsTheAddressOnTheClipboard() throws Exception {
        open(passJson("S8"));
        TextView value = (TextView) backField(0).getChildAt(1);
        Layout layout = value.getLayout();
        // The tap aims at the first letter of "example" in the value, one pixel above its line's
        // baseline, in the view's coordinates including padding.
        int offset = value.getText().toString().indexOf("example");
        float x = value.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = value.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 1;
        // A down and an up 10 ms later at the same point make a tap.
        value.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        value.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The popup's window must sit at the touch point in whole pixels, e.g. a touch at x 123.7
        // gives x 123.
        assertEquals((int) x + "," + (int) y, at.x + "," + at.y);

        // Copy must close the popup and put the full link address, not just the tapped word, on
        // the clipboard.
        popup.getContentView().findViewById(R.id.linkCopy).performClick();
        assertFalse(popup.isShowing());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/terms", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
