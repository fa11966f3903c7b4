package evsatec.gallery.vault;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import agency.tango.materialintroscreen.MaterialIntroActivity;

/**
 * First-run intro, started by CalculatorActivity while pref "AppIntro" is false. Shows the intro
 * pages and the permission slides; after the last one it sets "AppIntro" and goes back to the
 * calculator. instance is the dialog context of AutoStartPermissionSlide.
 */
public class CalcAppIntroActivity extends MaterialIntroActivity {
    public static CalcAppIntroActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        addSlide(new IntroSlideOne());
        addSlide(new IntroSlideThree());
        addSlide(new IntroSlideFour());
        addSlide(new StoragePermissionSlide());
        addSlide(new ContactPermissionSlide());
        if (AppStateChecker.isAutostartNeeded()) {
            addSlide(new AutoStartPermissionSlide());
        }
        addSlide(new HideIconPermissionSlide());
    }

    @Override
    protected void onLastSlidePassed() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("AppIntro", true).commit();
        startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
        finish();
    }
}
