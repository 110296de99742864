/*
 * Runs the activation flow for one subscription as a hierarchical state machine: every state is a
 * child of BaseState, and a child that returns false from processMessage passes the message up to
 * it. Progress is kept as completion flags in per-subscription SharedPreferences. getNextHfaState
 * reads those flags in a fixed order (device configuration, PRL update, firmware update) to choose
 * the next state, after first requiring WiFi or an acceptable cellular link. Each Perform state
 * starts a client-initiated DM session in enter() when its step is still required, by broadcasting
 * to the DM service. It then waits for event 19, which carries the result in arg1, and retries
 * failures after 60 seconds on a lazily created Handler. Results reach the user through an ongoing
 * notification, an activity or in-process local broadcasts, and reach other components through the
 * status broadcast.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.omadm.radioconfig.RadioConfigCommands;
import com.android.sdm.plugins.sprintdm.state.State;
import com.android.sdm.plugins.sprintdm.state.StateMachine;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * State machine for Sprint OMA DM device activation.
 */
final class SprintDMStateMachine extends StateMachine {
    static final boolean VDBG = SprintDMService.VDBG;
    static final Uri APN_PROVIDER_URI = Uri.parse("content://telephony/carriers/");

    Context mContext;
    NotificationManager mNotificationManager;
    TelephonyManager mTelephonyManager;
    /**
     * Cached handle for radio reset commands, read through getRadioConfig. That method fetches it
     * again while it is still null, and every caller checks for null before use.
     */
    private RadioConfigCommands mRadioConfig = null;

    /**
     * Counts CIDC failures with result 701 or 703 that happened while the active network was WiFi.
     * startFotaSession sends use_fota_only as true once this exceeds 2, so the retry sent after
     * the third such failure carries true. It is reset to 0 on CIDC success and when CIDC retries
     * run out.
     */
    int mHfaCidcFailedOnWifi;
    /**
     * Failed CIDC results in the current attempt. It is reset to 0 each time
     * PerformDeviceConfigState is entered and incremented on each failure. It is shown as the
     * retry number in the notification when a retry starts the full HFA session. Values 1 to 5
     * schedule a retry; 6 gives up and resets it.
     */
    int mHfaCidcRetryCount;
    /**
     * CIPRL counterpart of mHfaCidcRetryCount. It is reset on entering PerformPrlUpdateState with
     * a valid UICC; values 1 to 5 schedule a retry, and the sixth failure resets it.
     */
    int mHfaCiprlRetryCount;
    /**
     * The one pending 60-second retry, shared by CIDC and CIPRL failures. Each new retry removes
     * the previous callback before replacing it, so scheduling one drops the other's pending
     * retry. Event 25 removes it when a session is cancelled.
     */
    private Runnable mDelayedSessionRetry;
    /**
     * This machine's status poll, run and removed on its own handler thread; a new poll replaces
     * the previous one.
     */
    private SIMOTAStatusRunnable mSIMOTAStatusCheck;
    /**
     * Created on first need by a retry or a SIM OTA poll. new Handler() binds to the looper of the
     * calling thread, which is the machine's own thread when created from processMessage. It stays
     * null until then, so every use is guarded.
     */
    private Handler mHandler;
    /**
     * Whether a voice call is in progress: seeded from the call state in initTelephonyManager,
     * then kept current by events 13 and 14. getNextHfaState reads it to hold a pending radio
     * reset in CallActiveState.
     */
    private boolean mIsCallActive;

    /* package */ boolean mDismissUpdatePrlDialog;
    /* package */ boolean mDismissDeviceConfigDialog;

    /* package */ final ConnectivityManager mConnectivityManager;
    /* package */ final ContentResolver mContentResolver;
    /* package */ final SharedPreferences mSharedPrefs;

    /**
     * Every state is added as a child of mBaseState in the constructor, so each state handles only
     * the events it lists and leaves the rest to BaseState.
     */
    private final State mBaseState = new BaseState();
    private final State mNoSprintUiccState = new NoSprintUiccState();
    private final State mAirplaneModeOnState = new AirplaneModeOnState();
    private final State mIdleState = new IdleState();
    private final State mWaitForDataConnectionState = new WaitForDataConnectionState();
    private final State mPerformDeviceConfigState = new PerformDeviceConfigState();
    private final State mPerformPrlUpdateState = new PerformPrlUpdateState();
    private final State mPerformHfaFumoState = new PerformHfaFumoState();
    private final State mWaitForCidcFailRetryState = new WaitForCidcFailRetryState();
    private final State mCallActiveState = new CallActiveState();

    /**
     * Set to true by isHfaFumoRequired when the build ID saved in preferences differs from
     * Build.ID.
     */
    boolean mBuildIdChanged;

    /** Interval in milliseconds between SIM OTA PRL status polls */
    private final int SIM_OTA_CIPRL_INTERVAL_OF_TIME = 2000;

    /**
     * Subscription this machine was constructed for; the preference file, notification tag and
     * broadcast extras it uses are keyed by it.
     */
    public int getSubscriptionId() {
        return mSubId;
    }

    /**
     * Check if device need to upgrade to VoLTE
     */
    private void checkDeviceUpgradeToVoLTE() {
        // Runs once per subscription. When the platform enables VoLTE and is_volte_upgraded is not
        // yet set, the completion flags are cleared so a full activation reruns, and the flag is
        // set so later calls do nothing. BaseState calls this on event 27 just before
        // getNextHfaState, so the cleared flags take effect in the same transition.
        if (SprintDMHelper.isVolteEnabledByPlatform(mContext, mSubId)
                && !isVoLTEUpgraded()) {
            logd("Upgrade from non-VoLTE to VoLTE.");
            clearHfaCompleteFlags();
            setVoLTEUpgraded();
        }
    }

    /**
     * Lazily fetches the singleton; if getInstance yields null, the field stays null and the next
     * call tries again.
     */
    private RadioConfigCommands getRadioConfig() {
        if (mRadioConfig == null) {
            mRadioConfig = RadioConfigCommands.getInstance(mContext);
        }
        return mRadioConfig;
    }

