/*
 * Listens on the default EventBus for pass events once the singleton exists, since its constructor
 * registers it. A SERIALS_RECEIVER event carries a PassBundle; for each serial with a local record
 * the pass is downloaded from its web service, the saved and downloaded copies are compared field
 * group by field group, and the new copy is saved. Changed fields whose changeMessage holds "%@"
 * become pending notifications: the pass's old ones are cleared through NotificationController,
 * each group's are added, then postPending sends them. Registration events add or remove Pass
 * records in LocalPassStore, and a card unregister event goes to PushManager.
 */
package app.drive;

import com.elsania.wallet.Common.Event;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;

import pass.Pass;
import pass.PassBundle;
import pass.PassParser;

import util.PassUtils;
import util.ResultCallback;

import store.LocalPassStore;

/**
 * Reacts to event bus events; 'SERIALS_RECEIVER' carries a PassBundle whose
 * passes are downloaded again and compared with the saved ones.
 */

public class PassSyncer {
    private static volatile PassSyncer instance;

    PassSyncer() {
        EventBus.getDefault().register(this);
    }

    /**
     * Builds one notification for a field: changeType holds the field index, and the field's
     * trimmed value, localized when localizedStrings has it as a key, replaces every "%@" in
     * changeMessage. For example, changeMessage "Gate now %@" with value "B12" gives "Gate now
     * B12". A missing "value" or "changeMessage" throws inside the try and yields null, which
     * callers skip.
     */
    private NotificationController.PendingNotification buildChangeField(int fieldIndex, PassParser pass, String fieldsGroupKey, JSONObject changedField) {
        try {
            NotificationController.PendingNotification pendingNotification = new NotificationController.PendingNotification();
            pendingNotification.notificationId = -1;
            pendingNotification.serialNumber = pass.info.serialNumber;
            pendingNotification.pass = pass;
            pendingNotification.passTypeId = pass.info.passTypeIdentifier;
            pendingNotification.changeType = fieldIndex;
            pendingNotification.fieldGroup = fieldsGroupKey;
            String value = changedField.getString("value").trim();
            String localizedValue = pass.localizedStrings.containsKey(value) ? pass.localizedStrings.get(value) : value;
            // A key mapped to null would make String.replace throw, so it becomes an empty string
            // and the notification is still built.
            if (localizedValue == null) {
                localizedValue = "";
            }
            pendingNotification.value = changedField.getString("changeMessage").replace("%@", localizedValue);
            // source is 2 for back fields and 1 for every other group.
            pendingNotification.source = fieldsGroupKey.equals("backFields") ? 2 : 1;
            pendingNotification.label = changedField.has("label") ? changedField.getString("label") : null;
            if (pendingNotification.label != null) {
                pendingNotification.label = pass.localizedStrings.containsKey(pendingNotification.label) ? pass.localizedStrings.get(pendingNotification.label) : pendingNotification.label;
            }
            return pendingNotification;
        } catch (Exception e) {
            return null;
        }
    }

    private void updatePassFromMessage(PassBundle passBundle) {
        fetchPassUpdates(passBundle.webServiceUrl, passBundle.passTypeIdentifier, passBundle.serialNumbers);

    }

    /**
     * Old notifications for the pass are removed before any group is compared, so only changes
     * found now are posted. A group missing from either copy counts as an empty array, so each
     * field of a group that only the new copy has is compared against nothing.
     */
    private void applyPassChanges(PassParser oldPass, PassParser newPass) {

        JSONObject newPassJson = newPass.getStyleObject();
        JSONObject oldPassJson = oldPass.getStyleObject();
        NotificationController.getInstance().removeForPass(newPass.info.serialNumber, newPass.info.passTypeIdentifier);
        try {

            collectFieldChanges(newPass, "auxiliaryFields", oldPassJson.has("auxiliaryFields") ? oldPassJson.getJSONArray("auxiliaryFields") : new JSONArray(), newPassJson.has("auxiliaryFields") ? newPassJson.getJSONArray("auxiliaryFields") : new JSONArray());

            collectFieldChanges(newPass, "backFields", oldPassJson.has("backFields") ? oldPassJson.getJSONArray("backFields") : new JSONArray(), newPassJson.has("backFields") ? newPassJson.getJSONArray("backFields") : new JSONArray());

            collectFieldChanges(newPass, "headerFields", oldPassJson.has("headerFields") ? oldPassJson.getJSONArray("headerFields") : new JSONArray(), newPassJson.has("headerFields") ? newPassJson.getJSONArray("headerFields") : new JSONArray());

            collectFieldChanges(newPass, "secondaryFields", oldPassJson.has("secondaryFields") ? oldPassJson.getJSONArray("secondaryFields") : new JSONArray(), newPassJson.has("secondaryFields") ? newPassJson.getJSONArray("secondaryFields") : new JSONArray());

            collectFieldChanges(newPass, "primaryFields", oldPassJson.has("primaryFields") ? oldPassJson.getJSONArray("primaryFields") : new JSONArray(), newPassJson.has("primaryFields") ? newPassJson.getJSONArray("primaryFields") : new JSONArray());

            // Posting once after all five groups sends every group's notifications together; an
            // exception from getJSONArray skips this call and is only logged.
            NotificationController.getInstance().postPending();

        } catch (Exception e) {
            PassUtils.logError(e);
        }
    }

