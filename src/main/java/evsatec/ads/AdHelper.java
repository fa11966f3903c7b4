package evsatec.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import evsatec.gallery.vault.R;

/** An interstitial ad, loaded on the first call and shown whenever it has loaded. */
public class AdHelper {

    private InterstitialAd interstitialAd;

    public void show(Activity activity) {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getString(R.string.full));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
