/*
 * Shows a read-only screen of radio, build and OMA-DM details for one subscription, which is taken
 * from the launching intent or falls back to the default one. onCreate caches the radio config
 * service, and each onResume posts a delayed message whose handler runs updateRadioInfo. That
 * refresh finishes the activity if the service or the per-subscription TelephonyManager is
 * missing. Otherwise it fills each layout field that exists from TelephonyManager, Build, radio
 * config nodes and per-subscription shared preferences.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.android.omadm.radioconfig.RadioConfigCommands;

/**
 * Implementation of the Radio Info UI, showing radio and OMA-DM details for a subscription.
 */
public class SprintRadioInfoActivity extends Activity {

    /**
     * Cached once obtained; it stays null if the lookup fails, and getRadioConfig then retries on
     * each later call.
     */
    private RadioConfigCommands mRadioConfig;
    private int mSubId;

    /**
     * Any message, whatever its what or obj, triggers one full refresh on the thread this handler
     * is bound to.
     */
    private final Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateRadioInfo();
        }
    };

    public SprintRadioInfoActivity() {
        super();
        mRadioConfig = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubId = getIntent().getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        setTitle(SprintDMHelper.getSettingsTitle(this, R.string.app_name, mSubId));
        setContentView(R.layout.radio_info);
        logd("SprintRadioInfoActivity Created.", mSubId);

        // Fetched early so the cache is filled; updateRadioInfo still goes through getRadioConfig,
        // so a null here is retried there.
        mRadioConfig = getRadioConfig();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume schedules one refresh 500 ms later; handleMessage reads neither the what
        // value nor the activity passed as obj.
        Message msg = mUpdateHandler.obtainMessage(0, this);
        mUpdateHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * Update the radio information to the screen
     */
    protected void updateRadioInfo() {
        logd("updateRadioInfo()", mSubId);

        // The per-subscription view makes the MDN, MIN, PRL and MEID queries below answer for
        // mSubId rather than for the default subscription.
        TelephonyManager tm = ((TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(mSubId);

        // finish if no RadioConfig service or TelephonyManager
        if (getRadioConfig() == null || tm == null) {
            finish();
            return;
        }

        // Display MDN
        TextView mdnField = findViewById(R.id.mdn);
        // Each field is looked up by id and skipped when the layout lacks it, so a layout may show
        // any subset of these values.
        if (mdnField != null) {
            mdnField.setText(tm.getCdmaMdn());
        }

        // Display MIN
        TextView minField = findViewById(R.id.min);
        if (minField != null) {
            minField.setText(tm.getCdmaMin());
        }

        // Display softwareVersion
        TextView swVersionField = findViewById(R.id.sw_version);
        if (swVersionField != null) {
            String softwareVersion = Build.ID;
            // A platform value of "unknown" becomes null, which TextView shows as an empty field
            // instead of that word.
            if ("unknown".equals(softwareVersion)) {
                softwareVersion = null;
            }
            swVersionField.setText(softwareVersion);
        }

        // Get Android software version
        TextView osVersionField = findViewById(R.id.os_version);
        if (osVersionField != null) {
            String androidVersion = Build.VERSION.RELEASE;
            if ("unknown".equals(androidVersion)) {
                androidVersion = null;
            }
            osVersionField.setText("Android "+androidVersion);
        }

        // Get Android radio version
        TextView radioVersionField = findViewById(R.id.radio_version);
        if (radioVersionField != null) {
            radioVersionField.setText(Build.getRadioVersion());
        }

        // Get HW Version
        TextView hwVersionField = findViewById(R.id.hw_version);
        if (hwVersionField != null) {
            hwVersionField.setText(getRadioConfig().getHWVersion());
        }

        // Get PRL Version
        TextView prlVersionField = findViewById(R.id.prl_version);
        if (prlVersionField != null) {
            prlVersionField.setText(tm.getCdmaPrlVersion());
        }

        // Get LifeTimer field
        TextView lifeTimerField = findViewById(R.id.life_timer);
        if (lifeTimerField != null) {
            // Radio nodes are read per subscription by tree path, and the returned string is shown
            // unchanged.
            lifeTimerField.setText(getRadioConfig().getRadioNode(
                        "Private/RTN/LifeTimer", mSubId));
        }

        // Get LifeCalls field
        TextView lifeCallsField = findViewById(R.id.life_calls);
        if (lifeCallsField != null) {
            lifeCallsField.setText(getRadioConfig().getRadioNode("Private/RTN/LifeCalls",
                    mSubId));
        }

        // Get LifeDataTx field
        TextView lifeDataTxField = findViewById(R.id.life_data_tx);
        if (lifeDataTxField != null) {
            lifeDataTxField.setText(getRadioConfig().getRadioNode(
                        "Private/RTN/LifeDataTx",
                        mSubId));
        }

        // Get LifeDataRx field
        TextView lifeDataRxField = findViewById(R.id.life_data_rx);
        if (lifeDataRxField != null) {
            lifeDataRxField.setText(getRadioConfig().getRadioNode(
                        "Private/RTN/LifeDataRx",
                        mSubId));
        }

        // Get OTA Recondition Status field
        TextView otaReconditionField = findViewById(R.id.recondition_status);
        if (otaReconditionField != null) {
            otaReconditionField.setText(getRadioConfig().getRadioNode(
                        "Private/RTN/Status",
                        mSubId));
        }

        // Read once and shared by the hex and decimal fields so both show the same identifier.
        final String meidHex = tm.getMeid();

        TextView meidHexField = findViewById(R.id.meid_hex);
        if (meidHexField != null) {
            meidHexField.setText(meidHex);
        }

        // Get MEID DEC field
        TextView meidDecField = findViewById(R.id.meid_dec);
        // An empty or null MEID skips the decimal field, leaving whatever text the layout gave it.
        if (meidDecField != null && !TextUtils.isEmpty(meidHex)) {
            meidDecField.setText(meidHexToDecimal(meidHex));
        }

        // Display Activation Date
        TextView activationDateField = findViewById(R.id.activation_date);
        if (activationDateField != null) {
            activationDateField.setText(getRadioConfig().getRadioNode(
                        "Private/RTN/ActiveDate",
                        mSubId));
        }

        // Display OMADM Status
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(getApplicationContext(),
                mSubId);
        TextView hfaStateField = findViewById(R.id.omadm_state_hfa);
        if (hfaStateField != null) {
            // Each OMA-DM flag defaults to false when it was never written, and is shown as the
            // text true or false.
            hfaStateField.setText(String.valueOf(prefs.getBoolean("hfa_dc_complete", false)));
        }
        TextView cmStateField = findViewById(R.id.omadm_state_cm);
        if (cmStateField != null) {
            cmStateField.setText(String.valueOf(prefs.getBoolean("hfa_cm_complete", false)));
        }
        TextView fumoStateField = findViewById(R.id.omadm_state_fumo);
        if (fumoStateField != null) {
            fumoStateField.setText(String.valueOf(prefs.getBoolean("hfa_fumo_complete", false)));
            // The run reason is appended right after the flag with no separator, for example true
            // followed by the reason text; a missing reason appends nothing.
            fumoStateField.append(prefs.getString("run_reason", ""));
        }
    }

    /**
     * Asks RadioConfigCommands only while the cache is null, so one success is reused and a failed
     * lookup is tried again on the next call.
     */
    private RadioConfigCommands getRadioConfig() {
        // Lazily get the RadioConfig instance.
        if (mRadioConfig == null) {
            mRadioConfig = RadioConfigCommands.getInstance(this);
        }
        return mRadioConfig;
    }

    // Converts a hex MEID to its decimal form: 10 digits of the upper part and
    // 8 digits of the lower 24 bits, grouped by three.
    private static String meidHexToDecimal(String hex) {
        // Stays empty when parsing fails, so non-hex input or a value above the signed 64-bit
        // range yields an empty string.
        String decimal = "";

        try {
            long value = Long.parseLong(hex, 16);
            // Worked example: hex A0000000000001 has upper part 0xA0000000 = 2684354560 and lower
            // 24 bits equal to 1.
            String hexCC = "0000000000" + Long.toString(value >>> 24);
            // Keeping the last 10 characters zero-pads short values and drops leading digits if
            // the upper part is longer than 10 digits.
            hexCC = hexCC.substring(hexCC.length() - 10);
            String hexSN = "0000000000" + Long.toString(value & 0x00FFFFFF);
            // The lower 24 bits are at most 16777215, so 8 digits always fit; the example joins to
            // the 18 digits 268435456000000001.
            hexSN = hexCC + hexSN.substring(hexSN.length() - 8);

            StringBuilder decBuilder = new StringBuilder(23);
            // The 18 digits split into six groups of three with single spaces, 23 characters in
            // all, matching the builder capacity: 268 435 456 000 000 001.
            for ( int index = 0 ; index < hexSN.length() ; index += 3 ) {
                if ( index != 0 )
                    decBuilder.append(' ');
                decBuilder.append(hexSN.substring(index, index + 3));
            }
            decimal = decBuilder.toString();
        } catch (NumberFormatException e) {
        }

        return decimal;
    }

    private static void logd(String msg, int subId) {
        // Tags each debug line with the subscription id so logs for different subscriptions can be
        // told apart.
        Log.d(SprintRadioInfoActivity.class.getSimpleName(), "[SUBID" + subId + "] " + msg);
    }
}
