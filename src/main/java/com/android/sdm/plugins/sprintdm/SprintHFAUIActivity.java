/*
 * Shows a screen for an ongoing HFA run on one subscription and lets the user cancel it or open
 * the emergency dialer. While the activity exists, it listens through LocalBroadcastManager for
 * the refresh action. A broadcast carrying the same subscription id replaces any open dialog with
 * a non-cancelable one showing the message, and that dialog's OK finishes the activity. Cancelling
 * sends the CANCEL_HFA action to SprintDMService and finishes, and onDestroy dismisses the dialog
 * and undoes the registration made in onCreate.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.View;

/**
 * The activity to show/cancel hfa.
 */
public class SprintHFAUIActivity extends Activity {
    private AlertDialog mDialog;
    private BroadcastReceiver mReceiver;
    /**
     * Defaults to INVALID_SUBSCRIPTION_ID when the intent has no extra. It must be set before the
     * receiver is created, because the receiver keeps its own copy.
     */
    private int mSubId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubId = getIntent().getIntExtra(
                    SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                    SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        setContentView(R.layout.activity_sprint_hfaui);
        logd("SprintHFAUIActivity Created.", mSubId);
        registerForBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        unregisterForBroadcastReceiver();
        super.onDestroy();
    }

    private void registerForBroadcastReceiver() {
        // An existing receiver is reused. The registration only sees broadcasts sent through
        // LocalBroadcastManager in this process.
        if (mReceiver == null) {
            mReceiver = new LocalReceiver(this, mSubId);
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mReceiver, new IntentFilter(
                    "com.android.sdm.plugins.sprintdm.refresh_hfa_activity"));
    }

    private void unregisterForBroadcastReceiver() {
        if (mReceiver != null) {
            // Clearing the field lets a later register call build a new receiver and makes a
            // second unregister do nothing.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private class LocalReceiver extends BroadcastReceiver {
        private final Activity mActivity;
        private final int mSubId;
        LocalReceiver(Activity activity, int subId) {
            mActivity = activity;
            mSubId = subId;
        }
        public void onReceive(Context context, Intent intent) {
            if ("com.android.sdm.plugins.sprintdm.refresh_hfa_activity".equals(intent.getAction())) {
                int receivedSubId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                        SubscriptionManager.INVALID_SUBSCRIPTION_ID);
                logd("onReceive() receivedSubId: " + receivedSubId, mSubId);
                String msg = intent.getStringExtra("message");
                // Broadcasts for other subscriptions are logged and ignored. When neither side
                // carries an id, both are INVALID_SUBSCRIPTION_ID and still match.
                if (receivedSubId == mSubId) {
                    ((SprintHFAUIActivity) mActivity).showInformationDialog(msg);
                }
            }
        }
    }

    private void showInformationDialog(String msg) {
        // Only one dialog is shown at a time, so a newer message replaces an older one.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.hfa_title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // finish the activity.
                    finish();
                }
            })
            .setIcon(android.R.drawable.ic_dialog_info)
            .create();
        // Neither the back key nor an outside tap closes the dialog, so OK, which finishes the
        // activity, is the only way out.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Cancel HFA on-going process.
     * @param v the button that is clicked.
     */
    public void cancelHfa(View v) {
        logd("Cancel HFA action received.", mSubId);
        Intent i = new Intent(this, SprintDMService.class);
        i.setAction("com.android.sprintdm.action.CANCEL_HFA");
        i.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
        // The cancel request carries the subscription id as EXTRA_SUBSCRIPTION_INDEX and is sent
        // before the activity closes.
        startService(i);
        finish();
    }

    /**
     * Open the emergency dialer, then cancel HFA.
     * @param v the button that is clicked.
     */
    public void emergencyCall(View v) {
        logd("Emergency call action received.", mSubId);
        Intent i =  new Intent("com.android.phone.EmergencyDialer.DIAL");
        // The dialer is started first, because cancelHfa finishes this activity right after
        // sending the cancel.
        startActivity(i);
        cancelHfa(v);
    }

    private static void logd(String str, int subId) {
        Log.d("SprintHFAUIActivity",
                "[SUBID" + subId + "] " + str);
    }
}
