package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad (an ad service, not served here).
 */
public interface Ad {

    void loadAd();
}
