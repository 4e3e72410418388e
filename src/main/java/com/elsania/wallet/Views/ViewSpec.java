package com.elsania.wallet.Views;

// Wrapper class to hold properties
class ViewSpec {
    /**
     * Size and position of one laid-out view; top and left are set later, not by the constructor.
     */
    public int width;
    public int height;
    public boolean fullWidth;
    public int top;
    public int left;
    public ViewSpec(int w, int h, boolean fw) {
        width = w;
        height = h;
        fullWidth = fw;
    }
}
