/*
 * Shows a confirmation dialog for one subscription. On OK it starts SprintDMService with the
 * RADIO_RESET_SCRTN action and the same subscription index; cancel finishes without sending
 * anything. The subscription comes from the launching intent and falls back to the default
 * subscription.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.util.Log;

/**
 * Asks the user to confirm the SCRTN reset of one subscription, then hands it to the service.
 */
public class SprintScrtnActivity extends Activity {
    /**
     * Read once in onCreate and passed on unchanged to the service, so the reset targets the
     * subscription the activity was started for.
     */
    private int mSubId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubId = getIntent().getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        Log.d("SprintScrtnActivity", "[SUBID" + mSubId + "] SprintScrtnActivity Created.");
        setTitle(SprintDMHelper.getSettingsTitle(this, R.string.app_name, mSubId));
        new AlertDialog.Builder(this).setTitle(R.string.reset_device)
            .setMessage(R.string.reset_device_text)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int arg) {
                    // The explicit class sends the intent to this app's service; the action tells
                    // that service which request it is.
                    Intent svc = new Intent("com.android.omadm.service.RADIO_RESET_SCRTN");
                    svc.setClass(SprintScrtnActivity.this, SprintDMService.class);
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
}
