package support;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;

/**
 * Starts the image loading behind SimpleDraweeView (the catalogue's logos); the view cannot be
 * inflated before this has run.
 */
public final class SupportInitializer {
    private SupportInitializer() {
    }

    public static void init(Application application) {
        if (Fresco.hasBeenInitialized()) return;
        // A process without a native library folder (the JVM host) has no native code to load:
        // Fresco then runs on the platform's decoders alone.
        if (application.getApplicationInfo().nativeLibraryDir == null) {
            SoLoader.setInTestMode();
        }
        Fresco.initialize(application);
    }
}
