/*
 * Applies pinch scale and one-finger pan to every child through the views' scale and translation
 * properties. The ScaleGestureDetector updates mScale, and moveBy pushes the scale and a clamped
 * translation onto the children. Touch interception hands gestures to this layout once two fingers
 * are down or the content is zoomed.
 */
package com.jalvivia.xm_p2p_live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 直播画面容器：双指缩放其中的画面（1-4倍），放大后单指拖动。
 */
public class ZoomLayout extends FrameLayout {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;
    private float mLastX, mLastY;

    public ZoomLayout(Context context) {
        this(context, null);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale compounds on each gesture frame and is clamped to the range 1 to 4.
                mScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                // Re-applies the scale and re-clamps the existing translation, because shrinking
                // the scale shrinks the allowed pan range; at scale 1 the translation is forced
                // back to 0.
                moveBy(0, 0);
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 双指或已放大时由本容器处理，其余交给子控件
        return ev.getPointerCount() > 1 || mScale > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, so it can start tracking as soon as a second finger
        // lands.
        mScaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !mScaleDetector.isInProgress()) {
            // Pans only with one finger and no pinch running, so the pinch's focal movement is not
            // applied as a drag.
            moveBy(event.getX() - mLastX, event.getY() - mLastY);
        }
        // Records the last position on every event, including DOWN, so the delta of the first MOVE
        // starts from the touch point.
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    /** 缩放并平移所有子控件，平移不超出放大后的边界 */
    private void moveBy(float dx, float dy) {
        // With the default centred pivot and children filling this layout, the content overhangs
        // each side by size * (scale - 1) / 2: a 1000px-wide layout at 2x lets translation range
        // from -500 to 500.
        float maxX = getWidth() * (mScale - 1) / 2;
        float maxY = getHeight() * (mScale - 1) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(mScale);
            child.setScaleY(mScale);
            child.setTranslationX(Math.max(-maxX, Math.min(maxX, child.getTranslationX() + dx)));
            child.setTranslationY(Math.max(-maxY, Math.min(maxY, child.getTranslationY() + dy)));
        }
    }
}
