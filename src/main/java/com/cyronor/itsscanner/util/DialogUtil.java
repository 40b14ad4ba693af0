/*
 * Builds the app's plain dialogs on the Context the caller passes: two alert dialogs that show at
 * once with a single OK button, and a progress dialog that is returned unshown, so the caller must
 * show and dismiss it.
 */
package com.cyronor.itsscanner.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

    public static void showWhoopsDialog(Context context, String message) {
        // OK has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle("Whoops").setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    public static Dialog getDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }

    public static void NoInternet(Context context) {
        new AlertDialog.Builder(context).setTitle("No Internet")
                .setMessage("No Internet Connection.").setPositiveButton("OK", null).show();
    }
}
