package com.jalvivia.base_mvp.presener;

/**
 * Activity lifecycle a presenter follows; MVPActivity and MVPFragment forward their calls to it.
 */
public interface ActivityLive {
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onBackPressed();
}
