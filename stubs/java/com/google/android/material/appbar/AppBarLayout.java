// Stand-in for Material's AppBarLayout (com.google.android.material), which SmartRefreshLayout
// links optionally: a JVM's verifier needs the type to load its DesignUtil, though no layout of
// the project holds one. A vertical LinearLayout that keeps its offset listeners.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AppBarLayout extends LinearLayout {
    private final List<OnOffsetChangedListener> mListeners = new ArrayList<>();

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        mListeners.add(listener);
    }
}
