package config;

/**
 * Keys of the app's shared preferences and the fixed values the pass code reads.
 */
public final class PrefKeys {
    /**
     * Epoch milliseconds of the last confirmed ping round trip (PingTimer).
     */
    public static final String LAST_PING_TIME = "lastPingTime";
    /**
     * Epoch milliseconds of the last upload of the PassEvent queue.
     */
    public static final String LAST_EVENT_UPLOAD = "lastEventUpload";
    /**
     * Launches left until the backup prompt is shown again.
     */
    public static final String PROMPT_COUNT = "promptCount";

    /**
     * A pass is relevant from this many milliseconds before its relevant date ...
     */
    public static final long relevantTimeBefore = 60 * 60 * 1000L;
    /**
     * ... until this many milliseconds after it.
     */
    public static final long relevantTimeAfter = 60 * 60 * 1000L;

    /**
     * Sent to a pass's web service when the pass itself is fetched.
     */
    public static final String passUserAgent = "ElsaniaWallet/3.0.10 (Android) PassKit/1.0";
    /**
     * Sent when a pass file is downloaded from a plain link; many sites hand a .pkpass only to a
     * mobile browser.
     */
    public static final String fileUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1";

    /**
     * The images a pass may carry, without resolution suffix or extension.
     */
    public static final String[] imageNames = {"background", "footer", "icon", "logo", "strip", "thumbnail"};

    /**
     * Constants only, never instantiated. The relevance window spans two hours: a relevant date of
     * 18:00 counts from 17:00 until 19:00.
     */
    private PrefKeys() { }
}
