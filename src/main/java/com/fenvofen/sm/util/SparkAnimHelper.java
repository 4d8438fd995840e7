/*
 * Plays two effects on a view: a pop that doubles its scale and then shrinks it back while fading
 * it out, and a move from a start point to a stored target along an eased path that hides the view
 * at the end. One lazily created shared instance holds the target and the running animators, so
 * each new call first stops the previous effect of the same kind. Call setFavTargetCoordinate
 * before moveFavView, or the target stays at -1.
 */
package com.fenvofen.sm.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class SparkAnimHelper {
	private static SparkAnimHelper mHelper;
	private int tagertX = -1;
	private int tagertY = -1;
	private AnimatorSet animSet;
	private ObjectAnimator mMoveAnim;
	private static final String TAG = "SparkAnimHelper";

	public static SparkAnimHelper getHelper() {
		if (mHelper == null)
			mHelper = new SparkAnimHelper();
		return mHelper;
	}

	public void setFavTargetCoordinate(int x, int y) {
		tagertX = x;
		tagertY = y;
	}

	/**
	 * execute how to show in center
	 * @param moveView
	 * @param x
	 * @param y
	 */
	public void scaleFavView(View moveView, int x, int y) {

		if (moveView == null)
			return;
		if (animSet != null) {
			animSet.cancel();
		}
		animSet = new AnimatorSet();
		moveView.setX(x);
		moveView.setY(y);
		moveView.setAlpha(1.0f);
		PropertyValuesHolder pvhBigScX = PropertyValuesHolder.ofFloat("scaleX", 2.0f);
		PropertyValuesHolder pvhBigScY = PropertyValuesHolder.ofFloat("scaleY", 2.0f);
		ObjectAnimator mBigScAnim = ObjectAnimator.ofPropertyValuesHolder(moveView, pvhBigScX, pvhBigScY);
		mBigScAnim.setDuration(200);

		PropertyValuesHolder pvhSmallScX = PropertyValuesHolder.ofFloat("scaleX", 1f);
		PropertyValuesHolder pvhSmallScY = PropertyValuesHolder.ofFloat("scaleY", 1f);
		PropertyValuesHolder pvhSmallAlpha = PropertyValuesHolder.ofFloat("alpha", 0);
		ObjectAnimator mSmallScAnim = ObjectAnimator.ofPropertyValuesHolder(moveView, pvhSmallScX, pvhSmallScY,
				pvhSmallAlpha);
		mSmallScAnim.setDuration(300);

		// The 300 ms shrink and fade starts only after the 200 ms enlarge ends, so the pop lasts
		// 500 ms in total.
		animSet.play(mSmallScAnim).after(mBigScAnim);
		animSet.start();
	}

	/**
	 * execute how to move to tag 
	 * @param moveView
	 * @param x
	 * @param y
	 */
	public void moveFavView(final View moveView, int x, int y) {
		if (moveView == null)
			return;
		if (mMoveAnim != null && mMoveAnim.isStarted()) {
			// end() jumps the old move to its final values and fires its onAnimationEnd, which
			// sets that move's view alpha to 0; the setAlpha(1.0f) below makes this view visible
			// again.
			mMoveAnim.end();
			mMoveAnim = null;
		}
		moveView.setX(x);
		moveView.setY(y);
		moveView.setAlpha(1.0f);
		PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", tagertX);
		// y is animated as an Integer through UpParabolaEvaluator, while x is a plain float; both
		// share the 500 ms duration and the decelerating interpolator.
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofObject("y", new UpParabolaEvaluator(),
				Integer.valueOf(tagertY));
		mMoveAnim = ObjectAnimator.ofPropertyValuesHolder(moveView, pvhX, pvhY);
		mMoveAnim.setInterpolator(new SparkInterpolator());
		mMoveAnim.setDuration(500);
		mMoveAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				moveView.setAlpha(0);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		mMoveAnim.start();
	}

	public void destoryMoveAnim() {
		if(mMoveAnim != null){
			mMoveAnim.end();
			mMoveAnim = null;
		}
	}
}
