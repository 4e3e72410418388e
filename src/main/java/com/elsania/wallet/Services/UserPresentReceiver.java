package com.elsania.wallet.Services;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.elsania.wallet.Common.Event;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by AppWallet for ACTION_USER_PRESENT. When the user unlocks the device and location
 * access is allowed (it may have been granted in the settings meanwhile), the watchdog service is
 * told so that it registers its geofences.
 */
public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (!Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            return;
        }
        // Only fine location is checked; the event reaches only subscribers registered on the
        // default bus at this moment.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(new Event("LOCATIONS_ACCESS_ALLOWED", null));
        }
    }
}
