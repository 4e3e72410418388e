package state;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide notification bookkeeping shared by the services and the notification controller.
 */
public class AppState {

    /**
     * Dismiss keys ({@code passKey + "_102"}) of relevant-date notifications already shown; a key
     * is dropped when its notification is dismissed or cancelled, so it may be shown again.
     */
    public static final ConcurrentHashMap<String, String> dateNotificationKeys = new ConcurrentHashMap<>();

    /**
     * Dismiss hashes ({@code passHash + "101"}) of geofence notifications already shown.
     */
    public static final ConcurrentHashMap<String, String> shownNotifications = new ConcurrentHashMap<>();
}
