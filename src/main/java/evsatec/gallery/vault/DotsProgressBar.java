/*
 * Draws a horizontally centred row of dots, with one dot in the active colour and the rest white.
 * A Handler loop moves the active dot back and forth every 300 ms and redraws. startProgress
 * resets the index and restarts the loop; it is called from every constructor and again on attach,
 * and the loop is removed on detach. The height is set to one dot's diameter plus vertical
 * padding, and the width comes from the parent's measure spec.
 */
package evsatec.gallery.vault;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {
    private float radius;
    private int viewWidth;
    private int viewHeight;
    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Handler handler = new Handler();
    /**
     * Index of the highlighted dot. startProgress sets it to -1 so the first tick lands on 0.
     */
    private int activeIndex = 0;
    /**
     * Space between neighbouring dots, in pixels.
     */
    private int dotGap = 7;
    private int dotsCount = 4;
    /**
     * Direction of the next move: +1 to the right, -1 to the left.
     */
    private int step = 1;
    /**
     * With 4 dots, the ticks visit 0, 1, 2, 3, then 4 goes past the end and becomes 2 with step
     * -1, then 1, 0, then -1 becomes 1 with step 1: a bounce of 0 1 2 3 2 1 0 1.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // Move the active dot back and forth between the ends
            DotsProgressBar.this.activeIndex = DotsProgressBar.this.activeIndex + DotsProgressBar.this.step;
            if (DotsProgressBar.this.activeIndex < 0) {
                DotsProgressBar.this.activeIndex = 1;
                DotsProgressBar.this.step = 1;
            } else if (DotsProgressBar.this.activeIndex > DotsProgressBar.this.dotsCount - 1) {
                // Covers a single dot: dotsCount - 2 would be -1, so the index stays at 0 and the
                // step stays +1.
                if (DotsProgressBar.this.dotsCount - 2 >= 0) {
                    DotsProgressBar.this.activeIndex = DotsProgressBar.this.dotsCount - 2;
                    DotsProgressBar.this.step = -1;
                } else {
                    DotsProgressBar.this.activeIndex = 0;
                    DotsProgressBar.this.step = 1;
                }
            }
            DotsProgressBar.this.invalidate();
            // Reposts itself, so the loop keeps running until removeCallbacks stops it.
            DotsProgressBar.this.handler.postDelayed(DotsProgressBar.this.animationRunnable, 300L);
        }
    };

    public DotsProgressBar(Context context) {
        super(context);
        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.radius = context.getResources().getDimension(R.dimen.circle_indicator_radius);
        this.activePaint.setStyle(Paint.Style.FILL);
        this.activePaint.setColor(getResources().getColor(R.color.dot_color));
        this.inactivePaint.setStyle(Paint.Style.FILL);
        this.inactivePaint.setColor(Color.parseColor("#ffffff"));
        startProgress();
    }

    public void startProgress() {
        this.activeIndex = -1;
        // Removing the pending tick before posting keeps exactly one loop running, even though
        // this is called from both the constructor and onAttachedToWindow.
        this.handler.removeCallbacks(this.animationRunnable);
        this.handler.post(this.animationRunnable);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startProgress();
    }

    protected void onDetachedFromWindow() {
        // The loop would otherwise keep the view alive after its screen closes.
        this.handler.removeCallbacks(this.animationRunnable);
        super.onDetachedFromWindow();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centre x of the first dot: the row's left x plus one radius. For example, with width 200,
        // radius 5, 4 dots and a gap of 7: (200 - 40 - 21) / 2 + 5 = 74.5.
        float centerX = ((((float) this.viewWidth) - ((((float) this.dotsCount) * this.radius) * 2.0f)) - ((float) ((this.dotsCount - 1) * this.dotGap))) / 2.0f + this.radius;
        // The vertical centre is half the measured height, using integer division: a height of 11
        // gives 5.
        float centerY = (float) (this.viewHeight / 2);
        for (int i = 0; i < this.dotsCount; i++) {
            canvas.drawCircle(centerX, centerY, this.radius, i == this.activeIndex ? this.activePaint : this.inactivePaint);
            // Steps one diameter plus the gap to the next centre: with radius 5 and gap 7, centres
            // are 17 px apart.
            centerX += (this.radius * 2.0f) + ((float) this.dotGap);
        }
    }

    /**
     * Replaces the height from super with a fixed one and ignores the height spec: a radius of 5
     * with 2 px padding top and bottom gives 10 + 4 = 14 px.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = ((int) this.radius) * 2 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    /**
     * Neither requests layout nor redraws; the new count shows on the next tick of the loop, which
     * also moves an out-of-range index back inside.
     */
    public void setDotsCount(int dotsCount) {
        this.dotsCount = dotsCount;
    }
}
