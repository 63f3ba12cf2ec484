// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose native decoder
// can't load on a JVM: it shows the wrapped still image and only keeps a started/stopped state.
package pl.droidsonroids.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class GifDrawable extends Drawable implements Animatable {
    private final Drawable mFrame;
    private boolean mRunning;

    /**
     * This stub wraps another drawable, which the real GifDrawable cannot: it decodes GIF data
     * from files, resources, streams or bytes.
     */
    public GifDrawable(Drawable frame) {
        mFrame = frame;
    }

    @Override
    public void start() {
        mRunning = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        mFrame.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mFrame.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mFrame.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFrame.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mFrame.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFrame.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
