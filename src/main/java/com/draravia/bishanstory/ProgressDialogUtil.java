package com.draravia.bishanstory;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One modal loading dialog per screen. Showing it again while it is up keeps the same dialog, so
 * one dismiss, which may come from a background thread, closes it.
 */
public class ProgressDialogUtil {
    private ProgressDialog progressDialog;

    public void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("加载中...");
        }
        progressDialog.show();
    }

    public void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
