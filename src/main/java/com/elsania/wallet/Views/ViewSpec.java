package com.elsania.wallet.Views;

// Wrapper class to hold properties
class ViewSpec {
    /**
     * Size of one laid-out barcode; imageHeight and imageWidth hold the barcode image's own size
     * and are set later, not by the constructor.
     */
    public int width;
    public int height;
    public boolean square;
    public int imageHeight;
    public int imageWidth;
    public ViewSpec(int w, int h, boolean square) {
        width = w;
        height = h;
        this.square = square;
    }
}
