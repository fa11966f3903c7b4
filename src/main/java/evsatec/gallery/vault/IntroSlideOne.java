package evsatec.gallery.vault;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import agency.tango.materialintroscreen.c_2;

/**
 * Static intro slide showing custom_slide1. It requests no permission, and f() always returns
 * true.
 */
public class IntroSlideOne extends c_2 {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout.
        return inflater.inflate(R.layout.custom_slide1, container, false);
    }

    @Override
    public int b() {
        return R.color.colorPrimary;
    }

    @Override
    public int c() {
        return R.color.text_clr;
    }

    @Override
    public boolean f() {
        // Return false if the user is not allowed to move to the next slide yet.
        return true;
    }
}
