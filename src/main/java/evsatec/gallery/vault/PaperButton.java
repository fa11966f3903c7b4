/*
 * Draws a rounded, shadowed button on a software layer, with a ripple circle that grows from the
 * centre while pressed and fades out after release, and reports long presses through a callback.
 * onTouchEvent moves the view between three states and stamps pressTime. onDraw reads the state
 * and the time since that stamp to size the circle and shade the shadow, and keeps calling
 * postInvalidate to animate until the release fade ends. Colours, radius, text and shadow come
 * from styled attributes with resource defaults, and setters can change some of them later.
 */
package evsatec.gallery.vault;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import solneto.applock.AppLockUtils;

public class PaperButton extends View {
	private static final int STATE_NORMAL = 1;
	private static final int STATE_PRESSED = 2;
	private static final int STATE_RELEASED = 3;

	/**
	 * ACTION_DOWN sets PRESSED and ACTION_UP sets RELEASED, and onDraw returns to NORMAL once the
	 * 200 ms release fade ends. Leaving the bounds or a cancel drops straight back to NORMAL.
	 */
	private int state = STATE_NORMAL;

	private Point center = new Point();
	private RectF bounds;
	private Path clipPath;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Stamped on press and again on release, so onDraw measures time from whichever happened last.
	 */
	private long pressTime;
	/**
	 * Makes the long-press callback fire once per press, and is cleared on ACTION_DOWN and while
	 * in the released state.
	 */
	boolean longPressFired;
	private boolean touchMoved;
	/**
	 * The view's own rectangle in parent coordinates at touch-down; move events are put into the
	 * same coordinates by adding getLeft and getTop.
	 */
	private Rect touchBounds;

	/**
	 * Stays 0, so the rounded rectangle fills the whole view.
	 */
	private int inset = 0;

	private int color;
	private int shadowColor;
	private int cornerRadius;
	private float shadowRadius;
	private float shadowDx;
	private float shadowDy;
	private CharSequence text;
	private int textSize;
	private int textColor;
	CalculatorActivity.OnDoneCallback longTouchListener;

	public PaperButton(Context context) {
		this(context, null);
	}

