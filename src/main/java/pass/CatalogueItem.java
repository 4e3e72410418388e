package pass;

import io.realm.Realm;
import io.realm.RealmObject;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiClient;
import util.DeviceInfo;
import util.PassUtils;
import util.ResultCallback;

/**
 * An entry of the pass catalogue served by the relay server, kept in Realm so the list shows at
 * once and is refreshed in the background.
 */
public class CatalogueItem extends RealmObject {

    /**
     * Fetches the catalogue from the relay server ("catalogue") and replaces every stored item in
     * one transaction, on a worker thread. The reply holds the items in its "catalogue" array;
     * a failed call leaves the stored items as they are.
     */
    public static void reloadCatalogue() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance()
                        .get("catalogue", new DeviceInfo().build(), new ResultCallback<JSONObject>() {
                            @Override
                            public void onResult(final JSONObject result) {
                                if (null != result) {
                                    // The reply may come on the UI thread; Realm writes go to a
                                    // thread of their own.
                                    new Thread(() -> storeCatalogue(result)).start();
                                }
                            }
                        });
            }
        }).start();
    }

    private static void storeCatalogue(final JSONObject result) {
        final Realm realm = Realm.getDefaultInstance();
        try {
            final JSONArray list = result.getJSONArray("catalogue");
            realm.beginTransaction();
            realm.delete(CatalogueItem.class);
            for (int i = 0; i < list.length(); i++) {
                final JSONObject entry = list.getJSONObject(i);
                final CatalogueItem item = new CatalogueItem();
                item.title = entry.optString("title", null);
                item.description = entry.optString("description", null);
                item.longDescription = entry.optString("longDescription", null);
                item.logoUrl = entry.optString("logoUrl", null);
                item.url = entry.optString("url", null);
                item.passUrl = entry.optString("passUrl", null);
                item.featured = entry.optBoolean("featured", false);
                realm.insert(item);
            }
            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            PassUtils.logError(ex);
        } finally {
            realm.close();
        }
    }

    String title;
    String description;
    String longDescription;
    String logoUrl;
    String url;
    String passUrl;
    /**
     * Featured items are listed first.
     */
    boolean featured;

    public CatalogueItem() { }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getLongDescription() { return longDescription; }
    public String getLogoUrl() { return logoUrl; }
    public String getUrl() { return url; }
    public String getPassUrl() { return passUrl; }
    public boolean isFeatured() { return featured; }
}
