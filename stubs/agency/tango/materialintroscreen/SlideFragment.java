package agency.tango.materialintroscreen;

import android.support.v4.app.Fragment;

/**
 * Stand-in for material-intro-screen's SlideFragment (the library is not served here): one slide
 * of a MaterialIntroActivity. Subclasses give the slide's view in onCreateView, its colours as
 * colour resource ids, and whether Next may leave it.
 */
public class SlideFragment extends Fragment {

    public int backgroundColor() {
        return android.R.color.white;
    }

    public int buttonsColor() {
        return android.R.color.black;
    }

    public boolean canMoveFurther() {
        return true;
    }

    public String cantMoveFurtherErrorMessage() {
        return "";
    }
}
