/*
 * Runs the wallet's main screen: a navigation drawer, an action-bar menu, a PassStack of cards, a
 * floating scan button and a swipe-to-refresh layout. Passes arrive in three ways: by QR scan
 * (camera permission, ZXing scan, URL download, parse and save), by install referrer, or by
 * intents carrying serialID and passTypeID extras, and are then opened animated in the stack. A
 * refresh first checks connectivity and then starts two threads. One queries Realm, pings the push
 * service and waits for pingStopped, then fetches updates or registers passes; the other,
 * RefreshWaitTask, counts pingCount up to 7 and ends the refresh. The volatile fields pingCount,
 * pingStopped and passCount link those threads with EventBus events handled in onEvent, and menu
 * and drawer changes are posted to the UI thread so background code can request them.
 */
package com.elsania.wallet;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.elsania.wallet.Common.Event;
import com.elsania.wallet.UI.CapturePortraitActivity;
import com.elsania.wallet.UI.Catalogue.CatalogueActivity;
import com.elsania.wallet.Views.PassDrawer;
import com.elsania.wallet.Views.PassStack.PassStack;

import about.AboutDialog;

import app.history.HistoryDialogFragment;

import hotchemi.android.rate.AppRate;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.drive.DrawerCache;
import app.drive.DriveBackupManager;
import app.drive.NotificationController;
import app.drive.PassSyncer;
import app.drive.PushManager;

import network.ConnectivityChecker;

import offline.NoInternetDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pass.DeviceRecord;
import pass.Pass;
import pass.PassData;
import pass.PassEvent;
import pass.PassParser;
import pass.StringPair;

import config.PrefKeys;

import util.FcmTokenStore;
import util.PassUtils;

