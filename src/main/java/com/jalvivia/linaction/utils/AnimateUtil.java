/*
 * Static helpers for view animations: a two-stage X-axis flip from one view to another, a shrink,
 * an endless spin, and a shrink-and-slide that hides the view afterwards. The flip chains two
 * property animators through an end listener. The other helpers build view Animation objects,
 * grouping them in an AnimationSet when two effects run together.
 */
package com.jalvivia.linaction.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimateUtil{
    /**
     * Passed as the pivot type for both axes in each ScaleAnimation here, with a pivot value of
     * 0.1.
     */
    private static final int INVALID = -1;

    /**
     * The flip lasts twice time: the old view turns from 0 to 90 degrees, then the new view turns
     * from -90 to 0. newView is not touched until the first half ends.
     */
    public static void FlipAnimatorXViewShow(final View oldView, final View newView, final long time) {
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(oldView, "rotationX", 0, 90);
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(newView, "rotationX", -90, 0);
        // An overshoot tension of 2 makes the new view swing past flat and settle back.
        animator2.setInterpolator(new OvershootInterpolator(2f));
        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The old view leaves the layout before the second half starts, so the new view
                // takes its place as it rotates in.
                oldView.setVisibility(View.GONE);
                animator2.setDuration(time).start();
                newView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator1.setDuration(time).start();
    }

    public static void Scale(final long time, final View view) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, INVALID, 0.1f, INVALID, 0.1f);
        scaleAnimation.setDuration(time);
        AnimationSet scaleAnimationSet = new AnimationSet(false);
        scaleAnimationSet.addAnimation(scaleAnimation);
        // Without fill-after the view snaps back to full size as soon as the shrink ends.
        scaleAnimationSet.setFillAfter(false);
        view.startAnimation(scaleAnimationSet);
    }

    public static RotateAnimation getRotateAnimation(int time){
        // Rotates one full turn about the view's center; time is the length of one turn in
        // milliseconds.
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(time );
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatMode( RotateAnimation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());   //匀速
        // ObjectAnimator.INFINITE and Animation.INFINITE are both -1, so the spin repeats until
        // the caller cancels or clears it.
        rotateAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        return rotateAnimation;
    }

    public static void translateAndScale(float xFrom, float xTo, float yFrom, float yTo, final long time, final View view) {
        // The four values are pixel offsets from the view's current position.
        TranslateAnimation translateAnimation = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
        translateAnimation.setDuration(time);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Showing the view at start lets a hidden view be animated, and the end callback
                // leaves it GONE after the move.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AppLog.log("onAnimationEnd----->");
                view.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, INVALID, 0.1f, INVALID, 0.1f);
        scaleAnimation.setDuration(time);

        // With shareInterpolator false each child keeps its own interpolator. Both children last
        // time, so they start and finish together.
        AnimationSet scaleAnimationSet = new AnimationSet(false);
        scaleAnimationSet.addAnimation(scaleAnimation);
        scaleAnimationSet.setFillAfter(false);
        scaleAnimationSet.addAnimation(translateAnimation);
        view.startAnimation(scaleAnimationSet);
    }
}