	public PaperButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaperButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PaperButton);

		color = a.getColor(R.styleable.PaperButton_paper_color,
				getResources().getColor(R.color.paper_button_color));
		shadowColor = a.getColor(R.styleable.PaperButton_paper_shadow_color,
				getResources().getColor(R.color.paper_button_shadow_color));
		cornerRadius = a.getDimensionPixelSize(R.styleable.PaperButton_paper_corner_radius,
				getResources().getDimensionPixelSize(R.dimen.paper_button_corner_radius));
		text = a.getText(R.styleable.PaperButton_paper_text);
		textSize = a.getDimensionPixelSize(R.styleable.PaperButton_paper_text_size,
				getResources().getDimensionPixelSize(R.dimen.paper_text_size));
		textColor = a.getColor(R.styleable.PaperButton_paper_text_color,
				getResources().getColor(R.color.paper_text_color));
		String textFont = a.getString(R.styleable.PaperButton_paper_font);
		if (textFont != null) {
			textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), textFont));
		}
		shadowRadius = a.getFloat(R.styleable.PaperButton_paper_shadow_radius, 8);
		shadowDx = a.getFloat(R.styleable.PaperButton_paper_shadow_dx, 0);
		shadowDy = a.getFloat(R.styleable.PaperButton_paper_shadow_dy, 4);

		a.recycle();

		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
		// The shadow starts at a tenth of shadowColor's alpha, so an opaque shadow of alpha 255 is
		// drawn at round(25.5) = 26.
		fillPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, scaleAlpha(shadowColor, .1f));

		// Replaces any paper_font typeface set above with the shared app typeface.
		textPaint.setTypeface(AppLockUtils.typeface);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// The ripple uses the fill colour at 90% brightness, so it shows as a darker circle on the
		// button.
		circlePaint.setColor(darkenColor(this.color));

		setWillNotDraw(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A software layer is used because setShadowLayer on shapes is not drawn by hardware
			// acceleration on older API levels.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Posted so that it runs later, when getWidth and getHeight are no longer the 0 they are
		// during construction.
		post(new CenterRunnable());
	}

	private int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Scales the HSV value by 0.9, so a value of 1.0 becomes 0.9.
		hsv[2] *= 0.9f; // value component
		color = Color.HSVToColor(hsv);
		return color;
	}

	private int scaleAlpha(int color, float factor) {
		// Only alpha changes: alpha 200 with a factor of .4 gives 80, with RGB kept.
		return Color.argb(Math.round(Color.alpha(color) * factor),
				Color.red(color),
				Color.green(color),
				Color.blue(color));
	}

	private RectF getRectF() {
		// Computed on first use from the size at that moment and then reused, as is the clipPath
		// built from it.
		if (bounds == null) {
			bounds = new RectF();
			bounds.left = inset;
			bounds.top = inset;
			bounds.right = getWidth()-inset;
			bounds.bottom = getHeight()-inset;
		}
		return bounds;
	}

	public void updateCenter() {
		post(new LogCenterRunnable());
	}

	class LogCenterRunnable implements Runnable{

		@Override
		public void run() {
			Log.d("main", "w/2: " + PaperButton.this.getWidth() / 2 + " h/2: " + PaperButton.this.getHeight() / 2);
			PaperButton.this.center.set(PaperButton.this.getWidth() / 2, PaperButton.this.getHeight() / 2);
		}
	}
	class CenterRunnable implements Runnable{

		@Override
		public void run() {
			PaperButton.this.center.set(PaperButton.this.getWidth() / 2, PaperButton.this.getHeight() / 2);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int radius = 0;
		int currentShadowColor = scaleAlpha(shadowColor, .1f);
		// Milliseconds since the last press or release, which drives every animation below.
		long timeDelta = System.currentTimeMillis() - pressTime;
		switch (state) {
		case STATE_NORMAL:
			break;
		case STATE_PRESSED:
			circlePaint.setAlpha(255);
			if (timeDelta < 200) {
				// The radius grows linearly to half the width over 200 ms, using long arithmetic
				// that multiplies before dividing. At 100 ms a 300 px wide button gets
				// 300*100/2/200 = 75 px.
				radius = Math.round(getWidth() * timeDelta / 2 / 200);
				// The shadow alpha factor rises from .1 to .4 over the same 200 ms, reaching .25
				// at 100 ms.
				currentShadowColor = scaleAlpha(shadowColor, .1f + (float) timeDelta * .3f/ 200f);
				postInvalidate();
			} else {
				radius = getWidth()/2;
				currentShadowColor = scaleAlpha(shadowColor, .1f + 1f * .3f);
				// Fires once the press has lasted over 600 ms. This is checked only on drawn
				// frames, which keep coming because each pressed frame calls postInvalidate.
				if (longTouchListener != null && System.currentTimeMillis() - pressTime > 600 && !longPressFired) {
					longPressFired=true;
					longTouchListener.onDone();
				}
				postInvalidate();
				
			}
			break;
		case STATE_RELEASED:
			longPressFired=false;
			if (timeDelta < 200) {
				// Fades the ripple alpha from 255 to 0 over 200 ms while the radius keeps growing
				// past half the width. At 100 ms the alpha is 127, and a 300 px button's radius is
				// 150+75 = 225.
				circlePaint.setAlpha(Math.round(255 * (200 - timeDelta) / 200));
				radius = getWidth()/2 + Math.round(getWidth() * timeDelta / 2 / 200);
				currentShadowColor = scaleAlpha(shadowColor, .1f + (200f - (float) timeDelta) * .3f / 200f);
				postInvalidate();
			} else {
				// After the fade the view returns to NORMAL and one more frame draws it settled;
				// NORMAL requests no further frames.
				state = STATE_NORMAL;
				circlePaint.setAlpha(0);
				currentShadowColor = scaleAlpha(shadowColor, .1f);
				postInvalidate();
			}
			break;
		}

		fillPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, currentShadowColor);

		canvas.drawRoundRect(getRectF(), cornerRadius, cornerRadius, fillPaint);

		canvas.save();
		// Clipping to the rounded outline keeps the ripple, whose radius grows past half the
		// width, inside the button's corners.
		if (state == STATE_PRESSED || state == STATE_RELEASED) {
			if (clipPath == null) {
				clipPath = new Path();
				clipPath.addRoundRect(getRectF(), cornerRadius, cornerRadius, Path.Direction.CW);
			}

			canvas.clipPath(clipPath);
		}

		canvas.drawCircle(center.x, center.y, radius, circlePaint);
		canvas.restore();

		if (text != null && text.length() > 0) {
			// Ascent is negative, so subtracting half of descent+ascent from the middle moves the
			// baseline down and centres the glyphs vertically.
			canvas.drawText(text.toString(), getWidth() / 2, (int) (getHeight() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2)),
					textPaint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchMoved = false;
				longPressFired = false;
				touchBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
				state = STATE_PRESSED;
				pressTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				// Leaving the bounds cancels the press, and touchMoved then stops ACTION_UP from
				// releasing or clicking. A move that stays inside returns without redrawing.
				if (!touchBounds.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY())) {
					touchMoved = true;
					state = STATE_NORMAL;
				} else {
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				state = STATE_NORMAL;
				break;
			case MotionEvent.ACTION_UP:
				if (!touchMoved) {
					state = STATE_RELEASED;
					pressTime = System.currentTimeMillis();
					invalidate();

					// The click is performed after the release animation has been started.
					performClick();
					return true;
				}
				return true;
			default:
				return true;
		}
		invalidate();
		return true;
	}

	/**
	 * Only the fill changes; the ripple keeps the darkened colour taken from the constructor's
	 * colour.
	 */
	public void setColor(int color) {
		this.color = color;
		fillPaint.setColor(this.color);

		invalidate();
	}

	public void setOnLongTouchListener(CalculatorActivity.OnDoneCallback callback){
		this.longTouchListener=callback;
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
		// onDraw rebuilds the shadow layer from shadowColor on every frame, so the scaled alpha is
		// what is drawn from then on.
		fillPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, this.shadowColor);

		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(this.textColor);
		invalidate();
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		textPaint.setTextSize(this.textSize);
		invalidate();
	}
}
