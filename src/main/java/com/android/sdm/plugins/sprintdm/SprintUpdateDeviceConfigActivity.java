/*
 * Runs a client-initiated device configuration for one subscription and shows its progress and
 * outcome. onCreate registers a local broadcast receiver, shows a non-cancelable progress dialog
 * and then starts the service with the START_CIDC action. When a result broadcast for the same
 * subscription arrives, the progress dialog is replaced by a success or missing-provisioning
 * dialog whose OK button finishes the activity. The Cancel button sends a cancel action to the
 * service and finishes. onDestroy dismisses any dialog and unregisters the receiver.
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

/**
 * Runs a client initiated device configuration update and shows its result.
 */
public class SprintUpdateDeviceConfigActivity extends Activity {
    /**
     * Holds whichever dialog is up: first the progress dialog, then the result dialog that
     * replaces it.
     */
    private AlertDialog mDialog;
    /**
     * Non-null only between registration and unregistration, because
     * unregisterForBroadcastReceiver clears it.
     */
    private BroadcastReceiver mReceiver;
    private int mSubId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubId = getIntent().getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());

        // Registered before the service starts, so a result broadcast sent quickly finds a
        // listener already in place.
        registerForBroadcastReceiver();
        mDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.device_config_label)
            .setMessage(R.string.hfa_message)
            .setPositiveButton(R.string.cancel_button,
                    new CancelButtonListener(this, mSubId))
            .create();
        // With both touch-outside and back-key cancelling off, the dialog closes only through its
        // button, a result or onDestroy.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        logd("Showing update DC dialog.", mSubId);
        mDialog.show();

        logd("Starting client initiated DC.", mSubId);
        Intent startCiDc = new Intent(this, SprintDMService.class);
        startCiDc.setAction("com.android.sprintdm.action.START_CIDC");
        // The service is told which subscription to configure; its result broadcast must carry the
        // same id for this screen to react.
        startCiDc.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
        startService(startCiDc);

    }

    private void registerForBroadcastReceiver() {
        // Creates the receiver only once; it is bound to this activity and its subscription id.
        if (mReceiver == null) {
            mReceiver = new LocalReceiver(this, mSubId);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.android.sdm.plugins.sprintdm.update_device_config"));
    }

    private void unregisterForBroadcastReceiver() {
        // A second call does nothing because the field is cleared after unregistering.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Static, so it holds only the activity and id passed in; it stops the running configuration
     * and closes the screen.
     */
    private static class CancelButtonListener implements DialogInterface.OnClickListener {
        private final Activity mActivity;
        private final int mSubId;

        CancelButtonListener(Activity activity, int subscriptionId) {
            mActivity = activity;
            mSubId = subscriptionId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            logd("Sending ACTION_HFA_CANCEL.", mSubId);
            Intent hfa = new Intent(mActivity, SprintDMService.class);
            hfa.setAction("com.android.action.CANCEL_HFA");
            hfa.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
            mActivity.startService(hfa);

            // Finishes without waiting for a result; onDestroy then drops the receiver, so a later
            // result is not shown.
            mActivity.finish();
        }
    }

    /**
     * Dismisses the progress dialog first, then shows the final dialog: the activated message when
     * success is true, the missing-provisioning message when false.
     */
    private void showErrorDialog(boolean success) {

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.device_config_label)
                .setMessage(success ? R.string.device_activated :
                    R.string.missing_provisioning_info)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK is the only way out of the result dialog, and it ends the
                                // activity.
                                finish();
                            }
                        })
                .create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    private class LocalReceiver extends BroadcastReceiver {
        private final Activity mActivity;
        private final int mSubId;

        LocalReceiver(Activity activity, int subscriptionId) {
            mActivity = activity;
            mSubId = subscriptionId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.sdm.plugins.sprintdm.update_device_config".equals(action)) {
                // A missing subscription extra gives -1, so such broadcasts match only if mSubId
                // is -1 too; results for other subscriptions are ignored.
                int receivedSubId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                        -1);
                logd("onReceive() receivedSubId: " + receivedSubId, mSubId);
                if (receivedSubId == mSubId) {
                    // A missing result extra counts as failure.
                    boolean success = intent.getBooleanExtra("result", false);
                    ((SprintUpdateDeviceConfigActivity) mActivity).showErrorDialog(success);
                }
            }
        }
    }

    @Override
    public void onStop() {
        logd("onStop()", mSubId);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving the destroyed activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        unregisterForBroadcastReceiver();
        super.onDestroy();
    }

    private static void logd(String msg, int subId) {
        Log.d(SprintUpdateDeviceConfigActivity.class.getSimpleName(),
                "[SUBID" + subId + "] " + msg);
    }
}
