/*
 * Keeps a rolling window of the last 20 microphone levels and draws them as mirrored vertical
 * bars. refreshWean shifts values in from any thread under a lock on the array, and onDraw reads
 * the same array under that lock on the UI thread.
 */
package com.jalvivia.xm_p2p_live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 对讲时的麦克风音量波形：最近的音量值（dB）画成左右对称、上下对称的竖线。
 * refreshWean 可在录音线程调用。
 */
public class LineWaveVoiceView extends View {
    private static final int LINES = 20;
    /**
     * Level that fills the whole half-height; louder values are clamped to it.
     */
    private static final float MAX_DB = 90f;
    private final int[] mLevels = new int[LINES];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineWaveVoiceView(Context context) {
        this(context, null);
    }

    public LineWaveVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** 新的音量值进入波形，最旧的移出 */
    public void refreshWean(int db) {
        synchronized (mLevels) {
            // Shifts every level one slot toward index 0 and drops the oldest, so index LINES - 1
            // holds the newest; negative input is stored as 0.
            System.arraycopy(mLevels, 1, mLevels, 0, LINES - 1);
            mLevels[LINES - 1] = Math.max(0, db);
        }
        // Uses postInvalidate because this method can run off the UI thread.
        postInvalidate();
    }

    public void setLineColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void resetData() {
        synchronized (mLevels) {
            java.util.Arrays.fill(mLevels, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Splits the width into 41 slots, 20 bars on each side plus one: a 410px view gives 10px
        // steps and 5px strokes.
        float step = getWidth() / (2f * LINES + 1);
        float centerY = getHeight() / 2f;
        mPaint.setStrokeWidth(step / 2);
        synchronized (mLevels) {
            for (int i = 0; i < LINES; i++) {
                // 最新的值在中间，向两边依次变旧
                float half = Math.max(1f, Math.min(1f, mLevels[LINES - 1 - i] / MAX_DB) * centerY);
                // Bar i sits (i + 0.5) steps out from the centre, on both sides.
                float left = getWidth() / 2f - (i + 0.5f) * step;
                float right = getWidth() / 2f + (i + 0.5f) * step;
                canvas.drawLine(left, centerY - half, left, centerY + half, mPaint);
                canvas.drawLine(right, centerY - half, right, centerY + half, mPaint);
            }
        }
    }
}
