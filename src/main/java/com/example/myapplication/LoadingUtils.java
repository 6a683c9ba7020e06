/*
 * Wraps a spinner dialog: createLoadingDialog shows it at once and returns it to the caller, and
 * closeDialog later dismisses it, skipping null or already hidden dialogs.
 */
package com.example.myapplication;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LoadingUtils {

    // shows a modal dialog with a spinner while a request runs
    public static Dialog createLoadingDialog(Context context){
        Dialog dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        // The back key can't close it, so closeDialog must end it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
}
