package app.drive;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elsania.wallet.AppWallet;
import com.elsania.wallet.Common.Event;
import com.elsania.wallet.MainActivity;
import com.elsania.wallet.R;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

import util.PassUtils;
import util.UrlCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pass.DeviceRecord;
import pass.PassEvent;
import pass.PassParser;
import pass.StringPair;

import state.AppState;

/**
 * Manages the Android notifications for pass changes.
 *
 * Responsibilities:
 *  - Queue incoming {@link PendingNotification} events (pending list).
 *  - Group pending notifications per pass using a composite key so that multiple updates
 *    from one pass are presented in a single notification.
 *  - Build and post Android notifications using RemoteViews (long + short view).
 *  - Save received data as {@link DeviceRecord} entries in the local Realm database.
 *  - Register dismiss receivers for the date and sides sources.
 *  - Track the currently selected pass pair for in-app navigation.
 *
 * Singleton — accessed via {@link #getInstance()}.
 */
public class NotificationController {


    /** Lazily constructed singleton instance. */
    private static volatile NotificationController instance;

    /** Monotonically increasing notification ID counter. */
    private int lastId = 0;

    /**
     * Currently selected (passTypeId, serialNumber) pair.
     * Updated by {@link #setSelection} and cleared by {@link #clearSelection}.
     */
    public StringPair selection = new StringPair();

    /** Android NotificationManagerCompat — posts and cancels notifications. */
    private final NotificationManagerCompat notificationManager;

    /**
     * Flat list of all PendingNotifications currently queued; used for duplicate checks.
     */
    private final List<PendingNotification> pending = Collections.synchronizedList(new ArrayList<>());

    /**
     * Pending notifications grouped by a composite key ({@code "passKey_source"}).
     * All entries for the same pass+source are batched into one Android notification
     * (displayed in the expanded view). The key pattern:
     * {@code DrawerCache.passKey(serialNumber, passTypeId) + "_" + source}.
     * For sources 1 and 2 the group key always uses {@code "_3"}.
     */
    private final Map<String, ArrayList<PendingNotification>> pendingByKey = new ConcurrentHashMap<>();

