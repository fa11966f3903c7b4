package evsatec.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import evsatec.gallery.vault.R;

/**
 * An interstitial ad: init and load prepare it; show shows it once it has loaded (loading it first
 * where nothing did).
 */
public class AdHelper {

    private InterstitialAd interstitialAd;

    public void init(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.full));
    }

    public void load() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void show(Activity activity) {
        if (interstitialAd == null) {
            init(activity);
            load();
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
