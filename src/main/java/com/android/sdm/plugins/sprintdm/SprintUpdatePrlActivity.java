/*
 * Runs a client-initiated PRL update for one subscription and reports the outcome in a dialog.
 * onCreate registers a local receiver and checks the UICC. An invalid UICC goes straight to the
 * failure dialog; otherwise a non-cancelable progress dialog is shown and the service is started
 * with the START_CIPRL action. A matching result broadcast swaps in a result dialog whose text
 * depends on success and on whether the subscription has a phone number. Cancel sends the SIM OTA
 * or HFA cancel action, chosen by a helper, and finishes.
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
import android.text.TextUtils;
import android.util.Log;

public class SprintUpdatePrlActivity extends Activity {
    /**
     * Holds the progress dialog or, later, the result dialog.
     */
    private AlertDialog mDialog;
    private BroadcastReceiver mReceiver;
    private int mSubId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubId = getIntent().getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());

        // Registered before any service start, so a quick result broadcast is not missed.
        registerForBroadcastReceiver();

        // With an invalid UICC no update starts, and the failure result dialog is shown at once.
        if (!SprintDMHelper.isValidUicc(SprintUpdatePrlActivity.this, mSubId)) {
            loge("Invalid UICC!", mSubId);
            showErrorDialog(false, mSubId);
        } else {
            String phoneNumber = SprintDMHelper.getPhoneNumber(
                    ((SubscriptionManager)getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                    .getActiveSubscriptionInfo(mSubId));
            // With no phone number the plain message is used; otherwise the message is built with
            // the number inserted.
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = getResources().getString(R.string.update_prl_message);
            } else {
                phoneNumber = getResources().getString(R.string.update_prl_message_dual_sim,
                            phoneNumber);
            }
            mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_prl_label)
                .setMessage(phoneNumber)
                .setPositiveButton(R.string.cancel_button,
                        new CancelButtonListener(this, mSubId))
                .create();
            // With both cancel modes off, only the Cancel button, a result or onDestroy closes
            // this dialog.
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);
            logd("Showing update PRL dialog.", mSubId);
            mDialog.show();

            logd("Starting client PRL update.", mSubId);
            Intent startCiPrl = new Intent(SprintUpdatePrlActivity.this, SprintDMService.class);
            startCiPrl.setAction("com.android.sprintdm.action.START_CIPRL");
            // The service needs the subscription id, and its result broadcast must echo it for
            // this screen to react.
            startCiPrl.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
            startService(startCiPrl);
        }
    }

    private void registerForBroadcastReceiver() {
        if (mReceiver == null) {
            mReceiver = new LocalReceiver(this, mSubId);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.android.sdm.plugins.sprintdm.update_prl_activity"));
    }

    private void unregisterForBroadcastReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private static class CancelButtonListener implements DialogInterface.OnClickListener {
        private final Activity mActivity;
        private int mSubId;

        CancelButtonListener(Activity activity, int subId) {
            mActivity = activity;
            mSubId = subId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            logd("Sending ACTION_HFA_CANCEL.", mSubId);
            Intent hfa = new Intent(mActivity, SprintDMService.class);
            // The helper decides which cancel the service receives: the SIM OTA PRL cancel or the
            // HFA cancel.
            if (SprintDMHelper.useSimOta(mActivity)) {
                hfa.setAction("com.android.action.SIMOTA_PRL_CANCEL");
            } else {
                hfa.setAction("com.android.action.CANCEL_HFA");
            }
            hfa.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
            mActivity.startService(hfa);

            // Finishes without waiting for a result; onDestroy unregisters the receiver, so a
            // later result is not shown.
            mActivity.finish();
        }
    }

    private class LocalReceiver extends BroadcastReceiver {
        private final Activity mActivity;
        private final int mSubId;

        LocalReceiver(Activity activity, int subId) {
            mActivity = activity;
            mSubId = subId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.sdm.plugins.sprintdm.update_prl_activity".equals(action)) {
                // A missing subscription extra gives -1, which matches only if mSubId is -1 too;
                // results for other subscriptions are ignored.
                int receivedSubId = intent.getIntExtra(
                        SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
                logd("onReceive() receivedSubId: " + receivedSubId, mSubId);
                if (receivedSubId == mSubId) {
                    // A missing result extra counts as a failed update.
                    boolean result = intent.getBooleanExtra(
                        "result", false);
                    ((SprintUpdatePrlActivity) mActivity).showErrorDialog(result, mSubId);
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog, then picks one of four messages: updated or not updated, each
     * plain when the subscription has no phone number and with the number inserted otherwise.
     */
    private void showErrorDialog(boolean success, int subId) {

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        String phoneNumber = SprintDMHelper.getPhoneNumber(
                ((SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .getActiveSubscriptionInfo(subId));
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = success ? getResources().getString(R.string.prl_updated_message) :
                        getResources().getString(R.string.no_prl_update_message);
        } else {
            phoneNumber = success ? getResources().getString(R.string.prl_updated_message_dual_sim,
                            phoneNumber)
                    : getResources().getString(R.string.no_prl_update_message_dual_sim, phoneNumber);
        }

        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_prl_label)
                .setMessage(phoneNumber)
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
        Log.d(SprintUpdatePrlActivity.class.getSimpleName(), "[SUBID" + subId + "] " + msg);
    }

    private static void loge(String msg, int subId) {
        // Error-level counterpart of logd, with the same subscription tag.
        Log.e(SprintUpdatePrlActivity.class.getSimpleName(), "[SUBID" + subId + "] " + msg);
    }

}
