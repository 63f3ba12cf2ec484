/*
 * Resizes an activity's content view to follow the window's visible area, and offers static
 * lookups for navigation bar width, status bar height and one Xiaomi-only system setting. On each
 * layout pass, the visible frame height plus the status bar height is computed. When that differs
 * from the last value, it is written into the view's own layout params and a relayout is
 * requested.
 */
package com.jalvivia.linaction.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class AndroidBottomSoftBar {

    public static void assistActivity(View contentView, Activity act){
        new AndroidBottomSoftBar(contentView,act);
    }

    private View mViewObserved;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int usableHeightPrevious;
    private ViewGroup.LayoutParams frameLayoutParams;

    private AndroidBottomSoftBar(View contentView, Activity act){
        mViewObserved = contentView;
        mViewObserved.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            public void onGlobalLayout(){
                resetLayoutByUsableHeight(act);
            }
        });

        frameLayoutParams = mViewObserved.getLayoutParams();
    }

    private void resetLayoutByUsableHeight(Activity act){
        WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Example: a visible frame from 72 to 2000 gives 1928; adding a 72 px portrait status bar
        // yields 2000. In landscape the status bar term is 0.
        int height = computeUsableHeight() + getStatusBarHeight(act);
        AppLog.log("height: " + height);
        // Skipping unchanged heights matters because requestLayout causes another global layout
        // pass, which would otherwise repeat endlessly.
        if(height != usableHeightPrevious){
            frameLayoutParams.height = height;//设置当前activity的view的可用高度
            mViewObserved.requestLayout();//请求重新绘制布局
            usableHeightPrevious = height;
        }
    }

    public static int getNavigationBarWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            // getRealMetrics is reached through reflection; any failure is logged and yields 0.
            // The result is full screen width minus the app's display width, e.g. 2340 - 2214 =
            // 126 px.
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display,metrics);
            // 屏幕的真实分辨率
            int width = metrics.widthPixels;

            width = width - display.getWidth();
            return width;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean isXiaoMi(Context context){
        // Only an exact "Xiaomi" manufacturer string reads the setting; a nonzero value returns
        // true, and a missing setting counts as 0.
        if(Build.MANUFACTURER.equals("Xiaomi"))
        {
            return Settings.Global.getInt(
                    context.getContentResolver(),"force_fsg_nav_bar",0) != 0;
        }
        AppLog.log("isXiaoMi--->false");
        return false;
    }

    private int computeUsableHeight(){
        Rect r = new Rect();
        mViewObserved.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    public static int getStatusBarHeight(Context context){
        Resources res = context.getResources();
        if(res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//当为横屏的时候，statusbar不存在
            return 0;
        }
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = res.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }
}
