/*
 * Shows a dialog with a hidden numeric field and returns what was typed as the "msl" string extra
 * with RESULT_OK. Cancel and back only finish, which leaves the activity's default result of
 * RESULT_CANCELED, so callers must check the result code before reading the extra.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the service code (the MSL) and returns it to the caller in the extra "msl".
 */
public class GetServiceCodeScreen extends Activity {
    /**
     * Created in onCreate and read only when OK is pressed; the typed text is not checked, so an
     * empty string can be returned.
     */
    private EditText mCodeField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCodeField = new EditText(this);
        // Digits only, and not shown.
        mCodeField.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.service_code_title)
            .setView(mCodeField)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int arg) {
                    setResult(RESULT_OK,
                            new Intent().putExtra("msl", mCodeField.getText().toString()));
                    finish();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int arg) {
                    finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Closing the dialog by back or by touching outside it would otherwise leave an
                // empty activity on screen.
                public void onCancel(DialogInterface dlg) {
                    finish();
                }
            })
            .show();
    }
}