    /**
     * Return the appropriate state for the next HFA step that has not yet been completed.
     * If all steps are completed, sets activation state to completed.
     */
    State getNextHfaState() {
        // Connectivity gate: WiFi as the active network, or an acceptable cellular type with no
        // call in progress; otherwise the machine waits in WaitForDataConnectionState. Steps are
        // then checked in the order device config, PRL, FUMO, so a later step never starts while
        // an earlier flag is unset. isHfaFumoRequired also writes the build ID to preferences as a
        // side effect.
        if (isWifiConnected() || isDataNetworkTypeAcceptable(mTelephonyManager)) {
            if (isHfaDeviceConfigRequired()) {
                logd("getNextHfaState: PerformDeviceConfigState");
                return mPerformDeviceConfigState;
            }
            if (isHfaPrlUpdateRequired()) {
                logd("getNextHfaState: PerformPrlUpdateState");
                return mPerformPrlUpdateState;
            }
            if (isHfaFumoRequired()) {
                logd("getNextHfaState: PerformHfaFumoState");
                return mPerformHfaFumoState;
            }
            logd("getNextHfaState: IdleState");
            // Reached only when every step is complete. The APN update, radio reset check,
            // activation update and broadcast below run again on each call that gets here, for
            // example each time IdleState re-evaluates on event 19.
            SprintDMHelper.updateApnIfChanged(mContext, mSubId);
            // A reset scheduled through setRadioResetOnComplete is done here once. During a call,
            // the method returns CallActiveState without clearing the flag or marking activation,
            // and event 14 brings control back here.
            if (isRadioResetOnCompleteNeeded(mContext, mSubId)) {
                if (mIsCallActive) {
                    logd("getNextHfaState: CallActiveState (wait for CALL_STATE_IDLE to reset radio)");
                    return mCallActiveState;
                }
                logd("getNextHfaState: resetting radio");

                if(getRadioConfig() == null) {
                    loge("getNextHfaState: RadioConfigCommands is NULL");
                } else {
                    getRadioConfig().radioConfigReset(1, mSubId);
                }

                // Cleared even when RadioConfigCommands is null, so a failed lookup does not cause
                // the reset to be attempted again.
                setRadioResetOnComplete(mContext, false, mSubId);
            }
            // All HFA steps have been completed.  Mark activation state as completed.
            updateActivationState(TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED);
            // Status values broadcast by this machine: 0 when a session is requested, 1 when a
            // step reports a result, 2 when all steps are done.
            Intent intent = new Intent("com.android.sprintdm.status");
            intent.putExtra("status", 2);
            intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
            mContext.sendBroadcast(intent);
            return mIdleState;
        } else {
            logd("getNextHfaState: WaitForDataConnectionState");
            return mWaitForDataConnectionState;
        }
    }

    /**
     * Start FOTA session with the specified client-initiated-alert string.
     * @param alertString the alert parameter to include in the alert message
     */
    void startFotaSession(String alertString) {
        startFotaSession(new String[]{ alertString });
    }

    /**
     * Start FOTA session with the specified client-initiated-alert array.
     * @param alertStrings the alert array parameter to include in the alert message
     */
    void startFotaSession(String[] alertStrings) {
        // The uicc_mismatch flag is reset to false before each session request.
        SharedPreferences sp =
                SprintDMHelper.getSharedPreferences(mContext, mSubId);
        sp.edit().putBoolean("uicc_mismatch", false).apply();
        logd("starting FOTA session with alert string " + alertStrings);
        // Sent to an explicit component so only the DM service's receiver gets the request. It
        // carries the alert list, the subscription and use_fota_only, which becomes true once
        // mHfaCidcFailedOnWifi reaches 3 (a count of 2 gives false, 3 gives true).
        Intent intent = new Intent("com.android.omadm.service.client_initiated_fota");
        intent.putExtra("ServerID", "sprint");
        intent.putExtra("AlertStrArray", alertStrings);
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);

        // Set once HFA has failed over WiFi three times.
        intent.putExtra("use_fota_only", mHfaCidcFailedOnWifi > 2);
        intent.setComponent(new ComponentName("com.android.omadm.service",
            "com.android.omadm.service.DMIntentReceiver"));
        mContext.sendBroadcast(intent);

