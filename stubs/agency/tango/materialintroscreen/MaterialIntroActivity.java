package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Stand-in for material-intro-screen's MaterialIntroActivity (the library is not served here).
 * Shows the slides added with addSlide one at a time above a Back/Next bar. Next stays on a slide
 * whose canMoveFurther() is false and shows its cantMoveFurtherErrorMessage(); Next on the last
 * slide calls onLastSlidePassed().
 */
public class MaterialIntroActivity extends AppCompatActivity {

    private final ArrayList<SlideFragment> slides = new ArrayList<SlideFragment>();
    private int position = -1;
    private int containerId;
    private LinearLayout root;
    private Button backButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subclass adds its slides anew in each onCreate, so no old slide is restored.
        super.onCreate(null);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = ViewCompat.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttonBar = new LinearLayout(this);
        backButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        backButton.setText("Back");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSlide(position - 1);
            }
        });
        nextButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveFurther();
            }
        });
        buttonBar.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttonBar.addView(nextButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        if (position < 0) {
            showSlide(0);
        } else {
            updateButtons();
        }
    }

    /**
     * Called when Next leaves the last slide. Hosts override it to go on; the default closes the
     * intro.
     */
    protected void onLastSlidePassed() {
        finish();
    }

    private void moveFurther() {
        SlideFragment slide = slides.get(position);
        if (!slide.canMoveFurther()) {
            String message = slide.cantMoveFurtherErrorMessage();
            if (message != null && message.length() > 0) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (position < slides.size() - 1) {
            showSlide(position + 1);
        } else {
            onLastSlidePassed();
        }
    }

    private void showSlide(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        getSupportFragmentManager().beginTransaction().replace(containerId, slide).commitNow();
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        int buttonsColor = ContextCompat.getColor(this, slide.buttonsColor());
        backButton.setTextColor(buttonsColor);
        nextButton.setTextColor(buttonsColor);
        updateButtons();
    }

    private void updateButtons() {
        backButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setText(position == slides.size() - 1 ? "Done" : "Next");
    }
}
