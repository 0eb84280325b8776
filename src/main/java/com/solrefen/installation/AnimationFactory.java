package com.solrefen.installation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/** The animations of the wizard's pages. */
public class AnimationFactory {

	/** Shows the view and fades it in from transparent to alpha (out of 255). */
	public static void fadeIn(long startOffset, long duration, View view, int alpha) {
		final Animation fade = new AlphaAnimation(0f, alpha / 255f);
		fade.setStartOffset(startOffset);
		fade.setDuration(duration);
		fade.setFillAfter(true);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(fade);
	}

	/** Slides in from above the parent. */
	public static Animation inFromTopAnimation(long duration, Interpolator interpolator) {
		return setUp(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f,
				Animation.RELATIVE_TO_PARENT, 0f), duration, 0, interpolator);
	}

	/** Slides in from the right of the parent. */
	public static Animation inFromRightAnimation(long duration, Interpolator interpolator) {
		return setUp(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f), duration, 0, interpolator);
	}

	/** Grows from nothing to full size about the view's centre. */
	public static Animation zoomInAnimation(long duration, long startOffset,
			Interpolator interpolator) {
		return setUp(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f), duration, startOffset, interpolator);
	}

	private static Animation setUp(Animation animation, long duration, long startOffset,
			Interpolator interpolator) {
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		animation.setInterpolator(interpolator);
		return animation;
	}
}
