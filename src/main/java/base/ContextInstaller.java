package base;

import android.content.Context;
import android.os.Build;

/**
 * Called from the Application's attachBaseContext, before any other class of the app is used.
 * It makes sure all of the app's code can be loaded: from Android 5.0 (API 21) on, the runtime
 * loads every classes*.dex of the APK by itself, so there is nothing left to add to the class
 * loader; older systems, whose loader sees only the first dex file, are refused here with a clear
 * message instead of failing later on a missing class.
 */
public final class ContextInstaller {
    private ContextInstaller() {
    }

    public static void install(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalStateException(context.getPackageName()
                    + " needs Android 5.0 or newer to load all of its code");
        }
    }
}
