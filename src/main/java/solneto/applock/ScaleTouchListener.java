/*
 * Plays the scale_btn animation on the touched view for each touch event it receives and returns
 * false, so the view's own click handling still runs.
 */
package solneto.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import evsatec.gallery.vault.R;

public class ScaleTouchListener implements View.OnTouchListener
{

	Context context;

	public ScaleTouchListener(Context context)
	{
		this.context = context;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_btn));
		return false;
	}
}
