package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdListener (an ad service, not served here). The
 * stand-in AdView only ever calls onError.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
