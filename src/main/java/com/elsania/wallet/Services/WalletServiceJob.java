/*
 * Periodic job that notifies about passes whose relevant date is near. onStartJob starts a thread
 * that queries Realm for passes with a relevantDate and geofencing enabled. It keeps those whose
 * window of relevantTimeBefore before to relevantTimeAfter after the date contains the current
 * time, closes Realm, then posts one notification with source 102 per kept pass. A "SEND_CHECKIN"
 * event follows if the screen is interactive, and the job then reports itself finished. jobStarted
 * and jobCancelled are shared between the system callbacks and the job thread.
 */
package com.elsania.wallet.Services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.elsania.wallet.Common.Event;
import com.elsania.wallet.R;

import util.PassUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

import config.PrefKeys;

import app.drive.DrawerCache;
import app.drive.NotificationController;

import pass.Pass;
import pass.PassParser;

import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.common.ConnectionResult;

@TargetApi(21)
public class WalletServiceJob extends JobService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = WalletServiceJob.class.getSimpleName();
    /**
     * Volatile because the flags are written in the system callbacks and read on the job thread.
     */
    volatile boolean jobStarted = false;
    volatile boolean jobCancelled = false;

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        PassUtils.logEvent(TAG, "Job started!");
        jobStarted = true;
        startJobThread(jobParameters);
        return jobStarted;
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        PassUtils.logEvent(TAG, "Job cancelled before being completed.");
        jobCancelled = true;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        jobFinished(jobParameters, jobStarted);
        return jobStarted;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Cancellation is checked before and after the refresh. A cancel that arrives during the
     * refresh still stops the check-in and the final jobFinished.
     */
    private void runJob(final JobParameters params) {

        if (jobCancelled) {
            return;
        }

        refreshRelevantPasses();
        if (jobCancelled) {
            return;
        }

        PowerManager powerManager = (PowerManager) (getApplicationContext().getSystemService(POWER_SERVICE));
        // The check-in event is posted only while the device is interactive.
        if (powerManager.isInteractive()) {
            EventBus.getDefault().post(new Event("SEND_CHECKIN", null));
        }

        // Cleared before jobFinished so a later onStopJob does not request a reschedule.
        jobStarted = false;
        jobFinished(params, false);
    }

    private void refreshRelevantPasses() {
        // The Realm is opened and closed on this job thread. Only plain values are carried past
        // close() in RelevantPass items.
        Realm realm = Realm.getDefaultInstance();

        // Execute the query
        RealmResults<Pass> results = realm.where(Pass.class).isNotNull("relevantDate").
                                equalTo("geoFenceEnabled", true).findAll();
        PassUtils.logEvent(TAG, "refreshRelevantPasses called");
        Date now = new Date();
        ArrayList<RelevantPass> save_list = new ArrayList<>();

        for (Pass p : results) {
            // The relevant date string is taken from getRelevantDate and parsed; null or
            // unparseable values skip the pass.
            String strRelevantDate = p.getRelevantDate();
            if (strRelevantDate != null) {
                Date relevantDate = PassUtils.parseDate(strRelevantDate);
                if (relevantDate != null) {
                    long relevantStart, relevantEnd, now_ts;
                    // With hypothetical before and after values of 3,600,000 ms each, a 12:00 date
                    // is relevant from 11:00 to 13:00 inclusive.
                    relevantStart = relevantDate.getTime() - PrefKeys.relevantTimeBefore;
                    relevantEnd = relevantDate.getTime() + PrefKeys.relevantTimeAfter;
                    now_ts = now.getTime();
                    if (now_ts >= (long) relevantStart && now_ts <= (long) relevantEnd) {
                        String serialnumber = p.getSerialNumber();
                        String passtype_id = p.getPassTypeId();
                        // This key becomes the notification id and dismissHash. The "_102" suffix
                        // matches source 102.
                        String dismissHash = DrawerCache.passKey(serialnumber, passtype_id)
                                + "_102";
                        RelevantPass item = new RelevantPass(serialnumber,dismissHash,passtype_id,relevantDate);
                        save_list.add(item);
                    }
                }
            }
        }
        realm.close();

        for (RelevantPass item:save_list) {
            showRelevantNotifications(item.getSerialNumber(),item.getPassTypeId(),item.getNotificationId(),item.getRelevantDate());
        }

    }

    /**
     * Builds and posts one relative-date notification. A failure is logged so the remaining passes
     * are still notified.
     */
    private void showRelevantNotifications(String serialnumber,String passtype_id,String notificationId,Date relevantDate) {
        PassUtils.logEvent("WalletService", "showRelevantNotifications called");
        NotificationController notifications = NotificationController.getInstance();
        try {
            // The notification is suppressed only when a flag is set and the controller's
            // selection is this exact pass. An exception in this check is ignored and the
            // notification goes ahead.
            if (PassUtils.isAnyFlagSet()) {
                if (notifications.selection.first.equals(passtype_id) && notifications.selection.second
                        .equals(serialnumber)) {
                    return; // dont send if flag is set.
                }
            }
        } catch (Exception ignore) {
        }

        try {
            PassParser parser = new PassParser();
            if (parser.loadSavedPass(passtype_id, serialnumber)) {
                final NotificationController.PendingNotification want = new NotificationController.PendingNotification();
                // The value shows the relevant date relative to now, formatted by PassUtils.
                want.value = PassUtils.formatRelativeDate(relevantDate);
                want.serialNumber = serialnumber;
                want.passTypeId = passtype_id;
                want.source = 102;
                want.changeType = 102;
                want.label = getString(R.string.strRelDate);
                want.pass = parser;
                want.fieldGroup = "headerFields";
                want.dismissHash = notificationId;

                NotificationController.getInstance().add(want);
                NotificationController.getInstance().postPending();
            }

        } catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * onStartJob runs on the main thread, so the Realm query and notifications run on a new
     * thread.
     */
    private void startJobThread(final JobParameters params) {
        // run on a background thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runJob(params);
            }
        });
        thread.start();
    }

}
