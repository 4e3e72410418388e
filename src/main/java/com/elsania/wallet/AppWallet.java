/*
 * Sets up process-wide state when the app process starts and keeps a background worker running.
 * onCreate registers an unlock receiver on API 24+, quiets Volley logging, and initializes core
 * and support modules. It then sets the default Realm configuration, the language code, the
 * connectivity checker, a main-thread handler and a notification channel. Next it schedules a
 * persisted periodic job on API 26+ or starts a service on older versions, and creates several
 * singletons. The static fields hold references that other classes read. appContext must be
 * assigned before detectLanguage runs, because that method reads it.
 */
package com.elsania.wallet;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.android.volley.VolleyLog;
import com.elsania.wallet.Services.UserPresentReceiver;
import com.elsania.wallet.Services.WalletServiceJob;

import util.PassUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import base.BaseApplication;

import support.SupportInitializer;

import app.drive.PassSyncer;
import app.drive.PingTimer;
import app.drive.NotificationController;
import app.drive.PushManager;

import backside.GroupPagerDialog;

import com.elsania.wallet.Services.WalletService;

import core.CoreInitializer;

import network.ConnectivityChecker;

import pass.DatabaseMigration;

import store.LocalPassStore;

public class AppWallet extends BaseApplication {
    /**
     * Stays null below API 24; otherwise holds the registered receiver until onTerminate
     * unregisters and clears it.
     */
    BroadcastReceiver userPresentReceiver = null;

    public static MainActivity mainActivity;
    public static GroupPagerDialog groupPagerDialog;
    public static Button backSideCloseButton;
    public static int busyCount;
    public static Bitmap passSnapshot;
    public static String installReferrer;
    /**
     * Null until onCreate assigns it, so any read before the application's onCreate gets null.
     */
    public static Context appContext;
    /**
     * Lowercased language part of the current locale, for example "en" for "en_US"; recomputed on
     * every configuration change.
     */
    public static String languageCode;
    /**
     * Declared volatile so the handler assigned in onCreate is visible to threads that post to the
     * main looper.
     */
    public static volatile Handler mainHandler;

    /**
     * The flag and the version are written by two separate apply() calls, so each is committed on
     * its own rather than together.
     */
    public static void saveAppVersion(String version) {
        PassUtils.getPrefs().edit().putBoolean("APP_VERSION_CHECK", true).apply();
        PassUtils.getPrefs().edit().putString("APP_VERSION", version).apply();
    }

    /**
     * Reads the first entry of the locale list on API 24+ and the single legacy locale before
     * that. Only the part before the first underscore is kept, so "pt_br" becomes "pt", while "en"
     * with no underscore is kept whole.
     */
    private void detectLanguage() {
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            language = appContext.getResources().getConfiguration().getLocales().get(0).toString().toLowerCase();
        } else {
            language = appContext.getResources().getConfiguration().locale.toString().toLowerCase();
        }
        int separatorIndex = language.indexOf("_");
        if (separatorIndex == -1) {
            languageCode = language;
            return;
        }
        languageCode = language.substring(0, separatorIndex);
    }

    /**
     * Notification channels exist only from API 26, so older versions return at once. When a
     * channel with the same id already exists, the system keeps the user's changes to its
     * settings.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "Card Keeper";
        String description = "Notifications for electronic passes, coupons, loyalty cards and boarding passes";
        String CHANNEL_ID = "wallet_union";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);
        mChannel.setBypassDnd(true);
        mChannel.setShowBadge(true);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // The array alternates wait and vibrate durations in milliseconds: wait 100, vibrate 200,
        // wait 300, and so on.
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * MultiDex.install has to run here, before onCreate and before any class from a secondary dex
     * file is loaded.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Recomputes languageCode so a change of system language takes effect without restarting the
     * process.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        detectLanguage();
    }

    /**
     * appContext must be set before detectLanguage and the job scheduling below, which both read
     * it. The Realm default configuration set here is what later Realm.getDefaultInstance calls
     * use, as in ShareActivity and SplashActivity.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            userPresentReceiver = new UserPresentReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(userPresentReceiver, filter);
        }

        VolleyLog.TAG = "CK Volley";
        VolleyLog.DEBUG = false;
        CoreInitializer.init(this);
        appContext = getApplicationContext();
        SupportInitializer.init(this);
        Realm.init(this);
        // Realm compares this schema version with the one stored on disk and runs
        // DatabaseMigration to bring older files up to it.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(26)
                .migration(new DatabaseMigration())
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);

        detectLanguage();
        ConnectivityChecker.init(this, util.PassUtils.connectivityCheckUrl());
        mainHandler = new Handler(getMainLooper());
        createNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
            // The same id 4096 is checked with getPendingJob and used to schedule the job. A job
            // that is already pending is therefore left alone rather than rescheduled on every
            // start.
            if (jobScheduler != null && jobScheduler.getPendingJob(4096) == null) {
                ComponentName componentName = new ComponentName(appContext, WalletServiceJob.class);
                JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(4096, componentName);
                // The interval is the platform minimum for periodic jobs, and setPersisted keeps
                // the job across reboots.
                jobInfoBuilder.setPeriodic(JobInfo.getMinPeriodMillis()).setPersisted(true);
                jobScheduler.schedule(jobInfoBuilder.build());
            }
        } else {
            // Below API 26 a started service takes the place of the periodic job.
            Intent passWatchdog = new Intent(appContext, WalletService.class);
            startService(passWatchdog);
        }
        // The return values are discarded; these calls only make sure each singleton is
        // constructed during startup.
        PushManager.getInstance();
        PingTimer.getInstance();
        LocalPassStore.init();
        PassSyncer.getInstance();
        NotificationController.getInstance();
    }

    /**
     * Unregisters only a receiver that was actually registered, and clears the field so a second
     * call does nothing.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (userPresentReceiver != null) {
                unregisterReceiver(userPresentReceiver);
                userPresentReceiver = null;
            }
        }
    }
}
