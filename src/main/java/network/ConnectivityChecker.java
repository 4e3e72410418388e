package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.ResultCallback;

/**
 * Answers "is the internet reachable?" by requesting a probe URL (a setting, see
 * PassUtils.connectivityCheckUrl) off the main thread. The answer always arrives on the main
 * thread. Without a probe URL the device's network state alone decides.
 */
public final class ConnectivityChecker {
    private static final int TIMEOUT_MS = 5000;

    private static Context appContext;
    private static String probeUrl;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ConnectivityChecker() {
    }

    public static void init(Context context, String url) {
        appContext = context.getApplicationContext();
        probeUrl = url;
    }

    public static void checkInternet(ResultCallback<Boolean> callback) {
        executor.execute(() -> {
            boolean online = isOnline();
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(online));
        });
    }

    private static boolean isOnline() {
        if (!hasNetwork()) return false;
        if (probeUrl == null || probeUrl.isEmpty()) return true;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(probeUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            // Any answer of the server counts; only a failed connection means offline.
            return code > 0 && code < 500;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean hasNetwork() {
        if (appContext == null) return true;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
