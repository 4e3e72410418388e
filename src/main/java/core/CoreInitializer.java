package core;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Sets up the app's event bus before anything registers on it. Events such as REDRAW_PASS_STACK
 * or PASS_IS_SAVED are often posted while no screen listens; those are dropped quietly instead of
 * being logged and re-posted as NoSubscriberEvent.
 */
public final class CoreInitializer {
    private CoreInitializer() {
    }

    public static void init(Application application) {
        try {
            EventBus.builder()
                    .logNoSubscriberMessages(false)
                    .sendNoSubscriberEvent(false)
                    .installDefaultEventBus();
        } catch (EventBusException alreadyInstalled) {
            // A second Application in the same process (as under tests) keeps the bus it has.
        }
    }
}
