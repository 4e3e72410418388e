package com.elsania.wallet;

/**
 * Timing of the background iBeacon scan.
 */
public class WalletConfig {
    /** Milliseconds between the starts of two beacon scans. */
    public static final long BEACON_PERIOD = 60 * 1000L;
    /** Milliseconds one beacon scan listens before the strongest beacon is picked. */
    public static final long SCAN_DURATION = 10 * 1000L;
}
