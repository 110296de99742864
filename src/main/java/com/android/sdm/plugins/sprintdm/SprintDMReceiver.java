/*
 * Receives broadcasts, filters each through SprintDMHelper.processReceivedAction, and then
 * dispatches by action. Most actions are forwarded to SprintDMService with the subscription id,
 * while factory-reset and locale broadcasts are handled in place. The subscription id comes from
 * the intent extra and falls back to the default subscription when the extra is absent.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SprintDMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // the subscription ID that was updated
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        logd("Received intent: " + action, subId);
        if (!SprintDMHelper.processReceivedAction(context, action, subId)) {
            // A rejected CANCEL_HFA still removes the notification tagged with this subscription
            // id (id 0), so it is cleared even after the SIM is gone or no longer matches.
            if ("com.android.sprintdm.action.CANCEL_HFA".equals(action)) {
                NotificationManager nm = ((NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE));
                nm.cancel(Integer.toString(subId), 0);
            }
            return;
        }

        TelephonyManager tm = ((TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        // A SIM that is not ready is only logged; processing continues for every action.
        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            logd("received " + action + "; ignoring it as sim state is " + tm.getSimState(),
                    subId);
        }

        if (CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED.equals(action)) {
            // Forward CARRIER_CONFIG_CHANGED to the service
            logd("received CARRIER_CONFIG_CHANGED.", subId);
            // The service gets only the action and subscription id, not the rest of the original
            // intent's extras.
            Intent i = new Intent(context, SprintDMService.class);
            i.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
            i.setAction(action);
            context.startService(i);
        } else if ("com.android.action.CANCEL_HFA".equals(action)) {
            logd("startService SprintDMService: ACTION_HFA_CANCEL", subId);
            startDMService(context, action, subId);
        } else if ("com.android.sprintdm.action.START_HFA".equals(action)) {
            logd("startService SprintDMService: ACTION_START_HFA", subId);
            startDMService(context, action, subId);
        } else if ("com.android.sprintdm.action.CANCEL_HFA".equals(action)) {
            logd("startService SprintDMService: ACTION_CANCEL_HFA", subId);
            startDMService(context, action, subId);
        } else if ("com.android.sprintdm.action.START_CIDC".equals(action)) {
            logd("startService SprintDMService: ACTION_START_CIDC", subId);
            startDMService(context, action, subId);
        } else if ("com.android.sprintdm.action.START_CIPRL".equals(action)) {
            logd("startService SprintDMService: ACTION_START_CIPRL", subId);
            startDMService(context, action, subId);
        } else if ("com.android.sprintdm.action.EMERGENCY_CALL".equals(action)) {
            Log.d("SprintDMReceiver", "startService SprintDMService: ACTION_SELF_EMERGENCY_CALL");
            Intent dialerIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
            // NEW_TASK is required to start an activity from a receiver context, which has no task
            // of its own.
            dialerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialerIntent);
            // After opening the emergency dialer, the service is asked to cancel activation for
            // this subscription.
            startDMService(context, "com.android.sprintdm.action.CANCEL_HFA", subId);
        } else if ("com.android.omadm.service.Result".equals(action)) {
            // Missing extras default to -1 before being copied into the service intent.
            int dmResult = intent.getIntExtra("DMResult", -1);
            long requestId = intent.getLongExtra("RequestID", -1);
            logd("FIELD_DMRESULT = " + dmResult + " FIELD_REQUEST_ID = " + requestId, subId);
            // Start the service to perform the next action
            Intent i = new Intent(context, SprintDMService.class);
            i.setAction("com.android.omadm.service.Result");
            i.putExtra("DMResult", dmResult);
            i.putExtra("RequestID", requestId);
            i.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
            context.startService(i);
        } else if (Intent.ACTION_MASTER_CLEAR_NOTIFICATION.equals(action)) {
            // Reset UICC when device factory reset.
            Log.d("SprintDMReceiver", "Reset UICC on ACTION_MASTER_CLEAR_NOTIFICATION.");
            // Ignores subId and resets every active subscription whose SIM passes isUICCSprint.
            SprintDMHelper.resetUicc(context);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            // Update notification channel if language changed to new language
            Log.d("SprintDMReceiver", "Rename all notification channels on locale change.");
            SprintDMHelper.createAllChannels(context);
        } else if ("com.android.action.SIMOTA_PRL_CANCEL".equals(action)) {
            logd("startService SprintDMService: ACTION_SIMOTA_PRL_CANCEL", subId);
            startDMService(context, action, subId);
        }
    }

    /**
     * Builds an explicit intent for SprintDMService carrying the action and subscription id;
     * SprintDMHelper also calls this to cancel activation.
     */
    public static void startDMService(Context context, String action, int subId) {
        logd("startDMService for action: " + action, subId);
        Intent intent =new Intent(context, SprintDMService.class);
        intent.setAction(action);
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
        context.startService(intent);
    }

    private static void logd(String msg, int subId) {
        Log.d("SprintDMReceiver", "[SUBID" + subId + "] " + msg);
    }
}
