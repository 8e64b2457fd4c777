package com.talradex.worldsecure.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talradex.worldsecure.R;

/**
 * Shows simple dialogs.
 */
public class DialogHelper {

    /**
     * An alert with an OK button; listener may be null.
     */
    public static void showAlert(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, listener)
                .show();
    }
}