import warnings.NoReceivePushDialog;
import warnings.NoShowPushDialog;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Realm instance for the UI thread, opened in onCreate and closed in onDestroy; the background
     * methods open and close their own default instances instead.
     */
    private Realm realm = null;
    private DrawerLayout drawerLayout;
    public PassStack passStack;
    private FragmentManager fragmentManager;
    /**
     * serialId and passTypeId come from the launching or newest intent and are read by the
     * callbacks delayed by 1000 ms, so a second intent arriving within that delay changes which
     * pass they open.
     */
    private String serialId;
    private String passTypeId;

    private MenuItem openBackSideItem;
    private MenuItem addPassItem;
    /**
     * Style picked in the drawer, null meaning all styles; besides filtering the stack it narrows
     * the refresh query in refreshPasses.
     */
    private String passStyleFilter = null;
    /**
     * Non-null while a progress dialog is on screen; showProgress does nothing while it is set,
     * and dismissProgress clears it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Assigned in onCreateOptionsMenu; it stays null until the menu is built, which is why the
     * menu helpers check getMenu() first.
     */
    private Menu menu = null;
    /**
     * True when a pass intent launched or reached the activity; it picks the rate-dialog path in
     * onCreate and stops onStart from logging event 2 once.
     */
    private boolean openedFromIntent = false;
    /**
     * Written by the refresh thread: true when the refresh was narrowed to the one selected pass,
     * and read by RefreshWaitTask to keep the drawer locked afterwards.
     */
    boolean hasSerialFilter =false;
    private boolean refreshEnabled = true;
    /**
     * Set only by the RESET_PING_TIMER event; it ends the ping wait early and switches
     * refreshPasses from fetching updates to registering passes. startRefresh clears it for each
     * new refresh.
     */
    private volatile boolean pingStopped = false;

    private PassDrawer currentDrawer = null;

    /**
     * Seconds counted by RefreshWaitTask toward 7; events that reset it to 0 give the refresh up
     * to seven more seconds from that moment.
     */
    volatile int pingCount = 0;
    /**
     * Number of passes the last refresh found, written by the refresh thread and shown in the
     * result toast.
     */
    volatile int passCount = 0;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Starts a scan like the actionAddPass item; PassStack disables it while a card is dragged.
     */
    private FloatingActionButton fab;


    /**
     * A single thread used for the install-referrer lookup; it is shut down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Activity preference flag; once stored as true, requestInstallReferrer returns at once on
     * every later onCreate.
     */
    private final String installReferrerKey = "checkedInstallReferrer";

    /**
     * Toggles the action-bar menu items, not the swipe spinner; it is posted
     * so it may be called from the refresh threads.
     */
    public void postMenuEnabled(boolean enabled) {
        // Even with a delay of 0 the change is queued on the UI thread rather than run inline, so
        // the refresh threads and RefreshWaitTask can call this.
        PassUtils.postOnUi( () -> setMenuEnabled(enabled),0);

    }

    /**
     * Skipped when the fragment manager has already saved state, because showing a dialog fragment
     * at that point throws IllegalStateException.
     */
    private void showNoInternetDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.isStateSaved()) return;
        NoInternetDialog dlg = new NoInternetDialog();
        dlg.show(fm, "NO_INTERNET");
    }

    private void showError(String msg) {
        // Shows the no-pass dialog after 100 ms, posted so download callbacks and catch blocks can
        // call it.
        PassUtils.postOnUi(this::showNoPassDialog, 100);
    }

    /**
     * When an FCM token exists and a stored device id differs from it, PushManager is told to move
     * from the old id; in both branches the stored device record is then cleared. With no token
     * yet it returns before touching the store, so the check runs again on a later onCreate.
     */
    private void syncDeviceState() {
        String previousDeviceId = FcmTokenStore.getDeviceId();
        if (PushManager.getInstance().getFcmToken()==null) return;

        if (previousDeviceId !=null && !PushManager.getInstance().getFcmToken().equals(previousDeviceId)) {
            Log.d("WALLET", "changeDevice");
            FcmTokenStore.clearDevice();
            PushManager.getInstance().changeDevice(previousDeviceId);
        } else {
            FcmTokenStore.clearDevice();
        }
    }

    private void checkHotFix() {
        SharedPreferences prefs = PassUtils.getPrefs();
        prefs.contains("hotFix1");
    }


    private void handleInstallReferrer(String referrer) {
        // The referrer string is handed to PassParser.downloadFile as the file location; the
        // downloaded file goes to importReferrerPass, and failures while starting the download are
        // only logged.
        if (referrer == null) return;
        Log.i("WALLET","Referrer orig:" + referrer );
        try {
            PassParser parser = new PassParser();
            parser.downloadFile(referrer, file -> importReferrerPass(parser, file));

        } catch (Exception ex) {
            PassUtils.logError(ex);
            Log.w("WALLET", "Referrer orig: " + ex.getMessage());
        }
    }

    private void showPassStackDelayed() {
        // Posted from onCreate so the stack gets its activity and first refresh from the message
        // queue, after onCreate has finished.
        PassUtils.postOnUi(this::initPassStack, 0);
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void showNoPassDialog() {
        // Any open progress dialog is closed first; the dialog is built on AppWallet.mainActivity,
        // which onDestroy clears, so nothing is shown once the activity is gone.
        dismissProgress();
        MainActivity act = AppWallet.mainActivity;
        if (act != null) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(act, R.style.Theme_AppCompat_Dialog_Alert);
            dlgBuilder.setTitle(R.string.strNoPassTitle);
            dlgBuilder.setMessage(R.string.strNoPassText);
            dlgBuilder.setCancelable(true);
            dlgBuilder.setNegativeButton(R.string.strNoPassCloseBtn, (dia, id) -> cancelDialog(dia,id));
            dlgBuilder.create().show();
        }
    }

    private void readReferrer(InstallReferrerClient referrerClient) {
        // Runs on backgroundExecutor, so starting the referrer connection stays off the UI thread.
        fetchInstallReferrer(referrerClient);
    }

    private static void importReferrerPass(PassParser parser, String file) {
        // A null file means the download produced nothing, and no import is attempted.
        if ( file !=null) {
            Log.w("WALLET","Referrer orig: importing pass" );
            parser.parseAndSave(file, false, true);
        }
    }

    private void initPassStack() {
        passStack.setActivity(this);
        passStack.refresh();
    }

    private static void postShowPassEvent(PassParser parser) {
       // The event carries parser.info, which showPassAfterScan later casts to PassData to open
       // the new pass.
       EventBus.getDefault().post(new Event("SHOW_PASS_AFTER_SCAN", parser.info ));
    }

    private void showSharedPass(PassParser parser) {
        // Order matters: progress closes, the new pass is put on top, the stack reloads, and only
        // 2000 ms later SHOW_PASS_AFTER_SCAN is posted to open it.
        dismissProgress();
        ShareActivity.setPassOnTop(parser);
        passStack.loadPasses();
        new Handler().postDelayed( () -> postShowPassEvent(parser), 2000);
    }

    private void importDownloadedPass(PassParser parser,String url, String fileName) {
        // A null fileName throws so the catch shows the no-pass dialog. If parsing saves no pass,
        // the scanned URL is opened with ACTION_VIEW instead; on success event 13 is recorded and
        // the pass is shown on the UI thread.
        try {
            if (fileName != null) {
                parser.parseAndSave(fileName, false,true);
                if (parser.savedPass == null) {
                    dismissProgress();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return;
                }

                PassEvent.insertEventForPass(13,
                        parser.info.passTypeIdentifier, parser.info.serialNumber);

                PassUtils.postOnUi( () -> showSharedPass(parser),0);
            } else throw new Exception("no pass file downloaded");
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    private void onSwipeRefresh() {
        // The spinner is turned on before the connectivity check, so it shows at once;
        // RefreshWaitTask or the offline branch turns it off.
        swipeRefresh.setRefreshing(true);
        startRefresh();

    }


    private void importSharedPass() {
        // Opens the shared pass on its front side; the last argument is false here, while the
        // intent-driven openers pass true.
        passStack.openPassAnimated(serialId, passTypeId, false, false );

    }

    private void openBackSideFromIntent(boolean isBackSide) {
        // isBackSide is true when the intent's isBackSide extra was "2".
        passStack.openPassAnimated(serialId, passTypeId, isBackSide, true );
    }

    private void checkHotFixLater() {
        checkHotFix();
    }

    private void showPassAfterScan(Event event) {
        PassData data = (PassData)event.data;
        passStack.openPassAnimated(data.serialNumber, data.passTypeIdentifier, false, false);
    }

    private void handleUploadResult(boolean res) {
        // Connectivity result for the upload item: offline shows the no-internet dialog, online
        // clears the rationale-pending flag that STOP_GDRIVE_OPS sets and then requests the
        // upload.
        if (!res) {
            showNoInternetDialog();
        } else {
            DriveBackupManager.getInstance().setRationalePending(false);
            DriveBackupManager.getInstance().requestUpload();
        }
    }

    private void handleDownloadResult(boolean res) {
        // Same pattern as handleUploadResult, but requests a download from Drive.
        if (!res) {
            showNoInternetDialog();
        } else {
            DriveBackupManager.getInstance().setRationalePending(false);
            DriveBackupManager.getInstance().requestDownload();
        }
    }

    private void handleAvailableCards(boolean res) {
        // Opens the card catalogue only when the connectivity check succeeded.
        if (!res) {
            showNoInternetDialog();
        } else {
            CatalogueActivity.open(this);
        }
    }

    private void refreshPassesFromIntent(boolean isBackSide) {
        passStack.openPassAnimated(serialId, passTypeId, isBackSide, true);
    }

    private void handleRefreshResult(boolean res) {
        // Offline, everything startRefresh set is undone: the stack leaves refresh mode, the
        // spinner stops, the menu is re-enabled and the drawer lock falls back to whether a pass
        // is selected.
        if (!res) {
            passStack.setInRefresh(false);
            showNoInternetDialog();
            PassUtils.postOnUi( this::stopRefreshing, 0);
            postMenuEnabled(true);
            setDrawerLockedState(NotificationController.getInstance().hasSelection());
        } else {
            // pingCount is reset before the wait thread starts, so RefreshWaitTask waits the full
            // seven seconds; the selection is read here on the calling thread and handed to the
            // query thread.
            pingCount = 0;
            passStack.setInRefresh(true);

            Thread waitThread = new Thread( new RefreshWaitTask(this));
            waitThread.setName("REFRESH_WAIT");
            waitThread.start();

            StringPair selection = NotificationController.getInstance().getSelection();
            Thread thread = new Thread( () -> refreshPasses(selection) );
            thread.setName("REFRESH_PASSES");
            thread.start();
        }
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    private static void sendPing() {
        PushManager.getInstance().sendPing();
    }

    private void updatePushWarning() {
        setPushWarningVisible(!pingStopped);
    }

    private void hideRefreshSpinner() {
        swipeRefresh.setRefreshing(false);
    }

    private void refreshPasses(StringPair selection) {
        // Runs on the REFRESH_PASSES thread with its own Realm instance, opened and closed here,
        // since Realm instances are confined to their thread. Example: selection ("t", "5") with
        // passStyleFilter "coupon" matches only pass 5 of type t, and only if its style is coupon.
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Pass> query = realm.where(Pass.class);
        String serialNumber = selection.second;
        if (serialNumber != null && selection.first != null ) {
            hasSerialFilter = true;
            query.equalTo("serialNumber", serialNumber).equalTo("passTypeIdentifier", selection.first);
        } else hasSerialFilter = false;
        if (passStyleFilter != null) {
            query.equalTo("passStyle", passStyleFilter);
        }

        RealmResults<Pass> passes = query.findAll();
        // Without an FCM token no ping is sent and there is no wait.
        if (PushManager.getInstance().getFcmToken() != null) {
            PassUtils.postOnUi( MainActivity::sendPing,0);
            // i runs from 20 down to 0, so there are 21 sleeps of 500 ms: about 10.5 seconds at
            // most, cut short as soon as RESET_PING_TIMER sets pingStopped.
            for(int i=20; i>=0; i--) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.d( "RefreshPasses", "Ping thread interrupted, count=" + pingCount);
                }
                if(pingStopped) break;
            }
        }
        // The receive-push warning stays visible when no RESET_PING_TIMER arrived during the wait.
        PassUtils.postOnUi( this::updatePushWarning,0);
        passCount = passes.size();
        if (passCount > 0) {
            if(!pingStopped) {
                for (Pass pass : passes) {
                    // Each fetch gets a one-element list, so every pass is updated by its own
                    // request.
                    ArrayList<String> serialNumbers = new ArrayList<>(1);
                    serialNumbers.add(pass.getSerialNumber());
                    PassSyncer.getInstance().fetchPassUpdates(pass.getPassUrl(), pass.getPassTypeId(), serialNumbers);
                }
            } else {
                for (Pass pass : passes) {
                    // A pass is skipped with CARD_REGISTRATION_FAIL when it is null, its sequence
                    // is not 1, or its URL is missing or does not match WEB_URL once lower-cased.
                    if (pass == null || pass.getSequence() != 1 || pass.getPassUrl() == null
                            || !Patterns.WEB_URL.matcher(pass.getPassUrl().toLowerCase()).matches()) {
                        // send event card registration failed
                        EventBus.getDefault().post(new Event("CARD_REGISTRATION_FAIL",null));
                        continue;
                    }
                    // Builds a new Pass from the stored fields, in the constructor's order, and
                    // hands it to PushManager for registration.
                    Pass registerPass = new Pass(pass.getSerialNumber(),
                            pass.getPassId(),
                            pass.getPassTypeId(),
                            pass.getPassHash(),
                            pass.getPassStyle(),
                            pass.getPassUrl(),
                            pass.getAuthToken(),
                            pass.getSequence(),
                            pass.getUpdateDate(),
                            pass.getOrderCode(),
                            pass.getManifestHash(),
                            pass.getLocations(),
                            pass.isGeoFenceEnabled(),
                            pass.getRelevantDate(),
                            pass.getBeacons(),
                            pass.isSharingProhibited());
                    PushManager.getInstance().registerPass(registerPass);
                }
            }
        } else {
            // no passes
            PassUtils.postOnUi( this::hideRefreshSpinner,0);
        }
        // Closed after the loops, because the results from this instance are read up to this
        // point.
        realm.close();
    }

    private void setMenuEnabled(boolean enabled) {
        // Enables or disables every menu item; does nothing before the menu has been built.
        if (menu != null) {
            for(int i=0; i<menu.size(); i++) {
                menu.getItem(i).setEnabled(enabled);
            }
        }
    }

    private void setPushMessagesVisible(boolean visible) {
        // Shows or hides the item that opens the push-message history.
        getMenu().findItem(R.id.hasPushMessages).setVisible(visible);
    }

    private void updateHasPushMessages() {
        // Runs on a plain thread started by updateMenuState, with its own Realm instance. It
        // counts DeviceRecord rows, limited to the selected pass when both parts are set, and any
        // count above 0 shows the history item on the UI thread.
        StringPair selection = NotificationController.getInstance().getSelection();
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<DeviceRecord> query = realm.where(DeviceRecord.class);
        String serialNumber = selection.second;
        if (serialNumber != null && selection.first != null ) {
            query.equalTo("serialNumber", serialNumber).equalTo("passTypeIdentifier", selection.first);
        }
        boolean hasMessages = query.count() > 0;
        realm.close();
        PassUtils.postOnUi( () -> setPushMessagesVisible(hasMessages),0);
    }

    private void setDrawerLocked(boolean locked) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipes; unlocked restores
        // normal opening.
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void setBackSideVisible(boolean visible)  {
        // Shows or hides the open-back-side action.
        getMenu().findItem(R.id.actionOpenBackSide).setVisible(visible);
    }

    private void setAddPassVisible(boolean visible)  {
        // Shows or hides the add-pass action.
        getMenu().findItem(R.id.actionAddPass).setVisible(visible);
    }


    private void startRefresh() {
        // Shared state is reset before the connectivity check, so a pingStopped left over from a
        // previous refresh cannot end the new wait. The menu stays disabled and the drawer locked
        // until RefreshWaitTask or the offline branch restores them.
        pingStopped = false;
        passCount = 0;
        postMenuEnabled(false);
        setDrawerLockedState(true);
        ConnectivityChecker.checkInternet( this::handleRefreshResult);
    }

    private void startCameraScan() {
        // Without camera permission it requests it with code 201, and onRequestPermissionsResult
        // calls back here once granted. FLAG_SCANNING is set before the scan and cleared in
        // onActivityResult.
        int targetPermission = PackageManager.PERMISSION_GRANTED;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != targetPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 201);
        } else {
            PassUtils.setFlags(PassUtils.FLAG_SCANNING);
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(true);
            integrator.setCaptureActivity(CapturePortraitActivity.class);
            integrator.setPrompt(getString(R.string.strQRPrompt));
            integrator.initiateScan();
        }
    }

    private void setPushWarningVisible(boolean visible) {
        // Returns before the menu exists; otherwise toggles the warning that pushes are not being
        // received.
        if (getMenu() == null) return;
        getMenu().findItem(R.id.warningReceivePush).setVisible(visible);
    }
    private void updateMenuState() {
        // The Realm count runs off the UI thread; the result is posted back by
        // updateHasPushMessages.
        if (getMenu() == null) return;
        // query the database off the UI thread
        new Thread(this::updateHasPushMessages).start();
    }

    private void updateShowPushWarning() {
        if (getMenu() == null) return;
        // On API 24 and above the warning follows areNotificationsEnabled; on older versions it is
        // always hidden.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ) {
            getMenu().findItem(R.id.warningShowPush).
                setVisible(!NotificationController.getInstance().getNotificationManager().areNotificationsEnabled());
        } else {
            getMenu().findItem(R.id.warningShowPush).setVisible(false);
        }
    }

    public void setPassAnimating(boolean isAnimating) {
        if (getMenu() == null) return;
        // The back-side item's visibility follows the argument: PASS_ANIM_UP_START shows it,
        // STACK_ANIM_EXPAND_COMPLETE hides it.
        PassUtils.postOnUi( () -> setBackSideVisible(isAnimating), 0);
    }

    public void setStackAnimating(boolean isAnimating) {
        if (getMenu() == null) return;
        // The add-pass item's visibility follows the argument: shown after the stack expands,
        // hidden while a pass animates up.
        PassUtils.postOnUi( () -> setAddPassVisible(isAnimating), 0);
    }



    public void showProgress(String progressText) {
        // Keeps at most one progress dialog; a second call leaves the first dialog and its text in
        // place.
        if (progressDialog!=null) return;
        progressDialog = PassUtils.showProgressDialog(this, progressText);
    }

    void requestInstallReferrer() {
        // Returns once the referrer was read successfully before; otherwise a connection is
        // started on the executor thread.
        if (getPreferences(MODE_PRIVATE).getBoolean(installReferrerKey, false)) {
            return;
        }
        InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
        backgroundExecutor.execute(() -> readReferrer(client));
    }

    void fetchInstallReferrer(InstallReferrerClient client) {
        // On success the referrer is posted as REFERRER_READY, so handleInstallReferrer runs on
        // the main thread through onEvent, and only then is the flag stored.
        client.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Responses other than OK leave the flag unset, so the lookup is tried again on a
                // later onCreate. The connection is ended either way.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    ReferrerDetails response;
                    try {
                        // A RemoteException ends the connection without storing the flag, so the
                        // lookup is tried again later.
                        response = client.getInstallReferrer();
                    } catch (RemoteException e) {
                        PassUtils.logError(e);
                        client.endConnection();
                        return;
                    }
                    EventBus.getDefault().post(new Event("REFERRER_READY",response.getInstallReferrer()));
                    Log.w("WALLET","Referrer API:"+ response.getInstallReferrer() );
                    getPreferences(MODE_PRIVATE)
                            .edit()
                            .putBoolean(installReferrerKey, true)
                            .apply();
                }
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });

    }

    public Menu getMenu() {
        return menu;
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    private void onAddPassClicked() {
        // An expanded stack is collapsed before scanning, as in the add-pass menu action and the
        // permission callback.
        if(passStack.isExpanded()) {
            passStack.resetScroll();
        }
        startCameraScan();
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    public void dismissProgress() {
        // Safe to call repeatedly: after the first dismissal the field is null and later calls
        // return at once.
        if (progressDialog == null) return;
        progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Language code cut to at most two letters and used to pick the localized help and privacy
        // pages.
        String lang = Locale.getDefault().getLanguage();
        // Example: a three-letter code such as "fil" becomes "fi", while "en" or "ru" stay as they
        // are.
        if (lang.length() > 2) lang = lang.substring(0, 2);
        // The Drive and catalogue items go through a connectivity check first. Style items set
        // both the stack's style and passStyleFilter, so a later refresh uses the same filter;
        // every branch ends by closing the drawer and returning true.
        if (id == R.id.uploadToGoogleDrive)  {
            ConnectivityChecker.checkInternet( this::handleUploadResult);
        }
        else if (id == R.id.downloadFromGoogleDrive)  {
            ConnectivityChecker.checkInternet( this::handleDownloadResult);
        }
        else if (id == R.id.allCardsMenu) {
            passStack.setPassStyle(null);
            passStyleFilter = null;
        } else if (id == R.id.boardingPassMenu) {
            passStack.setPassStyle("boardingPass");
            passStyleFilter = "boardingPass";
        } else if (id == R.id.couponMenu) {
            passStack.setPassStyle("coupon");
            passStyleFilter = "coupon";
        } else if (id == R.id.eventTicketMenu) {
            passStack.setPassStyle("eventTicket");
            passStyleFilter = "eventTicket";
        } else if (id == R.id.storeCardMenu) {
            passStack.setPassStyle("storeCard");
            passStyleFilter = "storeCard";
        } else if (id == R.id.genericMenu) {
            passStack.setPassStyle("generic");
            passStyleFilter = "generic";
        } else if (id == R.id.availableCardsMenu) {
            ConnectivityChecker.checkInternet( this::handleAvailableCards);
        } else if (id == R.id.about) {
            AboutDialog dlg = new AboutDialog();
            dlg.show(getSupportFragmentManager(), "ABOUT");
        } else if (id == R.id.menuHelp) {
            // Russian picks a separate support page; every other language gets the default one.
            String haddr = lang.toLowerCase().equals("ru") ? "rusupport" : "support";
            Uri address = Uri.parse("https://vendor.example/" + haddr);
            Intent openlink= new Intent(Intent.ACTION_VIEW).setData(address);
            startActivity(openlink);
        } else if (id == R.id.privacy) {
            // English maps to the bare privacy path; other languages append their code.
            String pp = lang.toLowerCase().equals("en") ? "" : lang;
            Uri address = Uri.parse("https://vendor.example/privacy/" + pp);
            Intent openlink= new Intent(Intent.ACTION_VIEW, address);
            startActivity(openlink);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }



    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Request code 1 is treated as the Drive sign-in result, and errors from handling it are
        // ignored. Any other code clears FLAG_SCANNING and is parsed as a ZXing result; a null
        // result means it was not a scan and goes to super.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    DriveBackupManager.getInstance().handleSignInResult(data);
                } catch(Exception ignore) {}
            }
        } else {
            PassUtils.clearFlags(PassUtils.FLAG_SCANNING);
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                // A cancelled scan has null contents and does nothing. Contents that do not match
                // WEB_URL after lower-casing throw into the catch and show the no-pass dialog.
                if(scanResult.getContents() != null) {
                    try {
                        String pathContents = scanResult.getContents();
                        if (!Patterns.WEB_URL.matcher(pathContents.toLowerCase()).matches())
                            throw new Exception("no URL");
                        showProgress( getString(R.string.strPassLoadingProcess) );

                        PassParser parser = new PassParser();
                        // The parser is captured by the callback, so importDownloadedPass reads
                        // the same parser's savedPass and info.
                        parser.downloadFile(pathContents, file -> importDownloadedPass(parser, pathContents, file));
                    } catch (Exception ex) {
                        showError(ex.getMessage());
                    }
                }
            } else { super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // if drawer is open, close it
        // else if expanded, reset scroll
        // else go back to up level
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(passStack.isExpanded()) {
            passStack.resetScroll();
        }
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppWallet.mainActivity and the Drive manager's activity are set before any dialogs or
        // events can need them.
        super.onCreate(savedInstanceState);

        realm = Realm.getDefaultInstance();
        AppWallet.mainActivity = this;
        DriveBackupManager.getInstance().setActivity(this);
        setContentView(R.layout.app_bar_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab;
        // getSupportActionBar can return null, and requireNonNull turns that into a
        // NullPointerException, which is caught and ignored.
        try {
            ab = getSupportActionBar();
            Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(false);
        } catch (NullPointerException ignore) {
        }

        setTitle(getResources().getString(R.string.app_name));
        drawerLayout = findViewById(R.id.drawer_layout);

        // Any drawer slide or opening disables the menu; closing re-enables it only while the
        // drawer is unlocked, because while a refresh runs or a pass is selected the drawer is
        // locked and those paths restore the menu themselves.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                super.onDrawerSlide(view,slideOffset);
                postMenuEnabled(false);
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                postMenuEnabled(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // re-enable the menu only while the drawer is unlocked
                if (drawerLayout != null && drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    postMenuEnabled(true);
                }
            }

        };
        // addDrawerListener is used on API 24 and above; older versions use the deprecated
        // setDrawerListener.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            drawerLayout.addDrawerListener(toggle);
        } else {
            drawerLayout.setDrawerListener(toggle);
        }
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        passStack = findViewById(R.id.passStack);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> onAddPassClicked());

        // Registered after passStack and fab are bound, since event handlers use passStack.
        EventBus.getDefault().register(this);

        syncDeviceState();
        showPassStackDelayed();

        fragmentManager = getSupportFragmentManager();

        // A referrer already held by AppWallet is imported now; otherwise a lookup is requested.
        // Clearing it afterwards keeps a recreated activity from importing the same pass again.
        String referrer = AppWallet.installReferrer;

        if(referrer != null) handleInstallReferrer(referrer);
        if(AppWallet.installReferrer == null) requestInstallReferrer();
        AppWallet.installReferrer = null;

        swipeRefresh = findViewById( R.id.refreshLayoutMain );

        swipeRefresh.setOnRefreshListener( this::onSwipeRefresh );


        // With importFromShared the pass opens on its front after 1000 ms; with serialID an event
        // is logged by source and the pass opens after 1000 ms. A missing isBackSide extra throws,
        // the exception is logged, and the pass is not opened.
        openedFromIntent = false;
        try {
            if (getIntent().getBooleanExtra("importFromShared", false)) {
                serialId = getIntent().getStringExtra("serialID");
                passTypeId = getIntent().getStringExtra("passTypeID");
                PassUtils.postOnUi(this::importSharedPass, 1000);
            } else if (getIntent().hasExtra("serialID")) {
                openedFromIntent = true;
                serialId = getIntent().getStringExtra("serialID");
                passTypeId = getIntent().getStringExtra("passTypeID");
                boolean isBackSide = getIntent().getStringExtra("isBackSide").equals("2");
                int eventSource = getIntent().getIntExtra("source", 0);
                // Source 101 logs event 8, 102 logs 34, 103 logs 31, and anything else, including
                // the default 0, logs 9.
                switch(eventSource) {
                    case 101:
                        PassEvent.insertEventForPass(8, passTypeId, serialId);
                        break;
                    case 102:
                        PassEvent.insertEventForPass(34, passTypeId, serialId);
                        break;
                    case 103:
                        PassEvent.insertEventForPass(31, passTypeId, serialId);
                        break;
                    default:
                        PassEvent.insertEventForPass(9, passTypeId, serialId);
                        break;
                }
                PassUtils.postOnUi(() -> openBackSideFromIntent(isBackSide), 1000);
            }
        } catch (Exception ex) {
            PassUtils.logError(ex);
        }
        PassUtils.postOnUi( this::checkHotFixLater,0);

        // The rate prompt is configured for at least 14 days and 10 launches, reminding every 2
        // days; only launches not made from a pass intent call monitor() and may show the dialog.
        AppRate rate = AppRate.with(this)
                .setInstallDays(14)
                .setLaunchTimes(10)
                .setRemindInterval(2)
                .setShowLaterButton(true);
        rate.setDebug(false);
        if (openedFromIntent) {
            AppRate.with(this).shouldShowRateDialog();
        } else {
            AppRate.with(this).monitor();
            AppRate.showRateDialogIfMeetsConditions(this);
            // show save to Google prompt
            if (realm.where(Pass.class).findAll().size() > 0) {
                int count;
                SharedPreferences prefs = PassUtils.getPrefs();
                count = prefs.getInt(PrefKeys.PROMPT_COUNT, 0);
                if(count <= 0) {
                    prefs.edit().putInt(PrefKeys.PROMPT_COUNT, 10).apply();
                    PassUtils.showAlertDialog(this, getString(R.string.strPromptSaveGoogelDrive),
                            getString(R.string.strSave), getString(R.string.strCancel), new DialogInterface.OnClickListener() {
                                    // Same as handleUploadResult, defined inside the listener so
                                    // its method reference is used after the connectivity check.
                                    private void handleUploadChoice(boolean res) {
                                        if (!res) {
                                            showNoInternetDialog();
                                        } else {
                                            DriveBackupManager.getInstance().setRationalePending(false);
                                            DriveBackupManager.getInstance().requestUpload();
                                        }}
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button starts the upload; cancelling does
                                    // nothing, and the countdown has already been reset.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ConnectivityChecker.checkInternet(this::handleUploadChoice);
                                    }
                                }
                            });
                }
                else {
                    prefs.edit().putInt(PrefKeys.PROMPT_COUNT, count-1).apply();
                }
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before the helpers that check getMenu() run; updateMenuState then
        // starts the background count for the history item.
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.action_bar_menu, menu);

        openBackSideItem = menu.findItem(R.id.actionOpenBackSide);
        Log.d("MainActivity", "onCreateOptionsMenu called");
        Log.d("MainActivity", "openBackSideAction: " + (openBackSideItem == null ? "null" : "live"));
        addPassItem = menu.findItem(R.id.actionAddPass);
        this.menu = menu;
        updateShowPushWarning();
        menu.findItem(R.id.warningShowPush).
                setVisible(!NotificationController.getInstance().getNotificationManager().areNotificationsEnabled());
        updateMenuState();
        menu.findItem(R.id.actionAddPass).setVisible(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The global reference is cleared first, so showNoPassDialog stops using this activity.
        // The isRegistered check avoids unregistering twice, and the Realm instance is closed only
        // if still open.
        AppWallet.mainActivity = null;
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (!realm.isClosed()) {
            realm.close();
        }
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event e) {
        // Delivered on the main thread. Events that reset pingCount keep RefreshWaitTask waiting
        // longer; RESET_PING_TIMER also sets pingStopped, which ends the ping loop in
        // refreshPasses.
        if(e == null) return;
        PassUtils.logEvent("MainActivity", "Received Event " + e.eventName );
        switch(e.eventName) {
            case "PUSH_SAVED":
            case "PASS_SELECTION_CHANGED ":
                // The drawer stays locked while a pass is selected or a refresh spinner is
                // running.
                setDrawerLockedState(NotificationController.getInstance().hasSelection()
                        || swipeRefresh.isRefreshing());
                updateMenuState();
                break;
            case "REFERRER_READY":
                handleInstallReferrer((String)e.data);
                break;
            case "PASS_ANIM_UP_START":
                setPassAnimating(true);
                setStackAnimating(false);
                break;
            case "STACK_ANIM_EXPAND_COMPLETE":
                setStackAnimating(true);
                setPassAnimating(false);
                break;
            case "EXPAND_STACK":
                passStack.collapseAll();
                break;
            case "PASS_DELETED_SUCCESS":
                StringPair passTypeAndSerial = (StringPair)e.data;
                passStack.removePass(passTypeAndSerial.second, passTypeAndSerial.first);
                break;
            case "REDRAW_PASS_STACK":
                passStack.setPassStyle(null);
                break;
            case "SHOW_PASS_AFTER_SCAN":
                // Posting defers the open until after the current event dispatch has returned.
                PassUtils.postOnUi( () -> showPassAfterScan(e), 0);
                break;
            case "UPDATE_PASS_DRAWER":
            case "CARD_REGISTRATION_COMPLETE":
            case "CARD_REFRESH_COMPLETE":
                pingCount = 0;
                break;
            case "DELETE_PASS_FROM_GOOGLE":
                DriveBackupManager.getInstance().requestDelete(((PassData)e.data).serialNumber,
                        ((PassData)e.data).passTypeIdentifier);
                break;
            case "RESET_PING_TIMER":
                pingCount = 0;
                pingStopped = true;
                break;
            case "STOP_GDRIVE_OPS":
                DriveBackupManager.getInstance().setRationalePending(true);
                break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            openedFromIntent = true;
            if (intent.hasExtra("serialID")) {
                serialId = intent.getStringExtra("serialID");
                passTypeId = intent.getStringExtra("passTypeID");
                boolean isBackSide = intent.getStringExtra("isBackSide").equals("2");
                int eventSource = intent.getIntExtra("source", 0);
                switch (eventSource) {
                    case 101:
                        PassEvent.insertEventForPass(8, passTypeId, serialId);
                        break;
                    case 102:
                        PassEvent.insertEventForPass(34, passTypeId, serialId);
                        break;
                    case 103:
                        PassEvent.insertEventForPass(31, passTypeId, serialId);
                        break;
                    default:
                        PassEvent.insertEventForPass(9, passTypeId, serialId);
                        break;
                 }
                View backSideCloseButton = AppWallet.backSideCloseButton;
                // An open back side is closed through its stored close button before the pass is
                // opened again 1000 ms later.
                if(backSideCloseButton != null) backSideCloseButton.callOnClick();
                PassUtils.postOnUi(() -> refreshPassesFromIntent(isBackSide), 1000);
            }
        } catch (Exception ex) {
            PassUtils.logError(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if(id == R.id.actionAddPass) {
            if(passStack.isExpanded()) {
                passStack.resetScroll();
            }
            startCameraScan();
        }
        else if (id == R.id.hasPushMessages) {
            // The history is filtered to the selected pass only when both parts are set; otherwise
            // it lists all messages.
            StringPair selection = NotificationController.getInstance().getSelection();
            HistoryDialogFragment dialog = new HistoryDialogFragment();
            if (selection.first != null && selection.second != null)
                dialog.setFilter(selection.second, selection.first);
            dialog.show(getSupportFragmentManager(),"PUSH_HISTORY");
        }
        else if(id == R.id.actionOpenBackSide) {
            StringPair selection = NotificationController.getInstance().getSelection();
            // The cache key is the SHA-256 hex of passTypeIdentifier followed by serialNumber, so
            // selection ("t", "5") looks up sha256Hex("t5"); a null part contributes the text
            // "null", and an uncached drawer shows nothing.
            String typeAndSerial = selection.first + selection.second;
            String drawerId = PassUtils.sha256Hex(typeAndSerial);
            currentDrawer = DrawerCache.getInstance().getDrawer(drawerId);
            if(currentDrawer != null) currentDrawer.showBackSideWithTracking();
        }
        else if (id == R.id.warningReceivePush) {
            NoReceivePushDialog dlg = new NoReceivePushDialog();
            dlg.show(getSupportFragmentManager(),"NO_RECEIVE_PUSH");
        }
        else if (id == R.id.warningShowPush) {
            NoShowPushDialog dlg = new NoShowPushDialog();
            dlg.show(getSupportFragmentManager(),"NO_SHOW_PUSH");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Clears FLAG_FOREGROUND, which onResume sets again.
        PassUtils.clearFlags(PassUtils.FLAG_FOREGROUND);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // A scan is started only when the permission result grants the camera
        // (PassUtils.isPermissionGranted).
        if (requestCode == 201
                && PassUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.CAMERA)) {
            if(passStack.isExpanded()) {
                passStack.resetScroll();
            }
            startCameraScan();
        }
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);


    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notifications with id 105 for the current selection are cancelled, and the show-push
        // warning is re-checked on each resume; any exception there is ignored.
        PassUtils.setFlags(PassUtils.FLAG_FOREGROUND);
        NotificationController notificationController = NotificationController.getInstance();
        try {
            notificationController.cancelNotifications(notificationController.selection.second,
                    notificationController.selection.first, 105);
            updateShowPushWarning();
        } catch (Exception ignore) {}

    }



    @Override
    protected void onStart() {
        super.onStart();
        // The event is logged only when the activity was not opened from a pass intent. The flag
        // is cleared, so later starts log again.
        if(!openedFromIntent) {
            PassEvent.insertEvent(2);
        }
        openedFromIntent = false;
    }

    @Override
    protected void onStop() {
        // Logs event 3 on every stop and resets AppWallet.busyCount to 0.
        PassEvent.insertEvent(3);
        AppWallet.busyCount = 0;
        super.onStop();
    }

    public void setPassDrawer(PassDrawer drawer) {
        // Stores the drawer that the back-side action uses until it is replaced.
        currentDrawer = drawer;
    }

    public void setDrawerLockedState(boolean lockDrawer) {
        // Does nothing before onCreate binds the layout; the change is posted so the refresh
        // threads may call it.
        if(drawerLayout==null) return;
        PassUtils.postOnUi( () -> setDrawerLocked(lockDrawer), 0);
    }

}
