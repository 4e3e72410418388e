package com.elsania.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.PassKitServer;
import standin.server.RelayServer;

/**
 * The start command (README): runs the app under Robolectric as Android starts it (AppWallet, the
 * launcher SplashActivity, then the MainActivity it opens) and writes a PNG of each screen it
 * reaches to target/screens. With -Dpkpass=FILE it then opens that file with a VIEW intent in
 * ShareActivity, saves it, and shows the main screen again. The relay server and PassKit web
 * service stand-ins run on 127.0.0.1 meanwhile; the app is pointed at the relay ("relay_url")
 * before its first request, and gets its push token as Firebase hands it over at first start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Relative to the working directory, so the screens land under the directory the test runs
     * from.
     */
    static final File SCREENS = new File("target/screens");

    /** Starts the relay stand-in, delivering its pushes, and sets the app's "relay_url" to it. */
    static RelayServer startRelay() {
        // Pushes from the relay reach the app's services through runService, which is how a
        // delivered push starts one.
        RelayServer relay = new RelayServer(AppWallet.appContext, AppLauncher::runService).start();
        // commit() writes synchronously, so "relay_url" is stored before anything below can make
        // the app's first request. apply() would not guarantee that.
        PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext).edit()
                .putString("relay_url", relay.url()).commit();
        return relay;
    }

    /** Runs an intent on the service it names on the main thread, as Android starts a service. */
    @SuppressWarnings("unchecked")
    static void runService(Intent intent) {
        // Posted rather than run at once, so the service starts only when the main looper is
        // idled, as it would on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // The intent must name its component explicitly; one without a component fails
                // here.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Flags 0 and start id 1: every delivery looks like the first start of a fresh
                // service instance.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Android creates the app's content providers when its process starts; Robolectric does not.
     * This creates the Firebase stand-in's one, which hands out the push token at first start, and
     * runs the services it started, one after another.
     */
    static void startFirebase() {
        // Without this, nothing creates the provider, so no push token and no started services
        // would follow.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.elsania.wallet.firebaseinitprovider");
        Intent intent;
        // getNextStartedService removes each intent it returns. The loop ends only when the
        // services just run started no further ones.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
            // Runs the posted service before waiting on the Firebase services' work.
            shadowOf(Looper.getMainLooper()).idle();
            FirebaseMessagingService.awaitIdle(5000);
            FirebaseInstanceIdService.awaitIdle(5000);
            // Runs whatever that work posted back to the main thread before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A pull to refresh: calls the layout's refresh listener as the finished gesture does. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the private field by name, so a renamed field fails with NoSuchFieldException. If
        // no listener is set, the cast value is null and onRefresh throws.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Lets the main looper and background work run until the condition holds (at most 30 s). */
    static void waitFor(BooleanSupplier condition) {
        // Each round advances the looper clock by 50 ms and sleeps 50 ms of real time, so
        // background threads also progress. 600 rounds make 30 s of looper time.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after a final idle, so work finished in the last
        // round still counts.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 30 s");
        }
    }

    /** Starts SplashActivity from the launcher intent and follows it to the screen it opens. */
    static MainActivity startMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppWallet.appContext, SplashActivity.class);
        // setup() takes the activity through create, start and resume, as a launch does.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        capture(splash, "1-splash");
        return (MainActivity) follow(splash, MainActivity.class);
    }

    /** Lets the main looper and background work run until {@code from} starts an activity. */
    static Activity follow(Activity from, Class<? extends Activity> type) {
        // 100 rounds of 200 ms give the source 20 s of looper time, plus at least 2 s of real time
        // from the 20 ms sleeps.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Consumes the started intent, so a later follow on the same activity sees only newer
            // starts.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                // The first started activity must be the expected one; any other fails at once
                // rather than being skipped.
                if (!type.getName().equals(next.getComponent().getClassName())) {
                    throw new AssertionError("started " + next.getComponent() + ", not " + type.getName());
                }
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return activity;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static void capture(Activity activity, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A width of 0 means no layout pass has run. The decor view is laid out at display size.
        // With this class's qualifiers, 360 × 640 dp at xhdpi (2 px per dp), that is 720 × 1280
        // px.
        if (root.getWidth() == 0) {
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        // ARGB_8888 takes 4 bytes per pixel, so a 720 × 1280 screen needs 3,686,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }

    @Test
    public void run() throws Exception {
        // The relay starts first so "relay_url" is set before Firebase or any activity runs.
        RelayServer relay = startRelay();
        PassKitServer passKit = new PassKitServer().start();
        System.out.println("relay server: " + relay.url() + ", PassKit web service: " + passKit.url());
        try {
            // Firebase runs before the launch so the push token exists when MainActivity first
            // talks to the relay.
            startFirebase();
            MainActivity main = startMain();
            capture(main, "2-main");
            // The empty default skips the pass step.
            String pkpass = System.getProperty("pkpass", "");
            if (!pkpass.isEmpty()) {
                openPass(pkpass);
            }
        } finally {
            relay.stop();
            passKit.stop();
        }
    }

    private static void openPass(String pkpass) {
        // The app deletes a pass file it imported from a plain path, so it gets a copy.
        File copy = new File(AppWallet.appContext.getCacheDir(), new File(pkpass).getName());
        try {
            // REPLACE_EXISTING lets repeated runs overwrite the copy left by the previous one.
            java.nio.file.Files.copy(new File(pkpass).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(copy), "application/vnd.apple.pkpass")
                .setClass(AppWallet.appContext, ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, view).setup().get();
        // One second of looper time lets ShareActivity load the pass before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        capture(share, "3-share");
        share.findViewById(R.id.saveButton).performClick();
        // Saving opens MainActivity, which is captured with the new pass.
        capture(follow(share, MainActivity.class), "4-main-saved");
    }
}
