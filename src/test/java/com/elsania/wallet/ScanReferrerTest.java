/*
 * Checks the ways a pass reaches the wallet and a few drawer items: a scanned QR code holding a
 * URL or plain text, the legacy INSTALL_REFERRER broadcast, the Install Referrer service of the
 * store app, and the catalogue, about and help entries of the navigation drawer. Before each test,
 * a fresh local PassKit server serves one coupon, S1, and passUrl holds its download address.
 * @After stops the server. The helpers stand in for the scanner's activity result (deliverScan),
 * look a pass up in Realm (storedSerial) and give other threads and the main looper time to run
 * (pause).
 */
package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elsania.wallet.AppLauncher.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.elsania.wallet.UI.CapturePortraitActivity;
import com.elsania.wallet.Views.PassStack.PassStack;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.drive.NotificationController;
import io.realm.Realm;
import offline.NoInternetDialog;
import pass.Pass;
import standin.server.PassKitServer;

/** Scan to add, the install referrer, and the no-internet dialog of the catalogue item. */
@RunWith(RobolectricTestRunner.class)
public class ScanReferrerTest {
    private PassKitServer server;
    /**
     * The download URL of S1, used as the scanned text and as the referrer.
     */
    private String passUrl;

    /** Serves one coupon pass (serial S1) from the PassKit web service stand-in on 127.0.0.1. */
    @Before
    public void serve() throws Exception {
        // Served files go into their own "served" folder under the cache directory.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
        server = new PassKitServer().start();
        server.putPass(PassFiles.pass(dir, "coupon", "pass.test.scan", "S1"));
        passUrl = server.downloadUrl("pass.test.scan", "S1");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void scannedPassUrlIsDownloadedImportedAndOpened() {
        MainActivity main = AppLauncher.startMain();
        ShadowActivity shadow = shadowOf(main);
        // Without the camera permission, the add-pass item first asks for it with request code
        // 201.
        shadow.clickMenuItem(R.id.actionAddPass);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(201, asked.requestCode);
        // The permission is granted first and then the result is handed to the activity, so the
        // app goes on to open the scanner, which deliverScan checks.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(201, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        deliverScan(main, passUrl);
        // The pass must be downloaded and stored in Realm, then shown: the stack is expanded and
        // the selection names S1 as its second element.
        waitFor(() -> storedSerial("S1"));
        waitFor(() -> ((PassStack) main.findViewById(R.id.passStack)).isExpanded());
        assertEquals("S1", NotificationController.getInstance().getSelection().second);
    }

    @Test
    public void scannedPlainTextShowsNoPassDialog() {
        // The camera permission is granted before the start, so clicking add pass opens the
        // scanner at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = AppLauncher.startMain();
        shadowOf(main).clickMenuItem(R.id.actionAddPass);
        // Text that is not a pass URL must end in a dialog with the strNoPassText message.
        deliverScan(main, "just some words");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.strNoPassText), message.getText().toString());
    }

    @Test
    public void installReferrerBroadcastWithPassUrlImportsThePass() {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage delivers the broadcast only to this app, and the referrer extra is the pass
        // URL.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", passUrl));
        // Runs the receiver on the main looper before MainActivity starts, so the pass can be
        // imported when it does.
        shadowOf(Looper.getMainLooper()).idle();
        AppLauncher.startMain();
        waitFor(() -> storedSerial("S1"));
    }

    /** The store app answers the Install Referrer API with the pass URL; asked once per install. */
    @Test
    public void installReferrerApiAnswerIsImportedOncePerInstall() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store);
        PackageInfo storePackage = new PackageInfo();
        storePackage.packageName = store.getPackageName();
        storePackage.versionCode = 80837300;
        // The store package is installed and its referrer service made resolvable, so the app can
        // find the service and bind to it.
        shadowOf(app.getPackageManager()).installPackage(storePackage);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = store.getPackageName();
        service.serviceInfo.name = store.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        // Binding to the intent returns this binder, whose c method answers every request with the
        // pass URL under "install_referrer".
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", passUrl);
                        return answer;
                    }
                });

        AppLauncher.startMain();
        waitFor(() -> storedSerial("S1"));
        // A second start must not ask the store again.
        AppLauncher.startMain();
        pause();
        // Counts every binding made, whether still bound or already unbound, so a single request
        // gives 1, for example 0 bound plus 1 unbound.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size()
                + shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void catalogueItemWithoutNetworkShowsNoInternetDialog() {
        MainActivity main = AppLauncher.startMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.availableCardsMenu, 0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("NO_INTERNET") instanceof NoInternetDialog);
        assertTrue(((NoInternetDialog) main.getSupportFragmentManager().findFragmentByTag("NO_INTERNET")).getDialog().isShowing());
        // The catalogue must not open while offline: only the dialog shows and no activity is
        // started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void drawerAboutShowsNameAndVersionAndHelpOpensSupportPage() {
        MainActivity main = AppLauncher.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.about, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The about dialog's message must read exactly "Version 1.0".
        assertEquals("Version 1.0", message.getText().toString());
        nav.getMenu().performIdentifierAction(R.id.menuHelp, 0);
        // The help item must start a view intent for the support page.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://vendor.example/support", help.getDataString());
    }

    /** Hands the scanner's result to MainActivity as Android does: the result of the scan request. */
    private static void deliverScan(MainActivity main, String contents) {
        // Fails unless the app started an activity for a result, and that activity must be
        // CapturePortraitActivity with the request code of the zxing IntentIntegrator.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(scan);
        assertEquals(CapturePortraitActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // Builds the result the zxing scanner returns: the scan action, the scanned text and the
        // format QR_CODE.
        Intent result = new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, contents)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        // Robolectric routes the result to MainActivity.onActivityResult with the request code of
        // the matching started intent.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
    }

    private static boolean storedSerial(String serial) {
        // waitFor calls this again and again, so each call closes its Realm instance through
        // try-with-resources.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Pass.class).equalTo("serialNumber", serial).findFirst() != null;
        }
    }

    /** Lets background threads and the main looper (half a second of it) run. */
    private static void pause() {
        try {
            // Gives background threads a short head start, then runs half a second of main-looper
            // time.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