        // Broadcast the session start status
        Intent status = new Intent("com.android.sprintdm.status");
        // Status 0 tells listeners a session has been requested; results are reported later with
        // status 1.
        status.putExtra("status", 0);
        status.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
        mContext.sendBroadcast(status);
    }

    private void saveUICCInPreference(){
        // Stores the current SIM serial under uiccid. clearHfaFlagsForDefaultNVItems compares it
        // with the serial at the next construction, so a changed card forces a full activation.
        String uiccId = mTelephonyManager.getSimSerialNumber();
        mSharedPrefs.edit().putString("uiccid", uiccId).apply();
    }

    /**
     * Used only for log text. IDs 23, 25 and 26, which states do handle, and any other unlisted ID
     * come back as "unknown event N", e.g. "unknown event 23".
     */
    static String getNameForEventID(int eventID) {
        switch (eventID) {
            case 1: return "EVENT_SPRINT_UICC_LOADED";
            case 2: return "EVENT_SPRINT_UICC_REMOVED";
            case 3: return "EVENT_AIRPLANE_MODE_ON";
            case 4: return "EVENT_AIRPLANE_MODE_OFF";
            case 5: return "EVENT_WIFI_CONNECTED";
            case 6: return "EVENT_WIFI_DISCONNECTED";
            case 7: return "EVENT_MOBILE_DATA_CONNECTED";
            case 8: return "EVENT_MOBILE_DATA_DISCONNECTED";
            case 13: return "EVENT_VOICE_CALL_STARTED";
            case 14: return "EVENT_VOICE_CALL_ENDED";
            case 15: return "EVENT_PERFORM_USER_CIDC";
            case 16: return "EVENT_PERFORM_USER_CIPRL";
            case 17: return "EVENT_PERFORM_NIDC";
            case 18: return "EVENT_PERFORM_NIPRL";
            case 19: return "EVENT_DMRESULT_RECEIVED";
            case 20: return "EVENT_CHECK_MSL_FOR_RTN_RESET";
            case 21: return "EVENT_PERFORM_RTN_RESET";
            case 22: return "EVENT_PERFORM_SCRTN_RESET";
            case 24: return "EVENT_ON_SERVICE_DESTROY";
            case 27:
                    return "EVENT_CARRIER_CONFIG_CHANGED";
            default: return "unknown event " + eventID;
        }
    }

    void updateActivationState(int state) {
        // Sets voice and data activation to the same value. Callers pass ACTIVATED when every step
        // is done, and DEACTIVATED when retries run out or the UICC is invalid.
        logd("getNextHfaState: update activation state: " + state);
        mTelephonyManager.setVoiceActivationState(state);
        mTelephonyManager.setDataActivationState(state);
    }

    boolean isInSetupWizard() {
        // A missing DEVICE_PROVISIONED setting reads as 0, so the device counts as in setup until
        // provisioning stores a nonzero value. Callers use this to skip the notification, the
        // activity and failure messages during setup.
        return (Settings.Global.getInt(mContentResolver,
                Settings.Global.DEVICE_PROVISIONED, 0) == 0);
    }

    // Return true if the active network uses WiFi transport.
    /* package */ boolean isWifiConnected() {
        // Only the active default network is checked. WiFi that is connected but not the default
        // network gives false, as does a missing network or missing capabilities.
        Network network = mConnectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities nc = mConnectivityManager.getNetworkCapabilities(network);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        }
        return false;
    }

    static boolean isDataNetworkTypeAcceptable(TelephonyManager tm) {
        // Any call state other than idle rejects every network type, so during a call only WiFi
        // lets activation proceed.
        int callState = tm.getCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            Log.d("SprintDMStateMachine", "Call state not idle: " + callState);
            return false;
        }

        // Accepts 1xRTT, EVDO revisions 0, A and B, eHRPD, LTE and NR; every other type, unknown
        // included, returns false.
        int networkType = tm.getDataNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                Log.d("SprintDMStateMachine", "Data network type is acceptable: "
                        + networkType);
                return true;
            default:
                Log.d("SprintDMStateMachine", "Data network type is not acceptable: "
                        + networkType);
                return false;
        }
    }

    /**
     * If the device has the generic MDN and MSID values from the factory, or the UICC
     * has changed, this function clears all HFA flags to force a full HFA.
     */
    void clearHfaFlagsForDefaultNVItems() {
        // The constructor calls this when the UICC is reported as the carrier's, before the first
        // getNextHfaState, so stale completion flags are cleared before a step is chosen.
        String mdn = mTelephonyManager.getCdmaMdn();
        String min = mTelephonyManager.getCdmaMin();
        String nai = mTelephonyManager.getNai();
        SharedPreferences sp =
                SprintDMHelper.getSharedPreferences(mContext, mSubId);
        // A missing saved ID reads as empty. With a readable current serial, the first run
        // therefore counts as a changed UICC and forces a full activation.
        String prevUiccId = sp.getString("uiccid", "");
        String currentUiccId = mTelephonyManager.getSimSerialNumber();

        // Clear HFA flags if any of the following conditions exist:
        //   * MDN begins with 000000
        //   * MIN begins with 000000
        //   * NAI is set to default hcm.sprintpcs.com
        //   * UICC ID has changed from the saved one
        boolean isDefaultMdn = !TextUtils.isEmpty(mdn) && mdn.startsWith("000000");
        // Empty or null values never count as default. For example, an MDN of 0000001234 matches,
        // while an empty MDN does not. The UICC check likewise ignores an unreadable current
        // serial.
        boolean isDefaultMin = !TextUtils.isEmpty(min) && min.startsWith("000000");
        boolean isDefaultNai = "hcm.sprintpcs.com".equals(nai);
        boolean isUiccidChanged =
                !TextUtils.isEmpty(currentUiccId) && !prevUiccId.equals(currentUiccId);
        // Reasons are appended with no separator between them, and the timestamp is appended
        // directly after the last reason, e.g. "Last run due to: MSID is default: 000000..."
        // followed immediately by the time.
        String runReason = "Last run due to: ";
        if (isDefaultMdn) {
            runReason += "MDN is default: " + mdn;
        }
        if (isDefaultMin) {
            runReason += "MSID is default: " + min;
        }
        if (isDefaultNai) {
            runReason += "NAI is default: " + nai;
        }

        if (isUiccidChanged) {
            runReason += "UICC ID changed from: " + prevUiccId + "to: " + currentUiccId;
        }
        if (isDefaultMdn || isDefaultMin || isDefaultNai || isUiccidChanged) {
            logd(runReason);
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            Calendar calendar = Calendar.getInstance();
            String currentTime = formatter.format(calendar.getTime());
            runReason = runReason + currentTime;
            // commit() writes synchronously, so the reason is stored before the flags are cleared.
            sp.edit().putString("run_reason", runReason).commit();
            clearHfaCompleteFlags();
        }
    }

    /**
     * Clear HFA complete flags from SharedPreferences.
     */
    void clearHfaCompleteFlags() {
        logd("clearing HFA flags");
        // All three flags go in one edit, so getNextHfaState restarts at device configuration.
        // Retry counters, the VoLTE flag and the saved build ID are left unchanged.
        mSharedPrefs.edit().putBoolean("hfa_dc_complete", false)
                .putBoolean("hfa_cm_complete", false)
                .putBoolean("hfa_fumo_complete", false).apply();
    }

    private boolean isVoLTEUpgraded() {
        return  mSharedPrefs.getBoolean("is_volte_upgraded", false);
    }

    private void setVoLTEUpgraded() {
        mSharedPrefs.edit().putBoolean("is_volte_upgraded", true).apply();
    }

    /**
     * Static so other code can schedule a reset with only a context and subscription.
     * getNextHfaState performs and clears the reset once all steps are complete.
     */
    static void setRadioResetOnComplete(Context context, boolean resetNeeded, int subId) {
        SharedPreferences sp =
                SprintDMHelper.getSharedPreferences(context, subId);
        sp.edit().putBoolean("radio_reset_on_complete",
                resetNeeded).apply();
        if (resetNeeded) {
            Log.d("SprintDMStateMachine", "[SUBID" + subId +
                    "] Will reset radio after session completes");
        }
    }

    static boolean isRadioResetOnCompleteNeeded(Context context, int subId) {
        return SprintDMHelper.getSharedPreferences(context, subId).getBoolean(
                "radio_reset_on_complete", false);
    }

    boolean isHfaDeviceConfigRequired() {
        // A missing flag reads as false, so a fresh subscription starts with device configuration.
        return !mSharedPrefs.getBoolean("hfa_dc_complete", false);
    }

    boolean isHfaPrlUpdateRequired() {
        // With SIM OTA, the automatic flow never stops at the PRL step; a user-requested CIPRL
        // still runs through event 16. A successful CIDC also sets hfa_cm_complete, so the
        // automatic flow passes this step after CIDC succeeds.
        if (SprintDMHelper.useSimOta(mContext)) {
            return false;
        } else {
            return !mSharedPrefs.getBoolean("hfa_cm_complete", false);
        }
    }

    boolean isHfaFumoRequired() {

        // Besides answering, this records Build.ID under ro_build_id and clears hfa_fumo_complete
        // when the saved ID differs, so a new build forces the FUMO step again. Example: saved A,
        // current B leads to the flag being cleared, mBuildIdChanged set and B saved. With nothing
        // saved, the default is the current ID, so the first call sees no change.
        String currentId = Build.ID;
        if (!TextUtils.isEmpty(currentId) || "unknown".equals(currentId)) {
            String savedId = mSharedPrefs.getString("ro_build_id", currentId);
            if (!currentId.equals(savedId)) {
                mSharedPrefs.edit().putBoolean("hfa_fumo_complete", false).apply();
                mBuildIdChanged = true;
            }
            mSharedPrefs.edit().putString("ro_build_id", currentId).apply();
        }

        return !mSharedPrefs.getBoolean("hfa_fumo_complete", false);
    }

    boolean shouldUseAlternateUI() {
        // Defaults to true, so the ongoing notification is shown instead of the activity unless
        // the preference is set to false.
        return mSharedPrefs.getBoolean("alternate_ui", true);
    }

    void createNotification(Context context, int numOfRetries) {

        // The retry note is added only for counts 1 to 5, so the first attempt (0) adds just a
        // space after the message. For example, numOfRetries 2 appends the formatted retry string
        // for 2.
        String retryString = " ";
        if (numOfRetries > 0 && numOfRetries <= 5) {
            retryString += String.format(context.getString(R.string.retry_n_of_5), numOfRetries);
        }

        // Both actions are broadcasts to SprintDMReceiver that carry the subscription index, tying
        // each action to this subscription.
        Intent cancelIntent = new Intent(context, SprintDMReceiver.class);
        cancelIntent.setAction("com.android.sprintdm.action.CANCEL_HFA");
        cancelIntent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
        // Both PendingIntents use the subscription ID as request code, so each subscription's
        // notification keeps its own pair; they differ by action, so they don't replace each
        // other. FLAG_CANCEL_CURRENT makes the subscription extra current.
        PendingIntent cancelPendingIntent =
                PendingIntent.getBroadcast(context, mSubId, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent emergencyCallIntent = new Intent(context, SprintDMReceiver.class);
        emergencyCallIntent.setAction("com.android.sprintdm.action.EMERGENCY_CALL");
        emergencyCallIntent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
        PendingIntent emergencyCallPendingIntent =
                PendingIntent.getBroadcast(context, mSubId,
                        emergencyCallIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Channels are created before the notification, which names channel mobileServiceUpdate,
        // is built and posted.
        SprintDMHelper.createAllChannels(context);

        // Show slot number in case of dual SIM devices
        String title;
        // On multi-SIM phones the title names the slot counting from 1, so slot index 0 shows 1.
        boolean multipleSIM = ((TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE)).getPhoneCount() > 1;
        int slotId = SubscriptionManager.getSlotIndex(mSubId);
        if (multipleSIM) {
            title = context.getResources().getString(R.string.notification_dual_sim_title, slotId + 1);
        } else {
            title = context.getResources().getString(R.string.notification_title);
        }
        // Ongoing, with an indeterminate progress bar; the expanded text adds the retry note,
        // while the collapsed text does not.
        Notification.Builder builder =
                new Notification.Builder(context, "mobileServiceUpdate")
                        .setSmallIcon(R.drawable.ic_stat_notify_omadm_24dp)
                        .setColor(context.getColor(R.color.notification_color))
                        .setContentTitle(title)
                        .setContentText(context.getString(R.string.notification_msg))
                        .setOngoing(true)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(context.getString(R.string.notification_msg) + retryString))
                        .addAction(R.drawable.ic_action_cancel,
                                context.getString(R.string.cancel_button), cancelPendingIntent)
                        .addAction(R.drawable.ic_action_call,
                                context.getString(R.string.emergency_action),
                                emergencyCallPendingIntent)
                        .setProgress(0, 0, true);

        // The tag is the subscription ID string and the ID is 0. Every cancel for this
        // subscription uses the same pair, and posting again replaces the earlier notification.
        mNotificationManager.notify(Integer.toString(mSubId), 0, builder.build());
    }

    /**
     * Record that the CIDC completed successfully.
     */
    /* package */ void setHfaCidcComplete() {
        mSharedPrefs.edit().putBoolean("hfa_dc_complete", true).apply();
    }

    /**
     * Record that the CIPRL completed successfully.
     */
    /* package */ void setHfaCiprlComplete() {
        // Also called on CIDC success, when a SIM OTA PRL trigger fails to start, and when SIM OTA
        // polling ends, so the PRL step counts as done in each of those cases.
        mSharedPrefs.edit().putBoolean("hfa_cm_complete", true).apply();
    }

    /**
     * Record that the FUMO session completed successfully.
     */
    /* package */ void setHfaFumoComplete() {
        mSharedPrefs.edit().putBoolean("hfa_fumo_complete", true).apply();
    }

    SprintDMStateMachine(Context context, int subId) {
        // The context and subscription are set first, because the preference, telephony and radio
        // lookups below depend on them.
        super("SprintDMStateMachine");
        mContext = context;
        mSubId = subId;
        mContentResolver = context.getContentResolver();

        // delete the old shared preferences file.
        SprintDMHelper.deleteOldSharedPreferences(context, mSubId);
        // Old preferences are deleted before the current per-subscription file is opened.
        mSharedPrefs = SprintDMHelper.getSharedPreferences(context, mSubId);
        initTelephonyManager(mSubId);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Fails fast because isWifiConnected dereferences this manager on every connectivity
        // check.
        if (mConnectivityManager == null) {
            throw new RuntimeException("Null ConnectivityManager");
        }
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fetched eagerly here; getRadioConfig still retries later if this returns null.
        mRadioConfig = getRadioConfig();
        addState(mBaseState);
        addState(mNoSprintUiccState, mBaseState);
        addState(mAirplaneModeOnState, mBaseState);
        addState(mIdleState, mBaseState);
        addState(mWaitForDataConnectionState, mBaseState);
        addState(mPerformDeviceConfigState, mBaseState);
        addState(mPerformPrlUpdateState, mBaseState);
        addState(mPerformHfaFumoState, mBaseState);
        addState(mWaitForCidcFailRetryState, mBaseState);
        addState(mCallActiveState, mBaseState);

        // Without the carrier's UICC, the machine starts in NoSprintUiccState and waits for event
        // 1. With it, stale flags are cleared first so getNextHfaState picks the right step. That
        // call can already update the APN, the radio and activation state before start().
        State initialState = mNoSprintUiccState;
        if (SprintDMHelper.isUICCSprint(context, mSubId)) {
            // Start with Sprint card on bootup
            clearHfaFlagsForDefaultNVItems();
            initialState = getNextHfaState();
        }
        setInitialState(initialState);
        start();
    }

    public void cleanup() {
        // Cancels only this subscription's notification, unlike event 24, which cancels all of the
        // app's notifications.
        mNotificationManager.cancel(Integer.toString(mSubId), 0);
        quit();
    }

    /**
     * Base state for the state machine.
     */
    class BaseState extends State {
        /**
         * Root handler: whatever a child state returns false for lands here. Each event is
         * ignored, deferred until the next state change, or handled as a command that applies in
         * every state.
         */
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 2: // EVENT_SPRINT_UICC_REMOVED
                case 3: // EVENT_AIRPLANE_MODE_ON
                case 4: // EVENT_AIRPLANE_MODE_OFF
                case 5: // EVENT_WIFI_CONNECTED
                case 6: // EVENT_WIFI_DISCONNECTED
                case 7: // EVENT_MOBILE_DATA_CONNECTED
                case 8: // EVENT_MOBILE_DATA_DISCONNECTED
                case 20: // EVENT_CHECK_MSL_FOR_RTN_RESET
                    // ignore these events unless overridden
                    log("BaseState: ignoring " + getNameForEventID(msg.what));
                    break;
                // Re-evaluates from any state that does not override this event; the Perform
                // states ignore event 27 so a running session is not restarted.
                case 27: // EVENT_CARRIER_CONFIG_CHANGED
                    checkDeviceUpgradeToVoLTE();
                    transitionTo(getNextHfaState());
                    break;
                // Session requests that arrive in a state unable to run them, such as
                // NoSprintUiccState or WaitForDataConnectionState, are held and delivered again
                // after the next transition.
                case 17: // EVENT_PERFORM_NIDC
                case 15: // EVENT_PERFORM_USER_CIDC
                case 18: // EVENT_PERFORM_NIPRL
                case 16: // EVENT_PERFORM_USER_CIPRL
                    // save for processing later
                    log("BaseState: deferring " + getNameForEventID(msg.what));
                    deferMessage(msg);
                    break;
                // Taken only for unlisted IDs; returning false marks the message as unhandled at
                // the root.
                default:
                    loge("BaseState: unknown event " + msg.what);
                    return false;
                // Clears flags only. IdleState overrides this event to re-evaluate at once; in
                // other states, the cleared flags take effect at the next getNextHfaState.
                case 23: // HFA ##UPDATE# request
                    log("BaseState: received HFA ##UPDATE# event");
                    clearHfaCompleteFlags();
                    break;
                // A result that arrives in a state that does not handle it, e.g. while waiting for
                // data, is held until the next transition.
                case 19: // EVENT_DMRESULT_RECEIVED
                    loge("BaseState: deferring EVENT_DMRESULT_RECEIVED (not handled by parent)");
                    deferMessage(msg);
                    break;
                // Call state is tracked in every state so getNextHfaState knows whether a radio
                // reset must wait.
                case 13: // EVENT_VOICE_CALL_STARTED
                    log("BaseState: received EVENT_VOICE_CALL_STARTED");
                    mIsCallActive = true;
                    break;
                case 14: // EVENT_VOICE_CALL_ENDED
                    log("BaseState: received EVENT_VOICE_CALL_ENDED");
                    mIsCallActive = false;
                    break;
                // Sends radio reset command 3 when the radio config handle is available; no state
                // change follows.
                case 21: // EVENT_PERFORM_RTN_RESET
                    log("BaseState: sending RTN reset to radio");
                    if(getRadioConfig()==null){
                        loge("BaseState: RadioConfigCommands is NULL");
                    } else
                        getRadioConfig().radioConfigReset(3, mSubId);
                    break;
                // Flags are cleared before the UICC reset and reboot so the next start runs a full
                // activation.
                case 22: // EVENT_PERFORM_SCRTN_RESET
                    clearHfaCompleteFlags();
                    log("BaseState: sending reset command to UICC");
                    SprintDMHelper.resetSpecificUicc(mContext, mSubId);
                    log("BaseState: rebooting device");
                    // FLAG_ACTIVITY_NEW_TASK allows the activity to be started from a context that
                    // is not an activity.
                    Intent rebootIntent = new Intent(Intent.ACTION_REBOOT);
                    rebootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(rebootIntent);
                    break;
                // cancelAll removes every notification posted by the app, not only this
                // subscription's, before the machine halts.
                case 24: // EVENT_ON_SERVICE_DESTROY
                    log("BaseState: halting state machine");
                    mNotificationManager.cancelAll();
                    transitionToHaltingState();
                    break;
                // User cancel: asks the DM service to stop its session, returns to IdleState
                // without changing the completion flags, removes the notification, marks the
                // service as not started and drops any pending retry. Steps that were not finished
                // stay required, so the next re-evaluation starts them again.
                case 25: // cancel DM session
                    logd("cancelling DM session");
                    Intent cancelIntent = new Intent("com.android.omadm.service.cancel_dm_session");
                    cancelIntent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                    cancelIntent.setComponent(new ComponentName("com.android.omadm.service",
                                                                "com.android.omadm.service.DMIntentReceiver"));
                    mContext.sendBroadcast(cancelIntent);
                    transitionTo(mIdleState);
                    mNotificationManager.cancel(Integer.toString(mSubId), 0);
                    SprintDMService.setStarted(false, mSubId);
                    if (mHandler != null && mDelayedSessionRetry != null) {
                        mHandler.removeCallbacks(mDelayedSessionRetry);
                    }
                    break;
                // Stops the SIM OTA PRL poll started by event 16; no local broadcast is sent to
                // the PRL dialog.
                case 26: // cancel PRL update
                    if (mHandler != null && mSIMOTAStatusCheck != null) {
                        logd("Cancel Update PRL");
                        mHandler.removeCallbacks(mSIMOTAStatusCheck);
                        mSIMOTAStatusCheck=null;
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Sprint UICC not present. Wait for UICC to be loaded before starting HFA.
     */
    class NoSprintUiccState extends State {
        @Override
        public boolean processMessage(Message msg) {
            log("NoSprintUiccState: processMessage " + getNameForEventID(msg.what));
            switch (msg.what) {
                // Only event 1 is handled here; anything else goes to BaseState, where session
                // requests wait deferred. Re-evaluation may still land in
                // WaitForDataConnectionState when no usable network is up.
                case 1: // EVENT_SPRINT_UICC_LOADED
                    log("Sprint UICC loaded");
                    transitionTo(getNextHfaState());
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Airplane mode on.  Wait for airplane mode to be turned off before starting HFA.
     */
    class AirplaneModeOnState extends State {
        @Override
        public boolean processMessage(Message msg) {
            log("AirplaneModeOnState: processMessage " + getNameForEventID(msg.what));
            switch (msg.what) {
                // getNextHfaState may return WaitForDataConnectionState if no usable network is up
                // after airplane mode ends.
                case 4: // EVENT_AIRPLANE_MODE_OFF
                    log("exiting airplane mode");
                    transitionTo(getNextHfaState());
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Neither WiFi nor data connectivity.  Wait for WiFi or data before starting HFA.
     */
    class WaitForDataConnectionState extends State {
        @Override
        public boolean processMessage(Message msg) {
            log("WaitForDataConnectionState: processMessage " + getNameForEventID(msg.what));
            switch (msg.what) {
                // getNextHfaState checks the network again, so a connect event on a cellular type
                // not in the accepted list brings the machine back to this state.
                case 5: // EVENT_WIFI_CONNECTED
                case 7: // EVENT_MOBILE_DATA_CONNECTED
                    log("WiFi or mobile data connected");
                    transitionTo(getNextHfaState());
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * All HFA steps done; wait for events that require further work.
     */
    class IdleState extends State {
        @Override
        public boolean processMessage(Message msg) {
            // Only IdleState reacts to UICC removal and airplane mode; in other states, BaseState
            // ignores events 2 and 3.
            log("IdleState: processMessage " + getNameForEventID(msg.what));
            switch (msg.what) {
                case 2: // EVENT_SPRINT_UICC_REMOVED
                    log("IdleState: Sprint UICC removed");
                    transitionTo(mNoSprintUiccState);
                    break;
                case 3: // EVENT_AIRPLANE_MODE_ON
                    log("IdleState: airplane mode on");
                    transitionTo(mAirplaneModeOnState);
                    break;
                // A DM result while idle re-runs step selection. Any flag cleared in the meantime
                // starts that step; otherwise the completion work runs again.
                case 19: // EVENT_DMRESULT_RECEIVED
                    transitionTo(getNextHfaState());
                    break;
                case 6: // EVENT_WIFI_DISCONNECTED, fall through
                case 8: // EVENT_MOBILE_DATA_DISCONNECTED
                    // Leaves only when neither WiFi nor an acceptable cellular link remains, since
                    // the other of the two may still be up.
                    if (!isWifiConnected() && !isDataNetworkTypeAcceptable(mTelephonyManager)) {
                        // Wait for data connectivity if insufficient
                        log("IdleState: no data connectivity");
                        transitionTo(mWaitForDataConnectionState);
                    }
                    break;
                case 15: // EVENT_PERFORM_USER_CIDC, fall through
                case 17: // EVENT_PERFORM_NIDC
                    // The message is deferred before the transition so the Perform state receives
                    // it after its enter() runs. If the step is already complete, enter() starts
                    // nothing and only the user or network request runs.
                    deferMessage(msg);
                    transitionTo(mPerformDeviceConfigState);
                    break;
                case 16: // EVENT_PERFORM_USER_CIPRL, fall through
                case 18: // EVENT_PERFORM_NIPRL
                    deferMessage(msg);
                    transitionTo(mPerformPrlUpdateState);
                    break;
                // Overrides BaseState: flags are cleared and selection runs immediately, which
                // starts device configuration once a usable network is available.
                case 23: // HFA ##UPDATE# request
                    log("IdleState: doing full HFA");
                    clearHfaCompleteFlags();
                    transitionTo(getNextHfaState());
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Wait for call to finish before resetting the radio.
     */
    class CallActiveState extends State {
        @Override
        public boolean processMessage(Message msg) {
            log("CallActiveState: processMessage " + getNameForEventID(msg.what));
            switch (msg.what) {
                case 14: // EVENT_VOICE_CALL_ENDED
                    log("Call state changed to idle");
                    // mIsCallActive must be cleared before getNextHfaState, which would otherwise
                    // return this state again.
                    mIsCallActive = false;
                    transitionTo(getNextHfaState());
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Start HFA device configuration via CIDC pop-up.
     */
    class PerformDeviceConfigState extends State {

        @Override
        public void enter() {
            // Each entry resets the retry count, giving the step its full five retries. If the
            // flag is already set, e.g. when the state is entered only to run a user request, no
            // session starts here.
            if (isHfaDeviceConfigRequired()) {
                log("CIDC: start HFA session");
                mHfaCidcRetryCount = 0;

                startHfaCidcSession();
            }
        }

        private void startHfaCidcSession() {
            log("startHfaDeviceConfig()");
            // A UICC not reported as the carrier's only triggers a bug report request; the session
            // is started anyway.
            if (!SprintDMHelper.isUICCSprint(mContext, mSubId)) {
                final String LOG_DETAILS = "OMADM session started for non Sprint SIM card.";
                log(LOG_DETAILS);
                BugreportHelper.requestBugReport(mContext, "OMADM_START_FOR_NON_SPRINT",
                        "OMA DM session failure detected", LOG_DETAILS);
            }
            if (!isInSetupWizard()) {
                // Outside setup, the notification is cancelled and reposted so its retry text
                // matches mHfaCidcRetryCount; when the alternate UI is off, the activity is
                // launched instead.
                if (shouldUseAlternateUI()) {
                    mNotificationManager.cancel(Integer.toString(mSubId), 0);
                    createNotification(mContext, mHfaCidcRetryCount);
                } else {
                    Intent intent = new Intent(mContext, SprintHFAUIActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                    mContext.startActivity(intent);
                }
            }
            // Recording the VoLTE upgrade here keeps checkDeviceUpgradeToVoLTE from clearing the
            // flags again on a later carrier config change.
            if (SprintDMHelper.isVolteEnabledByPlatform(mContext, mSubId)) {
                setVoLTEUpgraded();
            }
            // SIM OTA sends one configuration alert. Otherwise, the device configuration and
            // coverage map alerts go in one session, and the success handler marks both steps
            // done.
            if (SprintDMHelper.useSimOta(mContext)) {
                startFotaSession("org.openmobilealliance.dm.simotaconfiguration.hfa");
            } else {
                String[] alerts = {"org.openmobilealliance.dm.csimconfiguration.hfa",
                        "org.openmobilealliance.dm.coveragemap.hfa"};
                startFotaSession(alerts);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            log("PerformDeviceConfigState: processMessage " + getNameForEventID(msg.what));
            switch (msg.what) {
                // A user-requested CIDC runs as a separate userrequest session.
                // mDismissDeviceConfigDialog routes its result to the device config dialog through
                // the update_device_config local broadcast instead of the HFA activity.
                case 15: { // EVENT_PERFORM_USER_CIDC
                    log("perform user CIDC session");
                    mDismissDeviceConfigDialog = true;
                    String requestType = SprintDMHelper.useSimOta(mContext) ?
                            "org.openmobilealliance.dm.simotaconfiguration.userrequest" :
                            "org.openmobilealliance.dm.csimconfiguration.userrequest";
                    startFotaSession(requestType);
                    break;
                }
                case 17: { // EVENT_PERFORM_NIDC
                    loge("TODO: handle NIDC type 0 message");
                    break;
                }
                // PRL requests are moved to the PRL state, which receives the deferred message
                // after entering.
                case 18: // EVENT_PERFORM_NIPRL
                case 16: // EVENT_PERFORM_USER_CIPRL
                    loge("got CIPRL or NIPRL event in device config state");
                    deferMessage(msg);
                    transitionTo(mPerformPrlUpdateState);
                    break;
                // arg1 carries the DM result, with 0 meaning success; arg2 is logged as the
                // request ID.
                case 19: { // EVENT_DMRESULT_RECEIVED
                    log("FIELD_DMRESULT = " + msg.arg1 + " FIELD_REQUEST_ID = " + msg.arg2);
                    Intent status = new Intent("com.android.sprintdm.status");
                    status.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                    if (msg.arg1 == 0 /* SUCCESS */) {
                        // CIDC Complete; transition to next HFA step as appropriate
                        log("CIDC: Success!");
                        status.putExtra("status", 1);
                        mContext.sendBroadcast(status);

                        // Both flags are set: without SIM OTA, the session also carried the
                        // coverage map alert, and with SIM OTA, the PRL step is skipped anyway.
                        setHfaCidcComplete();
                        setHfaCiprlComplete();
                        mHfaCidcFailedOnWifi = 0;

                        // For SIM-OTA, save the current UICC ID.
                        if (SprintDMHelper.useSimOta(mContext)) {
                            // The UICC ID is saved only under SIM OTA, and only after success.
                            saveUICCInPreference();
                        }
                        // A user-request result is reported to the dialog as true or false
                        // according to UICC validity. The flag is then cleared so the next result
                        // takes the default path.
                        if (mDismissDeviceConfigDialog) {
                            if (SprintDMHelper.isValidUicc(mContext, mSubId)) {
                                sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.update_device_config", true);
                            } else {
                                loge("Invalid UICC!");
                                sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.update_device_config", false);
                            }
                            mDismissDeviceConfigDialog = false;
                        }
                        transitionTo(getNextHfaState());
                    } else {
                        // CIDC Failure
                        loge("CIDC: OMA DM error: " + msg.arg1);
                        // Counting starts at 1 on the first failure: failures 1 to 5 schedule a
                        // retry and the sixth gives up. For example, a count of 5 schedules the
                        // fifth retry, and the next failure makes it 6 and ends retrying.
                        mHfaCidcRetryCount ++;
                        if (mHfaCidcRetryCount <= 5) {
                            loge("CIDC: HFA retry number " + mHfaCidcRetryCount +
                                    " in 60 seconds. Fail on " + mHfaCidcFailedOnWifi);

                            // Results 701 and 703 count toward use_fota_only only while WiFi is
                            // the active network.
                            boolean isWifiError = msg.arg1 == 701 || msg.arg1 == 703;
                            if (isWifiConnected() && isWifiError) {
                                //If the error is WiFi related, increase the fail_on_wifi counter.
                                mHfaCidcFailedOnWifi ++;
                            }

                            // Any previously scheduled retry is removed before the new one is
                            // posted, so at most one is pending.
                            if (mHandler == null) {
                                mHandler = new Handler();
                            } else {
                                mHandler.removeCallbacks(mDelayedSessionRetry);
                            }
                            mDelayedSessionRetry = new Runnable() {
                                @Override
                                public void run() {
                                    // The choice is made when the retry runs. If a user request is
                                    // still awaiting its result, the user-request session is sent
                                    // again; otherwise the full HFA session runs, which also
                                    // refreshes the notification with the retry number.
                                    if (mDismissDeviceConfigDialog) {
                                        String requestType = SprintDMHelper.useSimOta(mContext) ?
                                                "org.openmobilealliance.dm.simotaconfiguration.userrequest" :
                                                "org.openmobilealliance.dm.csimconfiguration.userrequest";
                                        startFotaSession(requestType);
                                    } else {
                                        startHfaCidcSession();
                                    }
                                }
                            };
                            mHandler.postDelayed(mDelayedSessionRetry, 60000L);
                        } else {
                            // Retries exhausted: counters are reset so a later request or re-entry
                            // starts fresh, activation is marked deactivated, and the machine
                            // stays in this state.
                            loge("CIDC retried 5 times.");
                            mHfaCidcRetryCount = 0;
                            mHfaCidcFailedOnWifi = 0;

                            // Mark activation as failed.
                            updateActivationState(
                                    TelephonyManager.SIM_ACTIVATION_STATE_DEACTIVATED);
                            // No UI is touched during setup. Otherwise, a pending user dialog gets
                            // false, or the notification is removed and the HFA activity is sent
                            // the failure message.
                            if (!isInSetupWizard()) {
                                if (mDismissDeviceConfigDialog) {
                                    sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.update_device_config", false);
                                    mDismissDeviceConfigDialog = false;
                                } else {
                                    mNotificationManager.cancel(Integer.toString(mSubId), 0);
                                    sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.refresh_hfa_activity",
                                            mContext.getString(R.string.hfa_failure_message));
                                }
                            }

                            // notify listeners of the failure
                            status.putExtra("status", 1);
                            // Failure is reported with status 1, the same value as success.
                            mContext.sendBroadcast(status);
                        }
                    }
                    break;
                }
                // Ignored so a configuration change does not restart step selection mid-session.
                case 27: // EVENT_CARRIER_CONFIG_CHANGED
                    logd("ignore the CARRIER_CONFIG_CHANGED in PerformDeviceConfigState.");
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Start HFA PRL update via CIPRL pop-up.
     */
    class PerformPrlUpdateState extends State {
        @Override
        public void enter() {
            // Runs only when the PRL step is still required, which is never the case under SIM
            // OTA. Entries made only for a user request, with the flag already set, do nothing
            // here.
            if (isHfaPrlUpdateRequired()) {
                if (SprintDMHelper.isValidUicc(mContext, mSubId)) {
                    // Restart PRL update retry count
                    mHfaCiprlRetryCount = 0;
                    // Start FOTA session
                    startHfaCiprlUpdate();
                } else {
                    // An invalid UICC fails the step at once with no retry, and the machine
                    // remains in this state.
                    loge("Invalid UICC!");
                    // failure at invalid UICC
                    updateActivationState(
                            TelephonyManager.SIM_ACTIVATION_STATE_DEACTIVATED);
                    if (!isInSetupWizard()) {
                        mNotificationManager.cancel(Integer.toString(mSubId), 0);
                        sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.refresh_hfa_activity",
                                mContext.getString(R.string.hfa_failure_message));
                    }
                }
            }
        }

        private void startHfaCiprlUpdate() {
            log("startHfaPrlUpdate()");
            startFotaSession("org.openmobilealliance.dm.coveragemap.hfa");
        }

        @Override
        public boolean processMessage(Message msg) {
            log("PerformPrlUpdateState: processMessage " + getNameForEventID(msg.what));
            switch (msg.what) {
                case 16: { // EVENT_PERFORM_USER_CIPRL
                    log("perform user CIPRL session");
                    // The flag routes the result to the PRL dialog through update_prl_activity.
                    mDismissUpdatePrlDialog = true;
                    if (SprintDMHelper.useSimOta(mContext)) {
                        // Start SIM OTA PRL update and poll its status
                        boolean isSIMOTAStarted = SprintCsimCommand.triggerPRLForSIMOTA(mContext, mSubId);
                        // If the SIM OTA PRL update cannot be started, the step is marked done and
                        // the dialog gets false right away.
                        if (!isSIMOTAStarted) {
                            // Treat the PRL update as done; it can't be updated without SIM OTA.
                            setHfaCiprlComplete();
                            sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.update_prl_activity", false);
                            mDismissUpdatePrlDialog = false;
                            break;
                        }
                        // Any earlier poll is removed so only one chain runs; the first status
                        // check happens after 2000 ms.
                        if (mHandler == null) {
                            mHandler = new Handler();
                        } else {
                            mHandler.removeCallbacks(mSIMOTAStatusCheck);
                        }
                        mSIMOTAStatusCheck = new SIMOTAStatusRunnable(mSubId);
                        mHandler.postDelayed(mSIMOTAStatusCheck,
                                SIM_OTA_CIPRL_INTERVAL_OF_TIME);
                    } else {
                        // PRL update runs as FOTA session.
                        startFotaSession("org.openmobilealliance.dm.coveragemap.userrequest");
                    }
                    break;
                }
                case 18: { // EVENT_PERFORM_NIPRL
                    loge("TODO: handle NIPRL type 0 message");
                    break;
                }
                // Device config requests move to PerformDeviceConfigState, which handles the
                // deferred message after its enter().
                case 17: // EVENT_PERFORM_NIDC
                case 15: // EVENT_PERFORM_USER_CIDC
                    loge("got CIDC or NIDC event in PRL update state");
                    deferMessage(msg);
                    transitionTo(mPerformDeviceConfigState);
                    break;
                case 19: { // EVENT_DMRESULT_RECEIVED
                    log("FIELD_DMRESULT = " + msg.arg1 + " FIELD_REQUEST_ID = " + msg.arg2);
                    Intent status = new Intent("com.android.sprintdm.status");
                    status.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);

                    // Success marks the step, requests the move to the next step, and then reports
                    // true to a waiting dialog in the same call.
                    if (msg.arg1 == 0 /* SUCCESS */) {
                        // ConfigPrl Complete; transition to next HFA step if PRL configuration completed satisfactorily.
                        log("CIPRL: Success!");
                        status.putExtra("status", 1);
                        mContext.sendBroadcast(status);
                        setHfaCiprlComplete();
                        transitionTo(getNextHfaState());
                        if (mDismissUpdatePrlDialog) {
                            sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.update_prl_activity", true);
                            mDismissUpdatePrlDialog = false;
                        }
                    } else {
                        // CIPRL Failure
                        loge("CIPRL: OMA DM error: " + msg.arg1);
                        // Same limit as CIDC: failures 1 to 5 retry after 60 seconds, and the
                        // sixth gives up and resets the count.
                        mHfaCiprlRetryCount++;
                        if (mHfaCiprlRetryCount <= 5) {
                            loge("CIPRL: HFA retry number " + mHfaCiprlRetryCount +
                                    " in 60 seconds");
                            if (mHandler == null) {
                                mHandler = new Handler();
                            } else {
                                // Removes whatever retry the shared field holds, including a
                                // pending CIDC retry.
                                mHandler.removeCallbacks(mDelayedSessionRetry);
                            }
                            mDelayedSessionRetry = new Runnable() {
                                @Override
                                public void run() {
                                    // Retries always send the automatic coverage map alert, even
                                    // when the failed session was a user request.
                                    startHfaCiprlUpdate();
                                }
                            };
                            mHandler.postDelayed(mDelayedSessionRetry, 60000L);
                        } else {
                            loge("CIPRL retried 5 times.");
                            mHfaCiprlRetryCount = 0;

                            // Mark activation as failed
                            updateActivationState(TelephonyManager.SIM_ACTIVATION_STATE_DEACTIVATED);
                            // As with CIDC: no UI during setup; otherwise the dialog gets false,
                            // or the notification is removed and the activity shows the failure.
                            // The state is kept.
                            if (!isInSetupWizard()) {
                                if (mDismissUpdatePrlDialog) {
                                    sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.update_prl_activity", false);
                                    mDismissUpdatePrlDialog = false;
                                } else {
                                    mNotificationManager.cancel(Integer.toString(mSubId), 0);
                                    sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.refresh_hfa_activity",
                                            mContext.getString(R.string.hfa_failure_message));
                                }
                            }

                            // notify listeners of the failure
                            status.putExtra("status", 1);
                            mContext.sendBroadcast(status);
                        }
                    }
                    break;
                }
                case 27: // EVENT_CARRIER_CONFIG_CHANGED
                    logd("ignore the CARRIER_CONFIG_CHANGED in PerformPrlUpdateState.");
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Perform HFA FUMO update.
     */
    class PerformHfaFumoState extends State {
        @Override
        public void enter() {
            // isHfaFumoRequired also refreshes the saved build ID here.
            if (isHfaFumoRequired()) {
                startHfaFumoUpdate();
            }
        }

        private void startHfaFumoUpdate() {
            log("startHfaFumoUpdate()");
            startFotaSession("org.openmobilealliance.dm.firmwareupdate.devicerequest");
        }

        @Override
        public boolean processMessage(Message msg) {
            log("PerformHfaFumoState: processMessage " + getNameForEventID(msg.what));
            switch (msg.what) {
                case 15: // EVENT_PERFORM_USER_CIDC
                case 17: // EVENT_PERFORM_NIDC
                    loge("got CIDC or NIDC event in FUMO state");
                    deferMessage(msg);
                    transitionTo(mPerformDeviceConfigState);
                    break;
                case 16: // EVENT_PERFORM_USER_CIPRL
                case 18: // EVENT_PERFORM_NIPRL
                    loge("got CIPRL or NIPRL event in FUMO state");
                    deferMessage(msg);
                    transitionTo(mPerformPrlUpdateState);
                    break;
                case 19: { // EVENT_DMRESULT_RECEIVED
                    // Any result ends the FUMO step. The activity is told the device is activated
                    // and the notification is removed before the result is checked, and an error
                    // is only logged, with no retry.
                    if (!isInSetupWizard()) {
                        sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.refresh_hfa_activity",
                                mContext.getString(R.string.device_activated));
                    }
                    mNotificationManager.cancel(Integer.toString(mSubId), 0);
                    log("FIELD_DMRESULT = " + msg.arg1 + " FIELD_REQUEST_ID = " + msg.arg2);
                    if (msg.arg1 == 0 /* SUCCESS */) {
                        log("CIFUMO: Success!");
                    } else {
                        loge("CIFUMO: OMA DM error: " + msg.arg1);
                    }
                    Intent status = new Intent("com.android.sprintdm.status");
                    status.putExtra("status", 1);
                    status.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                    mContext.sendBroadcast(status);

                    // Marked complete on error too, so a failed firmware session is not repeated
                    // until the build ID changes or the flags are cleared.
                    setHfaFumoComplete();
                    transitionTo(getNextHfaState());
                    break;
                }
                case 27: // EVENT_CARRIER_CONFIG_CHANGED
                    logd("ignore the CARRIER_CONFIG_CHANGED in PerformHfaFumoState.");
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * State for delaying before a CIDC retry; it handles no messages itself.
     */
    class WaitForCidcFailRetryState extends State {

        @Override
        public void enter() {
            log("Entering WaitForCidcFailRetryState to delay before retry");
        }

        @Override
        public void exit() {
            log("Leaving WaitForCidcFailRetryState");
        }

        @Override
        public boolean processMessage(Message msg) {
            log("WaitForCidcFailRetryState: processMessage what=" + msg.what);
            switch (msg.what)
            {
                default:
                  return false;
            }
        }
    }

    /**
     * Polls SIM OTA PRL status on mHandler; each instance keeps the subscription it was created
     * for.
     */
    class SIMOTAStatusRunnable implements Runnable
    {
        int mSubId;
        SIMOTAStatusRunnable(int subId)
        {
            mSubId = subId;
        }
        @Override
        public void run() {
            /* Poll the PRL status every 2 seconds while it is FF9000 or starts with FF91 */
            String prlStatus = SprintCsimCommand.checkPRLStatus(mContext, mSubId);
            // Polling continues every 2000 ms while the status is exactly FF9000 or starts with
            // FF91; any other value ends the poll. Among final values, 019000 or a 0191 prefix
            // reports true to the dialog, and anything else reports false.
            if(!prlStatus.equals("FF9000") && !prlStatus.startsWith("FF91"))
            {
                if (prlStatus.equals("019000") || prlStatus.startsWith("0191")) {
                    sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.update_prl_activity", true);
                } else {
                    sendLocalBroadcastIntent("com.android.sdm.plugins.sprintdm.update_prl_activity", false);
                }
                // The step is marked complete whatever the final status, so a false result does
                // not rerun it automatically; no state transition is made here.
                setHfaCiprlComplete();
                mDismissUpdatePrlDialog = false;
            } else {
                // Reposts through this machine's field, so event 26, which removes this callback
                // and nulls the field, stops the chain.
                mHandler.postDelayed(mSIMOTAStatusCheck,
                                    SIM_OTA_CIPRL_INTERVAL_OF_TIME);
            }
        }
    }

    private void initTelephonyManager(int subId) {
        // Scoped to this subscription, so call state, network type and identity queries read this
        // SIM.
        mTelephonyManager = ((TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        // Seeded at construction because events 13 and 14 report only later changes.
        mIsCallActive = mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Delivered in-process only, through LocalBroadcastManager; the boolean result answers the
     * device config or PRL dialogs.
     */
    private void sendLocalBroadcastIntent(String action, boolean result) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Same in-process delivery, carrying a text message for the HFA activity instead of a result.
     */
    private void sendLocalBroadcastIntent(String action, String message) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
