/*
 * Guards the settings screen behind the app password: a dialog asks for it, and SettingsActivity
 * is started only when the trimmed entry matches. A blank entry and a wrong entry each show their
 * own toast and leave the dialog's work at that.
 */
package com.landetra.atlas;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

class SettingsGuard {
    /**
     * The context both builds the dialog and starts the activity, so it must be one that can show
     * a dialog.
     */
    static void showSettingsPasswordDialog(final Context context){
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            new AlertDialog.Builder(context)
                    .setTitle("Authentication Required")
                    .setMessage("Enter password to access settings")
                    .setView(R.layout.input_alert_layout)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Both sides are trimmed. The entered text is compared with the stored
                            // password, or with default_password when none is set.
                            String enteredPassword = ((EditText) ((Dialog) dialog).findViewById(R.id.edittext_1)).getText().toString().trim();

                            // Checked before comparing, so a blank entry gets its own message
                            // instead of the invalid password one.
                            if (enteredPassword.isEmpty()) {
                                Toast.makeText(context, R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                            } else {
                                if (enteredPassword.equals(preferences.getString(context.getString(R.string.key_password), context.getString(R.string.default_password)).trim())) {
                                    // Opened from the context that was passed in; nothing is
                                    // returned to the caller.
                                    Intent intent = new Intent(context, SettingsActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    })
                    .setNegativeButton("CANCEL", null)
                    .show();
        } catch (Exception e) {
            // Failures while building or showing the dialog are only printed, and settings stay
            // closed.
            e.printStackTrace();
        }
    }
}
