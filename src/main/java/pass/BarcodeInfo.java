package pass;

import android.graphics.Bitmap;

/**
 * The drawn barcode of a pass; bitmap stays null when the pass has none or it can't be encoded.
 */
public class BarcodeInfo {
    public Bitmap bitmap;
    /**
     * The PassKit format name, e.g. "PKBarcodeFormatQR".
     */
    public String format = "";
    public String altText;
}
