package pass;

/**
 * How a field of a pass is laid out on the card.
 */
public enum FieldStyle {
    HEADER,
    PRIMARY,
    /**
     * Primary field drawn over a background image (event ticket).
     */
    PRIMARY_WITH_BG,
    /**
     * Primary field drawn over a strip image.
     */
    PRIMARY_WITH_STRIPE,
    /**
     * Primary field beside a thumbnail (generic).
     */
    PRIMARY_WITH_THUMB,
    SECONDARY,
    AUX,
    /**
     * Value drawn in white whatever the pass's foreground colour.
     */
    GENERIC_WITH_WHITE
}
