/*
 * Shows short centered toasts built on a custom TextView, cycling through a lazily built pool of
 * three Toast objects. Any message arriving within one second of the last shown one is dropped.
 * init must set the context before the first showToast, since the pool and the string lookups both
 * use it.
 */
package com.jalvivia.linaction.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivia.linaction.R;

public class ToastUtils {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Time of the last shown toast; it starts at 0, so the first call is never throttled.
     */
    private static long time;
    private static Toast[] mToasts;
    /**
     * Starts at -1 so the first increment picks slot 0; slots then go 0, 1, 2, 0.
     */
    private static int index = -1;

    public static void showToast(int resId) {
        showToast(mContext.getString(resId));
    }

    public static void showToast(String string) {
        if (mToasts == null) initToast(3);
        //为了防止点击时短时间出多个吐司 这里直接忽略1秒内的时间
        if (System.currentTimeMillis() - time < 1000) return;
        time = System.currentTimeMillis();

        index++;
        if (index >= mToasts.length) index = 0;
        // The cast holds because initToast sets a TextView as the view of every toast in the pool.
        TextView text = (TextView) mToasts[index].getView();
        text.setText(string == null ? "" : string);
        mToasts[index].show();
    }

    private static void initToast(int count) {
        mToasts = new Toast[count];
        for (int i = 0; i < count; i++) {
            mToasts[i] = new Toast(mContext);
            mToasts[i].setGravity(Gravity.CENTER, 0, 20);
            mToasts[i].setDuration(Toast.LENGTH_SHORT);
            TextView text = new TextView(mContext);
            text.setGravity(Gravity.CENTER);
            // 15dp of padding left and right and 10dp top and bottom, converted to pixels for the
            // screen density.
            text.setPadding(UiUtils.dp2px(mContext, 15), UiUtils.dp2px(mContext, 10), UiUtils.dp2px(mContext, 15), UiUtils.dp2px(mContext, 10));
            text.setTextColor(mContext.getResources().getColor(R.color.white));
            text.setTextSize(13);
            text.setBackgroundResource(R.drawable.toast_shape);
            mToasts[i].setView(text);
        }
    }
}
