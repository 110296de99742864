/*
 * Asks for a service code through GetServiceCodeScreen, checks it with
 * RadioConfigCommands.verifyMsl for the subscription, and on success offers to start the reset in
 * SprintDMService. onCreate reads the subscription id, launches the code screen with request code
 * 123, and prepares the RadioConfigCommands instance that onActivityResult later uses. A correct
 * code shows a confirm dialog whose OK starts the service with the START_RTN_RESET action. A wrong
 * code shows an error, and from the second wrong code onward a reboot is requested three seconds
 * later.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.omadm.radioconfig.RadioConfigCommands;

/**
 * Activity for get msl for resetting phone.
 */
public class SprintGetMslForResetActivity extends Activity {
    /**
     * Taken from the launching intent, falling back to the default subscription when the extra is
     * absent.
     */
    private int mSubId;
    /**
     * Static, so the count of wrong codes is shared by every instance of this activity in the
     * process and does not reset when one finishes.
     */
    private static int sNumIncorrectAttempts = 0;
    private RadioConfigCommands mRadioConfig = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubId = getIntent().getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        logd("SprintGetMslForResetActivity Created.", mSubId);
        setTitle(SprintDMHelper.getSettingsTitle(this, R.string.app_name, mSubId));
        startGetServiceCode();
        mRadioConfig = getRadioConfig();
    }

    /**
     * Creates the instance on the first call and returns the cached one afterwards.
     */
    private RadioConfigCommands getRadioConfig() {
        if(mRadioConfig == null) {
            mRadioConfig = RadioConfigCommands.getInstance(this);
        }
        return mRadioConfig;
    }

    private void startGetServiceCode() {
        Intent screenIntent = new Intent();
        screenIntent.setClass(this, GetServiceCodeScreen.class);
        screenIntent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
        // Request code 123 must match the check in onActivityResult.
        startActivityForResult(screenIntent, 123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 123) {
            // Returned extras are checked whatever the resultCode is. Only when there are none
            // does resultCode decide between the cancel log and the missing-code log, and both of
            // those finish the activity.
            Bundle extras = data != null ? data.getExtras() : null;
            if (extras != null) {
                String mslCode = extras.getString("msl");
                // verifyMsl gets the returned code and this activity's subscription id, and a
                // false result counts as one wrong attempt.
                if (getRadioConfig() != null && getRadioConfig().verifyMsl(mslCode, mSubId)) {
                    logd("MSL verified, performing RTN reset!", mSubId);
                    alertCorrectMslCode(this);
                } else {
                    alertIncorrectMslCode();
                }
            } else if (resultCode != RESULT_OK) {
                logd("onActivityResult: cancelled.", mSubId);
                finish();
            } else {
                logd("missing MSL extra", mSubId);
                finish();
            }
        } else {
            loge("unknown request code " + requestCode, mSubId);
        }
    }

    private void alertIncorrectMslCode() {
        sNumIncorrectAttempts++;
        // When the counter is 1 after incrementing, the user sees an error whose OK closes the
        // activity. At 2 or more, a message with no buttons is shown and a reboot is scheduled.
        if (sNumIncorrectAttempts <= 1) {
            new AlertDialog.Builder(this).setTitle(R.string.incorrect_msl)
                .setMessage(R.string.incorrect_msl_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int arg) {
                        finish();
                    }
                })
                .show();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.incorrect_msl)
                .setMessage(R.string.incorrect_msl_text_reboot).show();
            logd("Incorrect MSL multiple times; rebooting device.", mSubId);
            Runnable r = new Runnable() {
                public void run() {
                    Intent reboot = new Intent(Intent.ACTION_REBOOT);
                    reboot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(reboot);
                }
            };

            // The Handler binds to the looper of the thread running this code, and the reboot
            // intent is started 3000 ms later.
            Handler h = new Handler();
            h.postDelayed(r, 3000); // reboot 3 sec later
        }
    }

    /**
     * OK starts SprintDMService with the reset action and the subscription id, and only cancel
     * finishes this activity.
     */
    private void alertCorrectMslCode(final Context context) {
        new AlertDialog.Builder(this).setTitle(R.string.reset_device)
            .setMessage(R.string.reset_device_text)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int arg) {
                    Intent svc = new Intent("com.android.sprintdm.action.START_RTN_RESET");
                    svc.setClass(context, SprintDMService.class);
                    svc.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                    startService(svc);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int arg) {
                    finish();
                }
            })
            .show();
    }

    /**
     * Puts the subscription id in brackets before the message under a fixed debug tag, and loge
     * below does the same at error level.
     */
    private static void logd(String str, int subId) {
        Log.d("SprintGetMslForResetActivity",
                "[SUBID" + subId + "] " + str);
    }

    private static void loge(String str, int subId) {
        Log.e("SprintGetMslForResetActivity",
                "[SUBID" + subId + "] " + str);
    }
}
