/*
 * Holds a ProgressDialog with a default processing message; callers replace the text with
 * setMessage and show or dismiss it through getDialog.
 */
package com.mivabex.tang.view;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog {
    private ProgressDialog dialog;

    public CustomProgressDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage("处理中...");
    }

    public void setMessage(String msg) {
        dialog.setMessage(msg);
    }

    public ProgressDialog getDialog() {
        return dialog;
    }
}