    /**
     * Fields are matched by position. With an old length of 2 and a new length of 4, index 2 goes
     * to the else branch, which still needs a changeMessage with "%@", while index 3 takes the
     * first branch, which builds a notification without that check.
     */
    private void collectFieldChanges(PassParser newPass, String fieldsGroupKey, JSONArray oldJSONArray, JSONArray newJSONArray) {
        String oldField;
        List<NotificationController.PendingNotification> pendingNotifications = new ArrayList();
        for (int i = 0; i < newJSONArray.length(); i++) {
            try {
                JSONObject newField = newJSONArray.getJSONObject(i);
                if (oldJSONArray.length() < i) {
                    NotificationController.PendingNotification pendingNotification = buildChangeField(i, newPass, fieldsGroupKey, newField);
                    if (pendingNotification != null) {
                        pendingNotifications.add(pendingNotification);
                    }
                } else {
                    // At i equal to the old length there is no old field, so the new one counts
                    // as changed.
                    if (oldJSONArray.length() > i) {
                        oldField = oldJSONArray.getJSONObject(i).toString();
                    } else {
                        oldField = "";
                    }
                    // The whole JSON text is compared, so any difference in the field counts as a
                    // change, but only fields whose changeMessage contains "%@" produce a
                    // notification.
                    if (!newField.toString().equals(oldField)) {
                        if (newField.has("changeMessage") && newField.getString("changeMessage").contains("%@")) {
                            NotificationController.PendingNotification pendingNotification2 = buildChangeField(i, newPass, fieldsGroupKey, newField);
                            if (pendingNotification2 != null) {
                                pendingNotifications.add(pendingNotification2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A bad entry is logged and the loop goes on with the next index.
                PassUtils.logError(e);
            }
        }
        // Back fields get extra handling because adding or removing one at the front shifts every
        // index, which the loop above reports as many changes.
        if (fieldsGroupKey.equals("backFields")) {
            try {
                // Example: old [A, B] and new [C, A, B]; dropping C leaves [A, B], equal to old,
                // so the list is replaced by a single notification for C at index 0. remove(0)
                // changes the array passed in.
                if (newJSONArray.length() > oldJSONArray.length() && newJSONArray.length() - oldJSONArray.length() == 1) {
                    JSONObject newField2 = newJSONArray.getJSONObject(0);
                    newJSONArray.remove(0);
                    if (newJSONArray.toString().equals(oldJSONArray.toString())) {
                        pendingNotifications.clear();
                        NotificationController.PendingNotification pendingNotification3 = buildChangeField(0, newPass, fieldsGroupKey, newField2);
                        if (pendingNotification3 != null) {
                            pendingNotifications.add(pendingNotification3);
                        }
                    }
                }
                // If the first block shortened newJSONArray it now matches old in length and this
                // test fails. Example: old [X, A, B] and new [A, B]; dropping X makes them equal,
                // so a front removal yields no notification at all.
                if (newJSONArray.length() < oldJSONArray.length() && oldJSONArray.length() - newJSONArray.length() == 1) {
                    oldJSONArray.remove(0);
                    if (newJSONArray.toString().equals(oldJSONArray.toString())) {
                        pendingNotifications.clear();
                    }
                }
            } catch (Exception e2) {
            }
        }
        // Adding only after the backFields check means cleared notifications never reach
        // NotificationController.
        for (NotificationController.PendingNotification pendingNotification4 : pendingNotifications) {
            NotificationController.getInstance().add(pendingNotification4);
        }
    }

    public static synchronized PassSyncer getInstance() {
        if (instance == null) {
            synchronized (PassSyncer.class) {
                instance = new PassSyncer();
            }
        }
        return instance;
    }

    /**
     * Loads each serial's saved copy. When a local record exists, the pass is fetched from
     * webServiceUrl + "/v1/passes/" + passTypeId + "/" + serial. Serials without a local record
     * are skipped.
     */
    public void fetchPassUpdates(String webServiceUrl, String passTypeId, ArrayList<String> serialNumbers) {
        // Each serial gets its own pair of parsers, one for the download and one for the saved
        // copy, both captured by the callback below.
        for (final String serialNumber : serialNumbers) {
            final PassParser pass = new PassParser();
            final PassParser old = new PassParser();
            // skipImages is a static flag set only around loading the saved copy, so the download is
            // parsed with it false.
            PassParser.skipImages = true;
            final boolean foundSaved = old.loadSavedPass(passTypeId, serialNumber);
            PassParser.skipImages = false;
            Pass localRecord = Pass.findBySerialAndPassType(passTypeId, serialNumber);
            if (localRecord != null) {
                String urlString = webServiceUrl + "/v1/passes/" + passTypeId + "/" + serialNumber;
                // The record's last update time, formatted as an HTTP date, or null when it has
                // none, is passed to downloadPass together with the saved copy's auth token.
                String startString = localRecord.getUpdateDate() != null ? PassUtils.formatHttpDate(localRecord.getUpdateDate()) : null;
                pass.downloadPass(urlString, old.info.authToken, startString, new ResultCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        // A non-null result is compared with the saved copy only when it parses
                        // and a saved copy was loaded, but parseAndSave runs on it either way; the
                        // two events below are posted only for a null result.
                        if (result != null) {
                            if (pass.loadPass(result) && foundSaved) {
                                applyPassChanges(old, pass);
                            }
                            pass.parseAndSave(result, true, false);
                            return;
                        }
                        EventBus.getDefault().post(new Event("PASS_IS_SAVED", null));
                        EventBus.getDefault().post(new Event("CARD_REFRESH_COMPLETE", null));
                    }
                });
            }
        }
    }

    /**
     * A PASSTYPE push names a pass type whose passes changed. The web services of the saved passes
     * of that type are asked which serials changed; each answer comes back as SERIALS_RECEIVER.
     */
    public void syncPassType(String passTypeIdentifier) {
        LocalPassStore.getInstance().requestChangedSerials(passTypeIdentifier);
    }

    /**
     * Only the first Pass found with this type is removed; the Realm instance opened here is
     * closed before returning.
     */
    void deletePassesOfType(String passTypeId) {
        Realm realm = Realm.getDefaultInstance();
        Pass passRead = realm.where(Pass.class).equalTo("passTypeIdentifier", passTypeId).findFirst();
        if (passRead != null) {
            LocalPassStore.getInstance().remove(passRead);
        }
        realm.close();
    }

    /**
     * Maps the event name to a code, then acts on the code: 0 adds event.data to LocalPassStore, 1
     * and 2 remove it, 3 starts the update for a PassBundle, and 4 unregisters the pass through
     * PushManager. Code 5 and unknown names do nothing.
     */
    @Subscribe
    public void onEvent(Event event) {
        int c;
        String eventName = event.eventName;
        switch (eventName) {
            case "CARD_UNREGISTER_COMPLETE":
                c = 4;
                break;
            case "PUSH_REGISTRATION_COMPLETE":
                c = 0;
                break;
            case "CARD_REGISTRATION_FAIL":
                c = 2;
                break;
            case "PUSH_UNREGISTER_COMPLETE":
                c = 5;
                break;
            case "SERIALS_RECEIVER":
                c = 3;
                break;
            case "CARD_REGISTRATION_COMPLETE":
                c = 1;
                break;
            default:
                c = -1;
                break;
        }
        // event.data is cast to the type each case expects, so data of another type throws
        // ClassCastException.
        switch (c) {
            case 0:
                Pass pass = (Pass) event.data;
                LocalPassStore.getInstance().add(pass);
                return;
            case 1:
            case 2:
                LocalPassStore.getInstance().remove((Pass) event.data);
                return;
            case 3:
                PassBundle bundle = (PassBundle) event.data;
                updatePassFromMessage(bundle);
                break;
            case 4: {
                Pass passToDelete = (Pass) event.data;
                PushManager.getInstance().unregisterPass(passToDelete);
                break;
            }
            default:
                return;
        }
    }
}
