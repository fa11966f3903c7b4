package evsatec.gallery.vault;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import agency.tango.materialintroscreen.SlideFragment;

/**
 * Static intro slide showing custom_slide1. It requests no permission; canMoveFurther() returns
 * true.
 */
public class IntroSlideOne extends SlideFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout.
        return inflater.inflate(R.layout.custom_slide1, container, false);
    }

    @Override
    public int backgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int buttonsColor() {
        return R.color.text_clr;
    }

    @Override
    public boolean canMoveFurther() {
        // Return false if the user is not allowed to move to the next slide yet.
        return true;
    }
}