    /**
     * Constructor — registers two broadcast receivers:
     * <ul>
     *   <li>{@code "dismissReceiver_DATE"} → inserts event 35 and removes the dismiss hash
     *       from {@link AppState#dateNotificationKeys}.</li>
     *   <li>{@code "dismissReceiver_SIDES"} → inserts event 7.</li>
     * </ul>
     */
    NotificationController() {
        notificationManager = NotificationManagerCompat.from(AppWallet.appContext);
        final BroadcastReceiver datedismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dismissing a date notification records event 35 for the pass; extras missing
                // from the intent reach insertEventForPass as null.
                PassEvent.insertEventForPass(35, intent.getStringExtra("passTypeID"), intent.getStringExtra("serialNumber"));
                // Dropping the dismiss hash lets the same date notification be raised again later;
                // a missing "dhash" extra removes nothing useful.
                AppState.dateNotificationKeys.remove(intent.getStringExtra("dhash"));
            }
        };
        final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every dismiss broadcast registered under the SIDES action records event 7,
                // whatever its source extra says.
                PassEvent.insertEventForPass(7, intent.getStringExtra("passTypeID"), intent.getStringExtra("serialNumber"));
            }
        };
        // Only the DATE and SIDES actions get receivers here; deletes broadcast as ALL, GEO or
        // BEACON reach no receiver registered by this constructor.
        registerAppReceiver(datedismissReceiver, "dismissReceiver_DATE");
        registerAppReceiver(dismissReceiver, "dismissReceiver_SIDES");
    }

    /**
     * Registers {@code receiver} for {@code action} so that it only receives broadcasts
     * sent by this application (Context.RECEIVER_NOT_EXPORTED where available).
     */
    private static void registerAppReceiver(final BroadcastReceiver receiver, final String action) {
        // From API 33 a runtime receiver must declare whether it is exported; flag 4 is passed for
        // that case and older releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppWallet.appContext.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppWallet.appContext.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * Inserts {@code n} into {@link #pendingByKey} under a composite group key.
     *
     * Grouping logic:
     * <ul>
     *   <li>{@link #pendingByKey} batches items by {@code passKey + "_" + source} so that
     *       {@link #postPending()} can build a single combined notification per group.</li>
     *   <li>Sources 1 and 2 both get the key suffix {@code "_3"} so they collapse into a
     *       single notification.</li>
     * </ul>
     */
    private synchronized void enqueue(final PendingNotification n) {
        // The group key starts from the same passKey that cancelNotifications and postPending use
        // as the notification tag, so the three must stay in step.
        final String passKey = DrawerCache.passKey(n.serialNumber, n.passTypeId);
        // Sources 1 and 2 share suffix "_3" with source 3, so all side changes for one pass land
        // in one notification; for a pass with key "K", sources 1, 2 and 3 all give "K_3".
        String key = n.source == 1 || n.source == 2 ? passKey + "_" + 3 : passKey + "_" + n.source;
        // The method is synchronized, so the contains/get/put sequence cannot interleave with
        // another enqueue, though postPending also holds this lock.
        if (pendingByKey.containsKey(key)) {
            final ArrayList<PendingNotification> existing = pendingByKey.get(key);
            existing.add(n);
            // Removing and re-putting the same list leaves the map holding the same list as
            // before.
            pendingByKey.remove(key);
            pendingByKey.put(key, existing);
        } else {
            // A new group always starts with exactly one element, so postPending never meets an
            // empty list from this path.
            final ArrayList<PendingNotification> tmp = new ArrayList<>();
            tmp.add(n);
            pendingByKey.put(key, tmp);
        }
    }

    /**
     * Returns the singleton {@link NotificationController} instance.
     * Initialises it lazily on first call.
     */
    public static NotificationController getInstance() {
        // The first check skips the lock once the instance exists; volatile makes the fully built
        // instance visible to other threads.
        if (instance == null) {
            synchronized (NotificationController.class) {
                if (instance == null) {
                    instance = new NotificationController();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new auto-incrementing notification ID.
     * Thread-safe via {@code synchronized}.
     */
    private synchronized int nextId() {
        // Pre-increment makes the first id 1; the counter is never reset while the process lives.
        return ++lastId;
    }

    /**
     * Adds {@code n} to the pending queue and immediately enqueues it.
     * Silently drops duplicates: if the same (serialNumber, passTypeId, fieldGroup,
     * changeType) combination is already in {@link #pending} and the changeType is
     * not 101, 102 or 103, the new item is discarded.
     */
    public void add(final PendingNotification n) {
        // The enqueued flag is reset on every add and is not read anywhere in this class.
        n.enqueued = false;
        // Iterating a synchronizedList without holding its lock is not guarded against concurrent
        // modification by removeForPass or removeMatching.
        for (final PendingNotification p : pending) {
            // A duplicate needs all four of passTypeId, serialNumber, fieldGroup and changeType to
            // match; null ids or fieldGroup on the incoming item throw here.
            if (n.passTypeId.equals(p.passTypeId) &&
                    n.serialNumber.equals(p.serialNumber) &&
                    n.fieldGroup.equals(p.fieldGroup) &&
                    n.changeType == p.changeType &&
                    p.changeType != 102 &&
                    p.changeType != 103 &&
                    p.changeType != 101) {
                // A duplicate is dropped before an id is taken, so ids are only used by accepted
                // items.
                return;
            }
        }
        n.notificationId = nextId();
        pending.add(n);
        // The item goes both into the flat list used for duplicate checks and into the group map
        // used for posting.
        enqueue(n);
    }

    /**
     * Removes every pending notification whose serial number equals {@code serialId} and whose
     * pass type equals {@code passTypeID}, then cancels every source-specific Android
     * notification variant for the pass.
     */
    void removeForPass(final String serialId, final String passTypeID) {
        // The survivors list is rebuilt first and then swapped into pending so that no removal
        // happens while iterating.
        final List<PendingNotification> tmp = Collections.synchronizedList(new ArrayList<>());
        for (final PendingNotification pn : pending) {
            // An item is kept unless both its serial and its pass type match the given pass.
            if (!(pn.serialNumber.equals(serialId) && pn.passTypeId.equals(passTypeID))) {
                tmp.add(pn);
            }
        }
        pending.clear();
        pending.addAll(tmp);
        tmp.clear();
        // Source 4 cancels every tag variant for the pass: "_3", "_101", "_103" and "_102".
        cancelNotifications(serialId, passTypeID, 4);
    }

    /**
     * Returns the Android {@link NotificationManagerCompat} manager.
     */
    public NotificationManagerCompat getNotificationManager() {
        return notificationManager;
    }

    /**
     * Returns a defensive copy of the current pass selection.
     */
    public StringPair getSelection() {
        return new StringPair(selection.first, selection.second);
    }

    /**
     * Cancels the Android notification(s) associated with {@code source} for the pass
     * identified by {@code (serialNumber, passTypeID)}.
     *
     * Notification tag scheme: {@code passKey + "_" + suffix} where:
     * <ul>
     *   <li>1/2/3 → {@code "_3"}</li>
     *   <li>101 → {@code "_101"}</li>
     *   <li>102 → {@code "_102"} — also clears the {@link AppState#dateNotificationKeys} entry</li>
     *   <li>103 → {@code "_103"}</li>
     *   <li>4 → 3, 101, 103, 102</li>
     *   <li>105 → 101, 103, 102</li>
     * </ul>
     */
    public synchronized void cancelNotifications(final String serialNumber, final String passTypeID, final int source) {
        // A null id on either side makes this a silent no-op and cancels nothing.
        if (serialNumber == null || passTypeID == null) {
            return;
        }
        // Tags are built as passKey + "_" + suffix, matching the group keys built in enqueue; each
        // is posted with notification id 1.
        final String baseKey = DrawerCache.passKey(serialNumber, passTypeID) + "_";
        switch (source) {
            case 1:
            case 2:
            case 3:
                notificationManager.cancel(baseKey + "3", 1);
                break;
            case 101:
                notificationManager.cancel(baseKey + "101", 1);
                break;
            case 102:
                notificationManager.cancel(baseKey + "102", 1);
                // The date notification key is the same string as the "_102" tag, so cancelling it
                // also drops it from the date-key store.
                AppState.dateNotificationKeys.remove(baseKey + "102");
                break;
            case 103:
                notificationManager.cancel(baseKey + "103", 1);
                break;
            default:
                // The nested switch covers the combined cases; any other source cancels
                // nothing.
                switch (source) {
                    case 4:
                        notificationManager.cancel(baseKey + "3", 1);
                        notificationManager.cancel(baseKey + "101", 1);
                        notificationManager.cancel(baseKey + "103", 1);
                        notificationManager.cancel(baseKey + "102", 1);
                        AppState.dateNotificationKeys.remove(baseKey + "102");
                        break;
                    case 105:
                        // 105 clears the 101, 103 and 102 variants but leaves the "_3" side
                        // notification in place.
                        notificationManager.cancel(baseKey + "101", 1);
                        notificationManager.cancel(baseKey + "103", 1);
                        notificationManager.cancel(baseKey + "102", 1);
                        AppState.dateNotificationKeys.remove(baseKey + "102");
                        break;
                }
                break;
        }
    }

    /**
     * Removes all pending notifications matching
     * {@code (serialNumber, passTypeId, fieldGroup, changeType)} from the pending list.
     *
     * Pending notifications with change type 101, 102 or 103 are dropped from the list as well.
     *
     * @return {@code true} if at least one matching notification was found.
     */
    public boolean removeMatching(final String serialNumber, final String passTypeId, final String fieldGroup, final int changeType) {
        final List<PendingNotification> tmp = new ArrayList<>();
        boolean hit = false;
        // Pending items of type 101, 102 or 103 are never copied into tmp, so every call drops
        // them whatever the arguments.
        for (final PendingNotification pn : pending) {
            boolean isRegional = false;
            switch (pn.changeType) {
                case 101:
                case 102:
                case 103:
                    isRegional = true;
                    break;
            }
            if (!isRegional) {
                if (pn.serialNumber.equals(serialNumber)) {
                    if (pn.passTypeId.equals(passTypeId)) {
                        if (pn.fieldGroup.equals(fieldGroup)) {
                            // Only a full four-field match counts as a hit; that item is skipped
                            // with continue and not kept.
                            if (pn.changeType == changeType) {
                                hit = true;
                                continue;
                            }
                        }
                    }
                }
                tmp.add(pn);
            }
        }
        // The survivor list replaces pending only after the loop, so the list is never changed
        // while it is being iterated.
        pending.clear();
        pending.addAll(tmp);
        tmp.clear();
        return hit;
    }

    /**
     * Builds the collapsed (short) RemoteViews for a notification group.
     * Shows the pass icon, title, and the change value in the date slot — no field rows.
     * Used as the "content" view in the notification drawer.
     */
    private RemoteViews buildShortView(final List<PendingNotification> ln) {
        final RemoteViews rv = new RemoteViews(AppWallet.appContext.getPackageName(), R.layout.notification_layout);
        // Any failure, such as an empty list or a null pass, leaves a partly filled view; the
        // error is logged.
        try {
            final PendingNotification n = ln.get(0);
            Bitmap icon = n.pass.getIcon();
            // The logo stands in when the pass has no icon.
            if (icon == null) {
                icon = n.pass.getLogo();
            }
            rv.setImageViewBitmap(R.id.notificationIconImage, icon);
            rv.setTextViewText(R.id.notificationTitle, n.pass.info.title);
            // The date slot shows the first item's value with "%%" reduced to "%"; it is not
            // URL-decoded as it is in the long view.
            rv.setTextViewText(R.id.notificationDate, n.value.replaceAll("%%", "%"));
            rv.removeAllViews(R.id.fieldsContainer);
        } catch (Exception e) {
            PassUtils.logError(e);
        }
        return rv;
    }

    /**
     * Clears the selection and removes the pass drawer from the UI.
     * Also posts {@code "PASS_SELECTION_CHANGED "} via EventBus.
     */
    public void clearSelection() {
        // The selection is cleared even when no activity is present; the UI update and event are
        // skipped in that case.
        selection.first = selection.second = null;
        final MainActivity activity = AppWallet.mainActivity;
        if (activity != null) {
            activity.setPassDrawer(null);
            // The event name includes a trailing space, and subscribers must match it exactly.
            EventBus.getDefault().post(new Event("PASS_SELECTION_CHANGED ", null));
        }
    }

    /** Returns {@code true} if both serialNumber and passTypeId are non-null in the selection. */
    public boolean hasSelection() {
        return selection.first != null && selection.second != null;
    }

    /**
     * Saves {@code record} to the local Realm database.
     *
     * Used from the Realm transaction in {@link #buildLongView}.
     */
    private static void saveRecord(final DeviceRecord record, final Realm db) {
        db.copyToRealm(record);
    }

    /**
     * Builds the expanded (long) RemoteViews for a notification group.
     *
     * For each {@link PendingNotification} in {@code ln}:
     * <ol>
     *   <li>Inflates a {@code notification_item} row with the field label and value.</li>
     *   <li>Sanitises the value ({@code %%} → {@code %}, {@code '} → {@code "}, newlines → {@code <br>}).</li>
     *   <li>Saves a {@link DeviceRecord} to Realm through a Realm transaction.</li>
     *   <li>Posts {@code "PUSH_SAVED"} via EventBus.</li>
     * </ol>
     *
     * Values equal to {@code "IS_CHANGED"} show {@code passIsChanged} instead of
     * the decoded value.
     */
    private RemoteViews buildLongView(final List<PendingNotification> ln) {
        // The long view has a side effect: each item in the group is saved as a DeviceRecord and a
        // "PUSH_SAVED" event is posted, once per item.
        final RemoteViews rv = new RemoteViews(AppWallet.appContext.getPackageName(), R.layout.notification_layout);
        try {
            final PendingNotification n = ln.get(0);
            Bitmap icon = n.pass.getIcon();
            if (icon == null) {
                icon = n.pass.getLogo();
            }
            rv.setImageViewBitmap(R.id.notificationIconImage, icon);
            rv.setTextViewText(R.id.notificationTitle, n.pass.info.title);
            // The date slot shows the time the view was built rather than the time of the change.
            rv.setTextViewText(R.id.notificationDate, PassUtils.formatLocalDateTime(new Date()));
            rv.removeAllViews(R.id.fieldsContainer);
            for (final PendingNotification n2 : ln) {
                final RemoteViews r = new RemoteViews(AppWallet.appContext.getPackageName(), R.layout.notification_item);
                r.setTextViewText(R.id.labelView, n2.label);
                String fieldValue = n2.value;
                // The "IS_CHANGED" marker shows a localized string in place of a value.
                if ("IS_CHANGED".equals(fieldValue)) {
                    fieldValue = PassUtils.getString(R.string.passIsChanged);
                } else {
                    // Spaces are turned into "%20" before decoding and back to spaces afterwards;
                    // for example "a b%%" decodes to "a b" followed by "%%" reduced to "%".
                    fieldValue = UrlCodec.decode(fieldValue.replace(" ", "%20")).toString().replace("%20", " ").replaceAll("%%", "%");
                }
                r.setTextViewText(R.id.valueView, fieldValue);
                rv.addView(R.id.fieldsContainer, r);
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // If both icon and logo are null, compress throws and the catch ends the loop, so
                // the remaining items get neither a row nor a saved record.
                icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
                final byte[] imageBytes = bos.toByteArray();
                // The stored value is built from the raw value, not the decoded one: "%%" becomes
                // "%", single quotes become double quotes, and real newlines and literal "\n"
                // become "<br>".
                String recordValue = n2.value.replaceAll("%%", "%").replace("'", "\"").replace("\n", "<br>").replace("\\n", "<br>");
                final DeviceRecord record = new DeviceRecord(n.pass.info.title, recordValue, imageBytes, n2.serialNumber, n2.passTypeId);
                // Each item opens its own Realm transaction on the default instance, and closes
                // that instance after it.
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(db -> saveRecord(record, db));
                }
                EventBus.getDefault().post(new Event("PUSH_SAVED", null));
            }
        } catch (Exception e) {
            Log.d("Ntf.Controller", "getNotificationWidgetLong: " + e.getMessage());
        }
        return rv;
    }

    /**
     * Stores the selected pass.
     *
     * Also notifies the in-app pass drawer via {@link MainActivity#setPassDrawer} and
     * always posts {@code "PASS_SELECTION_CHANGED "} so the UI updates.
     *
     * @param passTypeId   the selected pass's type identifier.
     * @param serialNumber the selected pass's serial number.
     */
    public void setSelection(String passTypeId, String serialNumber) {
        this.selection.first = passTypeId;
        this.selection.second = serialNumber;
        try {
            AppWallet.mainActivity.setPassDrawer(DrawerCache.getInstance().getDrawer(DrawerCache.passKey(serialNumber, passTypeId)));
        } catch (final Exception e) {
            PassUtils.logError(e);
        } finally {
            EventBus.getDefault().post(new Event("PASS_SELECTION_CHANGED ", new Object()));
        }
    }

    /**
     * Drains {@link #pendingByKey} and posts a single Android notification per group.
     *
     * For each key in the map:
     * <ol>
     *   <li>Cancels any notification already posted under the key and removes the group from the map.</li>
     *   <li>Sorts items so that backFields come after other field groups.</li>
     *   <li>Skips posting if {@link PassUtils#isAnyFlagSet()} is true and the notified pass
     *       is the currently selected one.</li>
     *   <li>Builds a content intent targeting {@link MainActivity} with all routing
     *       extras so tapping the notification opens the correct pass.</li>
     *   <li>Creates a delete intent broadcasting {@code "dismissReceiver_"} plus the source type.</li>
     *   <li>Posts via {@link NotificationManagerCompat#notify}.</li>
     * </ol>
     */
    @SuppressLint({"UnspecifiedImmutableFlag"})
    public synchronized void postPending() {
        // The map is drained one key at a time, so groups added on another thread during the loop
        // are also posted before the method returns.
        while (!pendingByKey.isEmpty()) {
            try {
                final String key = (String) pendingByKey.keySet().toArray()[0];
                // The previous notification under this tag is cancelled before the group is
                // rebuilt, so a replaced group shows only the new items.
                notificationManager.cancel(key, 1);
                final ArrayList<PendingNotification> ln = pendingByKey.get(key);
                // The group is removed before any step that can skip or fail, so a skipped or
                // failing group is dropped and the loop cannot spin on it.
                pendingByKey.remove(key);
                if (ln.size() <= 0) {
                    continue;
                }
                // The comparator puts "backFields" after every other group; two different non-back
                // groups compare as -1 both ways, which is not a consistent ordering.
                Collections.sort(ln, new Comparator<PendingNotification>() {
                    @Override
                    public int compare(final PendingNotification lhs, final PendingNotification rhs) {
                        if (lhs.fieldGroup.equals(rhs.fieldGroup)) {
                            return 0;
                        }
                        if (lhs.fieldGroup.equals("backFields")) {
                            return 1;
                        }
                        return -1;
                    }
                });
                final PendingNotification n = ln.get(0);
                // The check compares serialNumber with selection.second and passTypeId with
                // selection.first; PassStack hands setSelection the type first, then the serial.
                if (PassUtils.isAnyFlagSet() && n.serialNumber.equals(selection.second) && n.passTypeId.equals(selection.first)) {
                    continue;
                }
                Bitmap bmpIcon = n.pass.getIcon();
                if (bmpIcon == null) {
                    bmpIcon = n.pass.getLogo();
                }
                // Notifications post on channel "wallet_union", and the count shown is the group
                // size.
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppWallet.appContext, "wallet_union")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(bmpIcon)
                        .setAutoCancel(true).setNumber(ln.size()).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_MAX).setGroupSummary(false);
                final Intent notificationIntent = new Intent(AppWallet.appContext, MainActivity.class);
                notificationIntent.putExtra("serialID", n.serialNumber);
                notificationIntent.putExtra("passTypeID", n.passTypeId);
                notificationIntent.putExtra("isBackSide", String.valueOf(n.source));
                notificationIntent.putExtra("source", n.source);
                notificationIntent.putExtra("dhash", n.dismissHash);
                // A unique action keeps each content intent distinct, so earlier PendingIntents
                // are not reused with stale extras.
                notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request code comes from the current millis cast to int.
                    contentIntent = PendingIntent.getActivity(AppWallet.appContext, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                } else {
                    contentIntent = PendingIntent.getActivity(AppWallet.appContext, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                }
                mBuilder.setContentIntent(contentIntent);
                final RemoteViews shortViews = buildShortView(ln);
                // Building the long view here is where the group's records get written to Realm.
                final RemoteViews largeViews = buildLongView(ln);
                mBuilder.setCustomBigContentView(largeViews);
                mBuilder.setCustomContentView(shortViews);
                final int source = n.source;
                String CHANGE_SOURCE_ACTION;
                // The delete action is chosen by source; sources 1, 2 and 3 fall through to SIDES.
                switch (source) {
                    case 4:
                        CHANGE_SOURCE_ACTION = "dismissReceiver_" + "ALL";
                        break;
                    case 101:
                        CHANGE_SOURCE_ACTION = "dismissReceiver_" + "GEO";
                        break;
                    case 102:
                        CHANGE_SOURCE_ACTION = "dismissReceiver_" + "DATE";
                        break;
                    case 103:
                        CHANGE_SOURCE_ACTION = "dismissReceiver_" + "BEACON";
                        break;
                    default:
                        CHANGE_SOURCE_ACTION = "dismissReceiver_" + "SIDES";
                        break;
                }
                final Intent swipeIntent = new Intent(CHANGE_SOURCE_ACTION);
                // Binding the broadcast to this package lets it reach the not-exported receivers.
                swipeIntent.setPackage(AppWallet.appContext.getPackageName());
                swipeIntent.putExtra("hash", key);
                swipeIntent.putExtra("serialNumber", n.serialNumber);
                swipeIntent.putExtra("passTypeID", n.passTypeId);
                swipeIntent.putExtra("source", n.source);
                swipeIntent.putExtra("dhash", n.dismissHash);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request code comes from the group key, so each notification's delete
                    // intent keeps its own pass in its extras.
                    mBuilder.setDeleteIntent(PendingIntent.getBroadcast(AppWallet.appContext, key.hashCode(), swipeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    mBuilder.setDeleteIntent(PendingIntent.getBroadcast(AppWallet.appContext, key.hashCode(), swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                final Notification note = mBuilder.build();
                // Posting uses the group key as the tag with id 1, the same pair cancelled at the
                // top of this loop and by cancelNotifications.
                notificationManager.notify(key, 1, note);
            } catch (final Exception e) {
                PassUtils.logError(e);
            }
        }
    }

    /**
     * Inner model class that represents one pending change notification.
     *
     * {@code notificationId} is assigned by {@link NotificationController#nextId()}.
     * {@code dismissHash} is passed through the content and dismiss intents.
     */
    public static class PendingNotification {
        /**
         * dismissHash defaults to empty rather than null, so the intents always carry a string.
         */
        public String dismissHash = "";
        public String serialNumber;
        public String passTypeId;
        public String fieldGroup;
        public String label;
        public String value;
        public int changeType;
        public int source;
        public PassParser pass;
        int notificationId;
        boolean enqueued;
    }
}
