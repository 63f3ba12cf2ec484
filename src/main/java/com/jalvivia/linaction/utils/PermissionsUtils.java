/*
 * Requests runtime permissions through the Acp library, filling its rationale and denial dialogs
 * with the app's own string resources; the outcome is reported to the given AcpListener.
 */
package com.jalvivia.linaction.utils;

import android.app.Activity;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.jalvivia.linaction.R;

public class PermissionsUtils {

    /**
     * Dialog strings are read from the Activity at call time, so they follow its current locale;
     * all listed permissions go out in one request.
     */
    public static void setPermission(Activity mContext, AcpListener acpListener, String... permissions) {
        Acp.getInstance(mContext).request(new AcpOptions.Builder()
                .setPermissions(permissions)
                .setDeniedMessage(mContext.getString(R.string.denied_permission))
                .setDeniedCloseBtn(mContext.getString(R.string.dialog_closed))
                .setDeniedSettingBtn(mContext.getString(R.string.setting_permissions))
                .setRationalMessage(mContext.getString(R.string.app_needs_permission))
                .setRationalBtn(mContext.getString(R.string.text_confirm))
                .build(), acpListener);
    }
}
