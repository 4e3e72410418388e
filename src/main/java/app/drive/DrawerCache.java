/*
 * Keeps one shared cache of Views and PassDrawer objects, each in its own HashMap keyed by the
 * string passKey builds. getInstance creates the instance on first call, and every caller then
 * reads and writes the same two maps. A view stays fixed per key until it is removed or cleared,
 * while putDrawer overwrites drawers.
 */
package app.drive;

import android.os.Build;
import android.view.View;

import com.elsania.wallet.Views.PassDrawer;

import util.PassUtils;

import java.util.HashMap;
import java.util.Map;

public class DrawerCache {
    private static volatile DrawerCache instance;
    private final HashMap<String, View> views = new HashMap();
    private final HashMap<String, PassDrawer> drawers = new HashMap();

    /**
     * The method itself is synchronized, so the first caller creates the instance and every later
     * caller gets that same object.
     */
    public static synchronized DrawerCache getInstance() {
        if (instance == null){
            synchronized (DrawerCache.class) {
                instance = new DrawerCache();
            }
        }
        return instance;
    }

    /**
     * The key is the SHA-256 hex of the pass type identifier followed by the serial number, with
     * no separator.
     */
    public static String passKey(String serialNumber, String passTypeIdentifier) {
        // serialNumber is the first parameter but is hashed second, so passKey("12", "pass.x")
        // hashes "pass.x12".
        return PassUtils.sha256Hex(passTypeIdentifier + serialNumber);
    }

    public void clearViews() {
        views.clear();
    }

    public void removeDrawer(String key) {
        drawers.remove(key);
    }

    /**
     * Returns null both for an absent key and for a key stored with a null drawer.
     */
    public PassDrawer getDrawer(String key) {
        if (!drawers.containsKey(key)) {
            return null;
        }
        return this.drawers.get(key);
    }

    public View getView(String key) {
        if (!views.containsKey(key)) {
            return null;
        }
        return this.views.get(key);
    }

    public boolean hasView(String key) {
        return views.containsKey(key);
    }

    /**
     * For an existing key, replaceDrawer swaps in the value and put then writes it again, so
     * either way the map ends up holding value.
     */
    public void putDrawer(String key, PassDrawer value) {
        if (drawers.containsKey(key)) {
            replaceDrawer(key, value);
        }
        drawers.put(key, value);
    }

    /**
     * The first view stored for a key wins; later values are dropped until removeView or
     * clearViews takes it out.
     */
    public void putView(String key, View value) {
        if (views.containsKey(key)) {
            return;
        }
        views.put(key, value);
    }

    public void removeView(String key) {
        views.remove(key);
    }

    public void replaceDrawer(String key, PassDrawer value) {
        if (!drawers.containsKey(key)) {
            return;
        }
        // Map.replace exists only from API level N; older devices take the copy path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            drawers.replace(key, value);
            return;
        }
        // Copies every entry, swapping in value where the key matches, then refills drawers from
        // the copy, giving the same map replace would.
        HashMap<String, PassDrawer> tmpMap = new HashMap();
        for (Map.Entry<String, PassDrawer> entry : drawers.entrySet()) {
            String k = entry.getKey();
            PassDrawer v = entry.getValue();
            if (k.equals(key)) {
                tmpMap.put(k, value);
            } else {
                tmpMap.put(k, v);
            }
        }
        drawers.clear();
        drawers.putAll(tmpMap);
        tmpMap.clear();
    }
}
