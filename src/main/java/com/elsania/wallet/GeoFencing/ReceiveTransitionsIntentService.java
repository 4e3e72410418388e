/*
 * Turns geofence transition intents into pass notifications. The request id of each triggering
 * fence is split into a pass hash and a position, and the pass is looked up. The fence is skipped
 * if a notification keyed by that hash plus "101" was already recorded in
 * AppState.shownNotifications, if PassUtils.isAnyFlagSet() returns true, or if no pass matches.
 * Otherwise the saved pass is loaded and a pending notification with source 101 is queued and
 * posted. The key is then recorded so later transitions for the same pass stay silent.
 */
package com.elsania.wallet.GeoFencing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elsania.wallet.R;

import java.util.List;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import util.PassUtils;

import app.drive.NotificationController;

import pass.Pass;
import pass.PassParser;

import state.AppState;

public class ReceiveTransitionsIntentService extends IntentService {

    /**
     * The class's simple name is passed as the IntentService name, which names its worker thread.
     */
    public ReceiveTransitionsIntentService() {
        super(ReceiveTransitionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event;
        // An event with an error is dropped before any fence is read.
        event = GeofencingEvent.fromIntent(intent);
        // An event with an error yields no triggering fences, so nothing is processed.
        if (event.hasError()) {
            return;
        }
        List<Geofence> geofences = event.getTriggeringGeofences();

        // Fences are handled one by one, so a failure on one does not stop the rest.
        for (Geofence geofence : geofences) {
            processGeofence(geofence);
        }
    }

    private void processGeofence(Geofence geofence) {
        Log.d("ReceiveTransitionIntent", "processGeofence called");

        int position;
        Pass pass;
        String dismissHash;
        try {
            // The fence id has the form <pass hash>___<position>
            String fence_id = geofence.getRequestId();
            // Only the first "___" splits the id, so "abc___2" gives hash "abc" and position 2. An
            // id without it makes indexOf return -1, and substring(0, -1) throws, which the catch
            // below handles.
            String hash = fence_id.substring(0, fence_id.indexOf("___"));
            position = Integer.parseInt(fence_id.substring(fence_id.indexOf("___") + 3));
            pass = Pass.findByPassHash(hash);
            // For hash "abc" the key is "abc101". The same key is checked here, stored after
            // posting, and set as the notification's dismissHash.
            dismissHash = hash + "101";
            if (AppState.shownNotifications.containsKey(dismissHash)) {
                return; // event already fired.
            }

            if (PassUtils.isAnyFlagSet()) {
                return; // dont send if flag is set.
            }

            if (pass == null) {
                return; // not found.
            }
        } catch (Exception e) {
            showToast(this, e.getMessage());
            PassUtils.logError(e);
            return;
        }

        try {
            PassParser parser = new PassParser();

            // A notification is built only when the saved pass loads. The same parser is then
            // attached to it.
            if (parser.loadSavedPass(pass.getPassTypeId(), pass.getSerialNumber())) {
                final NotificationController.PendingNotification want = new NotificationController.PendingNotification();
                // The position parsed from the fence id selects which relevant text of the pass is
                // shown.
                want.value = Pass.getRelevantTextAt(pass, position);
                want.serialNumber = pass.getSerialNumber();
                want.passTypeId = pass.getPassTypeId();
                want.source = 101;
                want.changeType = 101;
                want.label = getString(R.string.strGeoPoint);
                want.pass = parser;
                want.fieldGroup = "headerFields";
                want.dismissHash = dismissHash;
                NotificationController.getInstance().add(want);
                NotificationController.getInstance().postPending();
                // The key is stored only after add and postPending return. If either throws, the
                // exception is swallowed and a later transition can try again.
                AppState.shownNotifications.put(dismissHash, "");
            }

        } catch (Exception ignore) {
        }

    }

    /**
     * onHandleIntent runs on the worker thread, so the toast is posted to the main looper.
     */
    private void showToast(final Context context, final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


}
