/*
 * Records app events in Realm and later uploads them in one batch. insertEvent and
 * insertEventForPass each open the default Realm, insert one PassEvent inside a transaction and
 * always close the instance, dropping the event if anything fails. uploadEvents reads every stored
 * event on a background thread and turns them into a JSON payload with device details. It then
 * deletes them from Realm and posts the payload, recording the time of the upload when the result
 * arrives.
 */
package pass;

import android.os.Build;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.pass_PassEventRealmProxyInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiClient;
import config.PrefKeys;
import util.DeviceInfo;
import util.PassUtils;
import util.ResultCallback;

/**
 * Event for logging and telemetry
 */
public class PassEvent extends RealmObject implements pass_PassEventRealmProxyInterface {

    /**
     * Realm persists these fields; the realmGet$/realmSet$ overrides at the bottom read and write
     * them directly.
     */
    private Long id;
    private Date date;
    private String passTypeId;
    private String passUrl;
    private String serialNo;
    private String authToken;

    public PassEvent() { }
    public Long getEventId() { return realmGet$id(); }
    public String getPassTypeId(){ return realmGet$passTypeId(); }
    public String getPassUrl(){ return realmGet$passUrl(); }
    public String getSerialNo() { return realmGet$serialNo(); }
    public String getAuthToken() { return realmGet$authToken(); }
    public Date getDate() { return realmGet$date(); }

    public PassEvent(Long id, String passTypeId, String passUrl,
                     String serialNo, String authToken) {
        realmSet$id(id);
        // A Date holds an instant, so the UTC calendar does not change the stored value; the UTC
        // text appears only when uploadEvents formats it.
        realmSet$date(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
        realmSet$passTypeId(passTypeId);
        realmSet$passUrl(passUrl);
        realmSet$serialNo(serialNo);
        realmSet$authToken(authToken);
    }

    /**
     * This method inserts an event into the realm activity DB
     */
    public static void insertEvent(int eventId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // Events with no pass store empty strings rather than null for the pass fields.
            PassEvent pe = new PassEvent(Long.valueOf(eventId), "", "", "", "");
            realm.insert(pe);
            realm.commitTransaction();
        } catch (Exception ex) {
            // If beginTransaction or insert fails, the open transaction is rolled back so the
            // partial write is discarded; the failure is swallowed and the event is lost.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            realm.close();
        }
    }

    /**
     * This method inserts an event into the realm activity DB
     */
    public static void insertEventForPass(int eventId, String passTypeId, String serialNumber) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // An empty serial number means the event concerns a pass type only, so no pass lookup
            // is made and the URL, serial and token are stored as empty strings.
            if (!"".equals(serialNumber)) {
                // If no pass matches, findFirst gives null and the getPassUrl call below throws
                // before any transaction starts, so the catch stores nothing.
                Pass pass = Pass.findBySerialAndPassType(passTypeId, serialNumber);

                realm.beginTransaction();
                PassEvent pe = new PassEvent(Long.valueOf(eventId), passTypeId, pass.getPassUrl(), serialNumber, pass.getAuthToken());
                realm.insert(pe);
                realm.commitTransaction();
            } else {
                realm.beginTransaction();
                PassEvent pe = new PassEvent(Long.valueOf(eventId), passTypeId, "", "", "");
                realm.insert(pe);
                realm.commitTransaction();
            }
        } catch (Exception ex) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Returns at once; the work runs on a new thread, which opens its own Realm instance because
     * Realm instances cannot be shared across threads.
     */
    public static void uploadEvents() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                RealmResults<PassEvent> passEventList = realm.where(PassEvent.class).findAll();
                // With no stored events nothing is sent, and the instance is closed here since
                // this return comes before the try block and its finally.
                if (passEventList.isEmpty()) { realm.close(); return; }
                try {

                    JSONArray jsonArray = new JSONArray();
                    // The Z in the pattern is a quoted literal, not a zone field, so the time zone
                    // must be set to GMT below for the text to match it.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    for (PassEvent passEvent : passEventList) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("eventId", passEvent.getEventId());
                        jsonObject.put("eventDTS", sdf.format(passEvent.getDate()));

                        // Null pass fields are sent as empty strings so every event object has the
                        // same four string keys.
                        String passTypeId = passEvent.getPassTypeId() == null ? "" : passEvent.getPassTypeId();
                        jsonObject.put("passTypeId", passTypeId);

                        String passUrl = passEvent.getPassUrl() == null ? "" : passEvent.getPassUrl();
                        jsonObject.put("passURL", passUrl);

                        String serialNo = passEvent.getSerialNo() == null ? "" : passEvent.getSerialNo();
                        jsonObject.put("serialNo", serialNo);
                        String authToken = passEvent.getAuthToken() == null ? "" : passEvent.getAuthToken();
                        jsonObject.put("authToken", authToken);
                        jsonArray.put(jsonObject);
                    }
                    if (passEventList.size() > 0) {
                        JSONObject eventRecord = new JSONObject();
                        eventRecord.put("events", jsonArray);
                        eventRecord.put("modelNumber", Build.MANUFACTURER + " " + Build.MODEL);
                        eventRecord.put("androidVersion", Build.VERSION.RELEASE);
                        eventRecord.put("appVersion", "3.0.10");

                        // Clear out the events, we're sending them now
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // delete(PassEvent.class) removes every stored event. It runs
                                // after the JSON array is built because the live passEventList
                                // empties once the delete commits. The deletion does not wait for
                                // or depend on the post below.
                                realm.delete(PassEvent.class);
                            }
                        });

                        // Send the payload
                        ApiClient.getInstance().post("logevents", new DeviceInfo().build(), eventRecord, new ResultCallback<JSONObject>() {
                            // Runs when the post returns a result and saves the current
                            // epoch-millisecond time under LAST_EVENT_UPLOAD.
                            @Override
                            public void onResult(JSONObject result) {
                                // Remember when the events were last sent
                                PassUtils.getPrefs().edit().putLong(PrefKeys.LAST_EVENT_UPLOAD, new Date().getTime()).apply();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Errors are ignored
                } finally {
                    // Closes the thread's Realm instance whether the upload finished or an
                    // exception was swallowed.
                    realm.close();
                }
            }
        });
        thread.start();
    }

    @Override public void realmSet$date(Date value) { date = value; }
    @Override public String realmGet$authToken() { return authToken; }
    @Override public String realmGet$passTypeId() { return passTypeId; }
    @Override public String realmGet$passUrl() { return passUrl; }
    @Override public void realmSet$passUrl(String value) { this.passUrl = value; }
    @Override public void realmSet$authToken(String value) { this.authToken = value; }
    @Override public void realmSet$serialNo(String value) { this.serialNo = value; }
    @Override public void realmSet$id(Long value) { this.id = value; }
    @Override public String realmGet$serialNo() { return serialNo; }
    @Override public Date realmGet$date() { return date; }
    @Override public Long realmGet$id() { return id; }
    @Override public void realmSet$passTypeId(String passTypeId) { this.passTypeId = passTypeId; }
}
