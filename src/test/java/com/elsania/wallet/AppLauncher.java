package com.elsania.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app under Robolectric as Android starts it (AppWallet, the
 * launcher SplashActivity, then the MainActivity it opens) and writes a PNG of each screen it
 * reaches to target/screens. With -Dpkpass=FILE it then opens that file with a VIEW intent in
 * ShareActivity, saves it, and shows the main screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    static final File SCREENS = new File("target/screens");

    /** Starts SplashActivity from the launcher intent and follows it to the screen it opens. */
    static MainActivity startMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppWallet.appContext, SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        capture(splash, "1-splash");
        return (MainActivity) follow(splash, MainActivity.class);
    }

    /** Lets the main looper and background work run until {@code from} starts an activity. */
    static Activity follow(Activity from, Class<? extends Activity> type) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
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
        if (root.getWidth() == 0) {
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }

    @Test
    public void run() {
        MainActivity main = startMain();
        capture(main, "2-main");
        String pkpass = System.getProperty("pkpass", "");
        if (pkpass.isEmpty()) {
            return;
        }
        // The app deletes a pass file it imported from a plain path, so it gets a copy.
        File copy = new File(AppWallet.appContext.getCacheDir(), new File(pkpass).getName());
        try {
            java.nio.file.Files.copy(new File(pkpass).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(copy), "application/vnd.apple.pkpass")
                .setClass(AppWallet.appContext, ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        capture(share, "3-share");
        share.findViewById(R.id.saveButton).performClick();
        capture(follow(share, MainActivity.class), "4-main-saved");
    }
}
