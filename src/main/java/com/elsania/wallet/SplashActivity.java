/*
 * Shows a splash screen for at least two seconds. Meanwhile a background thread creates a
 * PassDrawer for each stored pass that has none cached yet, puts it in DrawerCache, and reports
 * progress on the bar. MainActivity opens only after both the timer has finished and the loading
 * is done. Whichever of the two finishes second calls launchMain, and the launched flag makes it
 * run once.
 */
package com.elsania.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elsania.wallet.Views.PassDrawer;

import util.PassUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import app.drive.DrawerCache;

import pass.Pass;

public class SplashActivity extends AppCompatActivity {
    private CountDownTimer splashTimer;
    private LinearLayout splashHome;
    private ProgressBar progressBar;
    /**
     * Declared volatile because the loading thread and the UI-thread timer each write one of these
     * flags and read the other.
     */
    private volatile boolean timerFinished = false;
    private volatile boolean dataLoaded = false;
    /**
     * Read and written only on the UI thread; it stops MainActivity from starting twice if both
     * completion paths call launchMain.
     */
    private boolean launched = false;

    private void updateProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * dataLoaded is set after the loop even when an exception ends it early, so the splash still
     * proceeds to MainActivity. A drawer is created only for keys not yet in the cache, so drawers
     * already cached are reused.
     */
    private void loadPasses() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Pass> passes = realm.where(Pass.class).findAll();
        DrawerCache cache = DrawerCache.getInstance();
        try {
            progressBar.setMax(passes.size());
            int counter = 0;
            for (Pass pass : passes) {
                String key = DrawerCache.passKey(pass.getSerialNumber(),
                        pass.getPassTypeId());
                counter++;
                // The lambda needs an effectively final copy of the counter; for three passes the
                // bar is set to 1, 2 and 3.
                int current = counter;
                PassUtils.postOnUi(() -> updateProgress(current), 0);
                if (DrawerCache.getInstance().getDrawer(key) == null) {
                    PassDrawer drawer = new PassDrawer(SplashActivity.this);
                    drawer.setPassIdentifiers(pass.getSerialNumber(),
                            pass.getPassTypeId());
                    cache.putDrawer(key, drawer);
                }
            }
        } catch (Exception ignored) {
        }
        dataLoaded = true;
        if (timerFinished) {
            PassUtils.postOnUi(this::launchMain, 0);
        }
        // Closes the instance only if it is still open.
        if (!realm.isClosed()) {
            realm.close();
        }
    }

    private void launchMain() {
        if (launched) {
            return;
        }
        launched = true;
        Intent mainIntent = new Intent(AppWallet.appContext, MainActivity.class);
        // The flags clear the existing task, so Back from MainActivity does not return to the
        // splash.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(mainIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        splashHome = findViewById(R.id.splashHome);
        progressBar = findViewById(R.id.progressBar);
        splashHome.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.splash));
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Runs for 2000 ms in total; the one-second ticks do nothing.
        splashTimer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                timerFinished = true;
                if (dataLoaded) {
                    launchMain();
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressBar = null;
        splashHome = null;
        // Cancelling stops onFinish from firing after the activity is destroyed.
        if (splashTimer != null) {
            splashTimer.cancel();
            splashTimer = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new loading thread starts each time the activity starts; the cache check inside
        // loadPasses stops passes that are already cached from getting a second drawer.
        new Thread(this::loadPasses).start();
    }
}
