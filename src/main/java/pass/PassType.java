package pass;

/**
 * These are the major pass types.
 */
public enum PassType {
    /**
     * Order defines ordinal values, so add new types at the end if ordinals are stored.
     */
    BOARDING_PASS,
    COUPON,
    EVENT_TICKET,
    GENERIC,
    STORE_CARD,
    /**
     * Marks passes that fall outside the other types.
     */
    IGNORE
}
