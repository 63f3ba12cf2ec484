/*
 * Shows at most one loading dialog at a time across the app, because the Dialog sits in a static
 * field shared by the lazily created singleton and the static helpers. Each show call first
 * dismisses and drops any previous dialog. It then inflates dialog_loading, writes the message,
 * builds a new Dialog and shows it, printing and swallowing any exception from show. dismissDialog
 * and setClose end the dialog, and isShowing reports false when none exists.
 */
package com.jalvivia.linaction.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalvivia.linaction.R;

public class LoadingDialog {

    /**
     * Static, so the Dialog, and through it its Context, stays referenced until dismissDialog
     * clears it.
     */
    private static Dialog dialog;
    private static LoadingDialog dialogUtil;
    private int progress = 0;



    private LoadingDialog() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static LoadingDialog instance() {
        if (dialogUtil == null) {
            dialogUtil = new LoadingDialog();
        }
        return dialogUtil;
    }

    public void showLoadingDialog(Context context, String msg) {
        // Dismissing first keeps an earlier dialog from staying on screen once the field points to
        // the new one.
        dismissDialog();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tv = v.findViewById(R.id.tv_loading);
        tv.setText(msg);
        tv.setVisibility(View.VISIBLE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
        dialog.setCanceledOnTouchOutside(false);
        // Back cancels this dialog, but touches outside it do not.
        dialog.setCancelable(true);
        dialog.setContentView(v);
        try {
            // If the window cannot be added, the exception is printed and the call returns
            // normally.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingDialog(Context context, String msg, boolean cancelable) {
        dismissDialog();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tv = v.findViewById(R.id.tv_loading);
        tv.setText(msg);
        tv.setVisibility(View.VISIBLE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
        // When not cancelable, the key listener also consumes back presses.
        if (!cancelable)
            dialog.setOnKeyListener(keylistener);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.setContentView(v);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 监听back键
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes the first back event (repeat count 0), so the default back
            // handling never runs for it.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                return true;
            }
            return false;
        }
    };

    public static void showDialog(Context context, String msg) {

        instance().showLoadingDialog(context, msg);
        // Shows again the dialog just built, after forcing it cancelable.
        instance().showDialog();
    }

    public static void showDialog(Context context) {
        // Uses the R.string.dialog_loading text as the message.
        instance().showLoadingDialog(context, context.getString(R.string.dialog_loading));
    }

    public static void showDialog(Context context, String msg, boolean cancelable) {

        instance().showLoadingDialog(context, msg, cancelable);
    }

    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    public void setClose() {
        // cancel closes the dialog but keeps the field set, so the Dialog stays referenced until
        // dismissDialog runs.
        if (dialog != null)
            dialog.cancel();
    }

    public void showDialog() {
        // With no dialog yet, this throws NullPointerException, which the catch prints and
        // swallows.
        try {
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissDialog() {
        // Only a showing dialog is dismissed; the field is cleared either way.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Dropped, so the static field keeps no activity alive.
        dialog = null;
    }

    public Dialog getDialog() {
        return dialog;
    }


    /**
     * Same result as isShowing.
     */
    public boolean getIsShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

}
