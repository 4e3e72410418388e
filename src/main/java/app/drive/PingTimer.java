package app.drive;

import android.os.CountDownTimer;

import com.elsania.wallet.Common.Event;

import util.PassUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import pass.PassEvent;

import config.PrefKeys;

/**
 * One-minute countdown that tracks a ping round trip with the Wallet push server.
 *
 * A ping is "confirmed" when both {@link #pingToken} (returned by the ping request) and {@link #pingData}
 * (received from push handling) are set and match each other. Confirmation records the current
 * time in shared preferences (key {@link PrefKeys#LAST_PING_TIME}) and cancels the timer.
 *
 * startTimer sets retryCount = 1; the countdown finish handler increments it and re-fires
 * a new ping as long as retryCount < 3.
 */
public class PingTimer {

    /** Singleton instance; {@code null} until {@link #getInstance()} is first called. */
    private static volatile PingTimer instance;

    /** Token returned by the ping request. */
    private String pingToken = null;

    /** Token received in the PING push payload; must match {@link #pingToken} to confirm. */
    private String pingData = null;

    /** Number of ping attempts in the current retry sequence. */
    private int retryCount = 0;

    /** {@code true} while the countdown is active. */
    private boolean running = false;

    /** 60-second countdown with 1-second ticks; triggers a retry ping on finish if retries remain. */
    private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            running = false;

            // startTimer sets the count to 1, so one expiry reaches 2 and sends one retry; the
            // next expiry reaches 3 and stops, allowing at most two pings per sequence.
            retryCount++;

            // The retry runs off the UI thread because sendPing logs and resets state before
            // spawning its own request thread. The countdown is restarted here for the retry, so
            // the retry's token or data finds it running and keeps the count.
            if (retryCount < 3) {
                running = true;
                timer.start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PushManager.getInstance().sendPing();
                    }
                }).start();
            }
        }
    };

    PingTimer() {
    }

    /** Confirms the ping if both tokens are set and equal;
     * records timestamp, calls {@link PassEvent#uploadEvents()}, and posts a {@code RESET_PING_TIMER} event.
     */
    private void confirmPing() {
        // Confirmation needs both halves of the round trip, so a push can arrive before or after
        // the request's reply in either order.
        if (pingToken != null && pingData != null && pingData.equals(pingToken)) {
            cancelTimer();
            PassUtils.getPrefs().edit().putLong(PrefKeys.LAST_PING_TIME, new Date().getTime()).apply();
            PassEvent.uploadEvents();
            EventBus.getDefault().post(new Event("RESET_PING_TIMER", null));
        }
    }

    /** Returns the singleton instance, creating it on first call.
     * @return The {@link PingTimer} singleton.
     */
    public static synchronized PingTimer getInstance() {
        // The method is already synchronized; the inner block is redundant, and there is no second
        // null check inside it.
        if (instance == null) {
            synchronized (PingTimer.class) {
                instance = new PingTimer();
            }
        }
        return instance;
    }

    /** Starts the countdown if it is not already running. */
    private void startTimer() {
        // A running countdown keeps its deadline and its retry count; a second token does not
        // extend it.
        if (running) {
            return;
        }
        running = true;
        retryCount = 1;
        timer.start();
    }

    /** Cancels the countdown if it is currently running. */
    private void cancelTimer() {
        if (running) {
            timer.cancel();
            running = false;
        }
    }

    /** Stores the token received in the PING push and starts/confirms the ping. */
    void setPingData(final String s) {
        pingData = s;
        // The timer is started before the check, so a matching pair starts the timer and then
        // cancels it straight away.
        startTimer();
        confirmPing();
    }

    /** Stores the token returned by the ping request and starts/confirms the ping. */
    void setPingToken(final String s) {
        pingToken = s;
        startTimer();
        confirmPing();
    }

    /** Clears both the ping token and ping data, resetting the ping state. */
    void reset() {
        pingToken = null;
        // The timer and retry count are left untouched, so a retry keeps the same countdown
        // sequence.
        pingData = null;
    }
}
