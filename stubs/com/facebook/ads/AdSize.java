package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize (an ad service, not served here).
 */
public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
