/*
 * Callback reporting whether a permission request was granted or refused.
 */
package com.jalvivia.base_mvp.listener;

public interface OnPermissionCallback {
    void onAgreement();
    void onRefuse();
}
