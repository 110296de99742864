/*
 * Decides whether a subscription's SIM matches the listed MCC/MNC pairs and acts on that SIM. It
 * rewrites telephony APN rows from comma separated entries kept in per-subscription shared
 * preferences, resets the card with an APDU sent over a logical channel, and moves a legacy
 * preference file into the per-subscription one. The receiver sends each broadcast through
 * processReceivedAction, which requires the system user and a matching SIM before any action runs.
 * Per-subscription state lives in the preference file named by getSharedPreferences, which
 * isValidUicc, updateApnIfChanged and deleteOldSharedPreferences all read. The remaining methods
 * format subscription names and numbers for titles and read boolean carrier config values.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.provider.Telephony.Carriers;
import android.telephony.CarrierConfigManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class performing helper functions for various SPRINT Activation methods.
 */
class SprintDMHelper {
    private static final String TAG = "SprintDMHelper";

    /**
     * Each entry matches either the whole SIM operator string or the first six digits of the IMSI
     * in isUICCSprint, so both checks depend on six-digit values.
     */
    private static final String[] SPRINT_MCCMNC_LIST = {
            "310120",
            "312530",
    };
    /** Columns read from the APN table in telephony provider. */
    private static final String[] APN_COLUMNS = {
        Carriers._ID, // 0
        Carriers.NAME, // 1
        Carriers.APN, // 2
        Carriers.CARRIER_ENABLED, // 3
        Carriers.AUTH_TYPE, // 4
        Carriers.USER, // 5
        Carriers.PASSWORD, // 6
        Carriers.PROTOCOL, // 7
        Carriers.BEARER_BITMASK, // 8
        Carriers.MVNO_TYPE, // 9
        Carriers.MVNO_MATCH_DATA, // 10
        Carriers.TYPE, // 11
        Carriers.MMSC, // 12
    };
    // Checked in order; the first matching prefix is returned.
    private static final String[] KNOWN_MVNO_GIDS_UPPERCASE = {
        "000001",
        "000002",
        "000003",
        "000004",
        "FFFFFF",
    };

    // Builds the APN row from a comma separated APN entry.
    private static ContentValues createApnCv(String apnCsv, String numeric,
            String gid, int subId) {
        // Returns null for an operator shorter than five digits, and updateApnIfChanged then skips
        // that entry. The CSV must hold at least nine fields, because indexes 1, 2, 3, 6, 7 and 8
        // are read; index 1 is the name that also selects the APN type below.
        if(TextUtils.isEmpty(numeric) || numeric.length() < 5) {
            loge("invalid SIM operator:" + numeric, subId);
            return null;
        }
        String mcc = numeric.substring(0, 3);
        // The MNC is everything after the first three digits, so "310120" gives MCC "310" and MNC
        // "120", and a five-digit operator gives a two-digit MNC.
        String mnc = numeric.substring(3);
        logd("mcc: " + mcc + ", mnc:" + mnc, subId);

        String [] apn = apnCsv.split(",");
        ContentValues cv = new ContentValues();
        cv.put(Carriers.NUMERIC, numeric);
        cv.put(Carriers.MCC, mcc);
        cv.put(Carriers.MNC, mnc);
        // "IPv4" in any case maps to "IP", and any other value is only upper-cased, so "ipv6" is
        // stored as "IPV6".
        cv.put(Carriers.PROTOCOL,
                ("IPv4".equalsIgnoreCase(apn[3]) ? "IP" : apn[3]).toUpperCase());
        cv.put(Carriers.CARRIER_ENABLED, 1);
        cv.put(Carriers.NAME, apn[1]);
        cv.put(Carriers.APN, apn[2]);
        cv.put(Carriers.AUTH_TYPE, convertApnAuthTypeToInt(apn[6]));
        cv.put(Carriers.USER, fixNullOrNone(apn[7]));
        cv.put(Carriers.PASSWORD, fixNullOrNone(apn[8]));
        // A GID is set only when isKnownMvnoGid matched a known prefix, which makes the row match
        // only SIMs with that GID1.
        if (!TextUtils.isEmpty(gid)) {
            cv.put(Carriers.MVNO_TYPE, "gid");
            cv.put(Carriers.MVNO_MATCH_DATA, gid);
        }
        // APN Type
        if ("internet".equals(apn[1])) {
            // Only the internet entry carries MMS settings, and its type list lets one APN serve
            // default, SUPL, MMS, CBS and initial attach.
            cv.put(Carriers.TYPE, "default,supl,mms,cbs,ia");
            cv.put(Carriers.MMSC, "http://mms.sprintpcs.com");
            cv.put(Carriers.MMSPORT, "80");
            cv.put(Carriers.MMSPROXY, "oap7.sprintpcs.com");
        } else if ("ota".equals(apn[1])) {
            cv.put(Carriers.TYPE, "fota");
        } else if ("pam".equals(apn[1])) {
            cv.put(Carriers.TYPE, "dun");
        } else if ("ims".equals(apn[1])) {
            cv.put(Carriers.TYPE, "ims");
        } else {
            // An unrecognised name yields null, so that entry is neither inserted nor updated.
            loge("Unknown APN Type: " + apn[1], subId);
            return null;
        }
        logd("createApnCv Cv: "+ cv, subId);
        return cv;
    }

    /**
     * Treats empty, "null" and "none" (case-sensitive) as the empty string, so stored placeholder
     * text and real empty values compare as equal.
     */
    private static String fixNullOrNone(String val) {
        return (TextUtils.isEmpty(val) || "null".equals(val) || "none".equals(val) ?
            "" : val);
    }

    /**
     * The empty cases from fixNullOrNone map to -1; "PAP" and "CHAP" must match exactly, and any
     * other text, such as "pap", falls through to PAP_OR_CHAP.
     */
    private static int convertApnAuthTypeToInt(String val) {
        val = fixNullOrNone(val);
        if ("".equals(val)) {
            return -1;
        } else if ("PAP".equals(val)) {
            return ApnSetting.AUTH_TYPE_PAP;
        } else if ("CHAP".equals(val)) {
            return ApnSetting.AUTH_TYPE_CHAP;
        } else {
            return ApnSetting.AUTH_TYPE_PAP_OR_CHAP;
        }
    }

    /**
     * Compares the new values field by field with the cursor's current row and stops at the first
     * difference. The cursor must include every column read here, and cv must already hold
     * BEARER_BITMASK, because those values are unboxed with intValue and a missing key would
     * throw.
     */
    private static boolean sameApn(ContentValues cv, Cursor cursor, int subId) {
        if (!cv.get(Carriers.APN).equals(
                cursor.getString(cursor.getColumnIndex(Carriers.APN)))) {
            return false;
        }
        if (cursor.getInt(cursor.getColumnIndex(Carriers.CARRIER_ENABLED)) !=
                ((Number)cv.get(Carriers.CARRIER_ENABLED)).intValue()) {
            return false;
        }
        if (cursor.getInt(cursor.getColumnIndex(Carriers.AUTH_TYPE)) !=
                ((Number)cv.get(Carriers.AUTH_TYPE)).intValue()) {
            return false;
        }
        if (!cv.get(Carriers.USER).equals(
                fixNullOrNone(cursor.getString(cursor.getColumnIndex(Carriers.USER))))) {
            return false;
        }
        if (!cv.get(Carriers.PASSWORD).equals(
                fixNullOrNone(cursor.getString(cursor.getColumnIndex(Carriers.PASSWORD))))) {
            return false;
        }
        if (!cv.get(Carriers.PROTOCOL).equals(
                cursor.getString(cursor.getColumnIndex(Carriers.PROTOCOL)))) {
            return false;
        }
        if (cursor.getInt(cursor.getColumnIndex(Carriers.BEARER_BITMASK)) !=
                ((Number)cv.get(Carriers.BEARER_BITMASK)).intValue()) {
            return false;
        }

        // MVNO type and match data are absent from cv when no GID matched, so both sides default
        // to "" before comparing. A stored "none" or null then still counts as equal.
        String mvnoType = "";
        if (cv.get(Carriers.MVNO_TYPE) != null) {
            mvnoType = cv.get(Carriers.MVNO_TYPE).toString();
        }
        String mvnoTypeInDb = fixNullOrNone(
                cursor.getString(cursor.getColumnIndex(Carriers.MVNO_TYPE)));
        logd("New mvno_type:" + mvnoType + " original mvno_type:" + mvnoTypeInDb, subId);
        if (!TextUtils.equals(mvnoTypeInDb, mvnoType)) {
            return false;
        }
        String mvnoMatchData = "";
        if (cv.get(Carriers.MVNO_MATCH_DATA) != null) {
            mvnoMatchData = cv.get(Carriers.MVNO_MATCH_DATA).toString();
        }
        String mvnoMatchDataInDb = fixNullOrNone(
                cursor.getString(cursor.getColumnIndex(Carriers.MVNO_MATCH_DATA)));
        logd("New mvno_data:" + mvnoMatchData + " original mvno_data:" + mvnoMatchDataInDb, subId);
        if (!TextUtils.equals(mvnoMatchData, mvnoMatchDataInDb)) {
            return false;
        }
        if (!cv.get(Carriers.TYPE).equals(
                fixNullOrNone(cursor.getString(cursor.getColumnIndex(Carriers.TYPE))))) {
            return false;
        }
        String mmscInDb = "";
        // getColumnIndex returns -1 when the cursor lacks the column, and the stored MMSC is then
        // treated as empty instead of being read.
        int mmscIdx = cursor.getColumnIndex(Carriers.MMSC);
        if(mmscIdx != -1) {
            mmscInDb = fixNullOrNone(cursor.getString(mmscIdx));
        }
        String mmsc = "";
        if (cv.get(Carriers.MMSC) != null) {
            mmsc = cv.get(Carriers.MMSC).toString();
        }
        logd("New mmsc:" + mmsc + " original mmscInDb:" + mmscInDb, subId);
        if (!TextUtils.equals(mmsc, mmscInDb)) {
            return false;
        }
        logd("Same APN as database.", subId);
        return true;
    }

    /**
     * Adds or updates the APNs saved in the shared preferences of this subscription.
     */
    static void updateApnIfChanged(Context context, int subId) {
        // Flow: collect up to eight stored CSV entries, build rows for the current SIM operator
        // and GID, then for each row look up existing APNs by name for this subscription. It
        // updates the first one if it differs, or inserts a new row when none exists.
        logd("updateApnIfChanged", subId);
        SharedPreferences sp = getSharedPreferences(context, subId);
        ContentResolver contentResolver = context.getContentResolver();
        List<String> apnList = new ArrayList<String>();
        for (int i = 0; i < 8; i++) {
            String apn = sp.getString("lte_apn_slot_" + i, "");
            // Keys "lte_apn_slot_0" through "lte_apn_slot_7" are read; a missing key, an empty
            // value and the value "0" all mean the slot is unused.
            if (!apn.isEmpty() && !apn.equals("0")) {
                logd("Check APN " + i + ": " + apn, subId);
                if ("internet".equals(apn.split(",")[1])) {
                    // Inserting at index 0 moves the internet entry ahead of the others, so it is
                    // written first regardless of which slot held it.
                    apnList.add(0, apn); // internet will be first
                } else {
                    apnList.add(apn);
                }
            }
        }
        TelephonyManager tm = ((TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        String numeric = tm.getSimOperator();
        // Null when GID1 is missing or matches no known prefix, and createApnCv then leaves the
        // MVNO fields out.
        String gid = isKnownMvnoGid(tm.getGroupIdLevel1());
        for (String apn : apnList) {
            ContentValues cv = createApnCv(apn, numeric, gid, subId);
            if (cv == null) {
                continue;
            }
            // The bitmask depends only on the type chosen in createApnCv: "fota" gets one value,
            // "ims" another, and every other type, including dun, gets the third.
            int bearerBitMask = cv.getAsString(Carriers.TYPE).equals("fota") ? 14840:
                cv.getAsString(Carriers.TYPE).equals("ims") ? 139264: 143360;
            // Rows are looked up by APN name alone within this subscription's SIM APN view and
            // ordered by _id, so when names repeat only the lowest-id row is compared or updated.
            Cursor cursor = contentResolver.query(
                Uri.withAppendedPath(Carriers.SIM_APN_URI, String.valueOf(subId)),
                SprintDMHelper.APN_COLUMNS,
                Carriers.APN + "=? ",
                new String[] { cv.getAsString(Carriers.APN) }, Carriers._ID);
            if (cursor != null) {
                try {
                    // Added here and not in createApnCv because the bitmask is chosen per type
                    // above; it must be in place before sameApn, which unboxes it.
                    cv.put(Carriers.BEARER_BITMASK, bearerBitMask);
                    logd("New apnCv: "+ cv, subId);
                    if (cursor.moveToFirst()) {
                        if (!sameApn(cv, cursor, subId)) {
                            // The row id comes from column 0, which holds _ID because it is the
                            // first entry of APN_COLUMNS, so that order must be kept.
                            contentResolver.update(Carriers.CONTENT_URI, cv, "_id=?", new String[]
                                    {Long.toString(cursor.getLong(0))});
                            logd("Updated APN to: " + cv, subId);
                        }
                    } else {
                        contentResolver.insert(Carriers.CONTENT_URI, cv);
                        logd("Added new APN: " + cv, subId);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Upper-cases GID1 and returns the first known entry it starts with, for example "ffffff01"
     * gives "FFFFFF". A null GID1 or no match gives null.
     */
    static String isKnownMvnoGid(String gid1) {
        if (gid1 != null) {
            String gid1UpperCase = gid1.toUpperCase();
            for (String knownGid : KNOWN_MVNO_GIDS_UPPERCASE) {
                if (gid1UpperCase.startsWith(knownGid)) {
                    return knownGid;
                }
            }
        }
        return null;
    }

    /**
     * Runs for every active subscription whose SIM passes isUICCSprint; a null subscription list
     * means no card is reset.
     */
    static void resetUicc(Context context) {
        SubscriptionManager subsMgr = (SubscriptionManager) context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> infos = subsMgr.getActiveSubscriptionInfoList();
        if (infos == null) {
            return;
        }
        for (SubscriptionInfo info : infos) {
            int subId = info.getSubscriptionId();
            if (SprintDMHelper.isUICCSprint(context, subId)) {
                SprintDMHelper.resetSpecificUicc(context, subId);
            }
        }
    }

    // Reset UICC by sending a reset APDU over a logical channel to the Sprint applet.
    static void resetSpecificUicc(Context context, int subId) {
        // Opens a channel to the applet ID below, sends one command on it, and closes the channel
        // in finally so it is released even when transmit throws.
        TelephonyManager tm = ((TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        if (tm == null) {
            loge("null TelephonyManager", subId);
            return;
        }

        IccOpenLogicalChannelResponse response =
                tm.iccOpenLogicalChannel("A00000003053F11083050101525354");
        // Returns without sending anything unless the open reported no error and gave a usable
        // channel number.
        if (null == response || response.getStatus() !=
                IccOpenLogicalChannelResponse.STATUS_NO_ERROR
                || response.getChannel() == IccOpenLogicalChannelResponse.INVALID_CHANNEL) {
            loge("Failed to open logical channel to UICC", subId);
            return;
        }

        int channel = response.getChannel();
        try {
            // The channel number is passed as both the CLA byte and the channel, with instruction
            // 177, zero P1, P2 and P3, and no data.
            String result = tm.iccTransmitApduLogicalChannel(channel, channel,
                    177, 0, 0, 0, "");
            // Only the status word "9000" is logged as success; any other reply is logged and not
            // retried.
            if ("9000".equals(result)) {
                logd("Success! response: " + result, subId);
            } else {
                logd("Error code: " + result, subId);
            }
        } catch (Exception e) {
            loge(e.getMessage(), subId);
        } finally{
            tm.iccCloseLogicalChannel(channel);
        }
    }

    /**
     * processReceivedAction rejects every broadcast unless this returns true.
     */
    static boolean isRunningAsSystemUser() {
        final UserHandle user = android.os.Process.myUserHandle();
        return user.isSystem();
    }

    // We make sure the Sprint UICC is still in place
    static boolean isValidUicc(Context context, int subId) {
        // True only when the "uiccid" saved in this subscription's preferences equals the current
        // SIM serial. A never-saved id ("") matches only an empty serial, and a null serial never
        // matches.
        TelephonyManager tm = ((TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        SharedPreferences sp = getSharedPreferences(context, subId);
        if (sp.getString("uiccid","").equals(tm.getSimSerialNumber())) {
            return true;
        }

        loge("tm.getSimSerialNumber(): " + tm.getSimSerialNumber() + " sp.getString(UICCID) "
            + sp.getString("uiccid",""), subId);
        return false;
    }

    /**
     * The later checks in isUICCSprint run only on devices that declare this system feature.
     */
    private static boolean isPixel2018Plus(Context context) {
        return context.getPackageManager().hasSystemFeature(
                "com.google.android.feature.PIXEL_2018_EXPERIENCE");
    }

    // returns if we have a sprint UICC in place
    static boolean isUICCSprint(Context context, int subId) {
        // On devices with that feature, two cases return false before the MCC/MNC test: carrier id
        // 1989, and an unknown carrier id where the named package's privilege rules are not loaded
        // yet or already grant it access.
        TelephonyManager tm = ((TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);

        String simOperator = tm.getSimOperator();
        String imsi = tm.getSubscriberId();

        logd("simOperator: " + simOperator, subId);

        int carrierId = tm.getSimCarrierId();
        if (isPixel2018Plus(context)) {
            // Skip Fi SIMs
            if (carrierId == 1989) {
                logd("Skip FI SIM on Pixel 2018+ devices. carrierId" + carrierId, subId);
                return false;
            }

            // When the carrier id is still unknown, check the carrier privileges of the Fi app
            if (carrierId == TelephonyManager.UNKNOWN_CARRIER_ID) {
                int status = tm.checkCarrierPrivilegesForPackage("com.google.android.apps.tycho");
                logd("Carrier id is unknown. Privilege status: " + status, subId);
                if (status == TelephonyManager.CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED) {
                    return false;
                } else if (status == TelephonyManager.CARRIER_PRIVILEGE_STATUS_HAS_ACCESS) {
                    return false;
                }
            }
        }

        for (String mccmnc : SprintDMHelper.SPRINT_MCCMNC_LIST) {
            // A SIM matches if its operator string equals a list entry or its IMSI starts with
            // one, so "310120" as operator or an IMSI beginning "312530" both return true.
            if (mccmnc.equals(simOperator) || (imsi != null && imsi.startsWith(mccmnc))) {
                logd("isUICCSprint: We have a Sprint UICC", subId);
                return true;
            }
        }
        return false;
    }

    // Intents handled by plug-in common to both SIM and UICC.
    public static boolean processReceivedAction(Context context, int subId) {
        // All actions should be originated from the System user
        if (!isRunningAsSystemUser()) {
            logd("Not run from system user, don't do anything.", subId);
            return false;
        }

        // For a SIM that does not match, the only side effect is sending CANCEL_HFA to the
        // service. That happens when the service has started for this subscription, the SIM is
        // absent and the device has one phone slot.
        TelephonyManager tm = ((TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        // Check that we have a Sprint UICC
        if (!SprintDMHelper.isUICCSprint(context, subId)) {
            logd("Not Sprint UICC, don't do anything.", subId);
            if (SprintDMService.hasStarted(subId) && tm.getSimState() ==
                    TelephonyManager.SIM_STATE_ABSENT) {
                // Cancel SprintDMService notification when remove Non-Sprint UICC
                int phoneCount = tm.getPhoneCount();
                Log.d(TAG, "phoneCount:" + phoneCount);
                if (phoneCount == 1) {
                    logd("Cancel SprintDMService.", subId);
                    SprintDMReceiver.startDMService(context,
                            "com.android.sprintdm.action.CANCEL_HFA", subId);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Rejects a null action or an unusable subscription id before any telephony query is made.
     */
    public static boolean processReceivedAction(Context context, String action, int subId) {
        if (action == null) {
            SprintDMHelper.logd("action is null", subId);
            return false;
        }

        if (!SubscriptionManager.isUsableSubscriptionId(subId)) {
            return false;
        }

        return processReceivedAction(context, subId);
    }

    /* Create and register all notification channels */
    public static void createAllChannels(Context context) {
        // Create a notification channel for sprint activation
        NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Update service change
        NotificationChannel channel = new NotificationChannel(
                "mobileServiceUpdate",
                context.getString(R.string.notification_channel_mobile_service_update),
                NotificationManager.IMPORTANCE_LOW);
        // Creating a channel with an existing id updates its name, so the receiver calls this
        // again on locale change to pick up the translated string.
        manager.createNotificationChannel(channel);
    }

    public static boolean useSimOta(Context context) {
        return context.getResources().getBoolean(R.bool.config_simota_activation_enabled);
    }

    public static boolean useImei(Context context) {
        return context.getResources().getBoolean(R.bool.config_use_imei_for_sprint);
    }

    /*
     * Check if the slot index is valid.
     */
    public static boolean isValidSlotIndex(Context ctx, int slotIndex) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Valid indexes run from 0 to phone count minus one, so a device with two slots accepts
        // only 0 and 1.
        if (slotIndex < 0 || slotIndex >= tm.getPhoneCount()) {
            return false;
        }
        return true;
    }

    /**
     * Each subscription gets its own file, for example subId 3 uses "SprintDM3".
     */
    public static SharedPreferences getSharedPreferences(Context context, int subId) {
        return context.getSharedPreferences("SprintDM" + subId, Context.MODE_PRIVATE);
    }

    /**
     * Only the subscription in slot 0 inherits the legacy "SprintDM" file, and only when that
     * file's saved "uiccid" equals the current SIM serial. The legacy file is then deleted whether
     * or not it was copied, so later calls return at the file check.
     */
    public static void deleteOldSharedPreferences(Context context, int subId) {
        if(context == null || !SubscriptionManager.isUsableSubscriptionId(subId)) {
            return;
        }

        // The path is built by hand from the app data directory so the legacy file's existence can
        // be tested without creating it, which getSharedPreferences would do.
        String spFileName = context.getFilesDir().getParent()
            + "/shared_prefs/" + "SprintDM" + ".xml";
        File spFile = new File(spFileName);
        if (!spFile.isFile()) {
            return;
        }

        if (SubscriptionManager.getSlotIndex(subId) == 0) {
            SharedPreferences oldSP = context.getSharedPreferences("SprintDM",
               Context.MODE_PRIVATE);
            String savedSIMId = oldSP.getString("uiccid", "");
            if (!TextUtils.isEmpty(savedSIMId)
                && TextUtils.equals(savedSIMId, ((TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId).getSimSerialNumber())) {
                  // copy value from old SP to SP with subId
                  SprintDMHelper.copySharedPreferences(oldSP,
                          SprintDMHelper.getSharedPreferences(context, subId));
            }

            // remove old SP
            context.deleteSharedPreferences("SprintDM");
        }
    }

    /**
     * Copies entries by their runtime type and skips any other type, such as string sets. commit
     * writes synchronously, so the copy is on disk before the legacy file is deleted.
     */
    public static void copySharedPreferences (SharedPreferences from, SharedPreferences to) {
        if (from == null || to == null) {
            return;
        }

        SharedPreferences.Editor editor = to.edit();
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            if (entry.getValue().getClass().equals(Boolean.class))
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            else if (entry.getValue().getClass().equals(Float.class))
                editor.putFloat(entry.getKey(), (Float) entry.getValue());
            else if (entry.getValue().getClass().equals(Integer.class))
                editor.putInt(entry.getKey(), (Integer) entry.getValue());
            else if (entry.getValue().getClass().equals(Long.class))
                editor.putLong(entry.getKey(), (Long) entry.getValue());
            else if (entry.getValue().getClass().equals(String.class))
                editor.putString(entry.getKey(), (String) entry.getValue());
        }
        editor.commit();
    }

    public static String getDisplayName(SubscriptionInfo info) {
        // A null info gives the fixed name "Sprint" and no number; otherwise the display name is
        // followed by ": " and the number formatted for the US region.
        final String operatorName = (info != null ? String.valueOf(info.getDisplayName()) : "Sprint");
        final String phoneNumber = (info != null ? info.getNumber() : "");
        String sprintName = operatorName;
        if ( !TextUtils.isEmpty(phoneNumber)) {
            sprintName = sprintName + ": " + PhoneNumberUtils.formatNumber(phoneNumber, "US");
        }
        return sprintName;
    }

    public static String getPhoneNumber(SubscriptionInfo info) {
        // Returns "" for a null info and leaves an empty number unformatted.
        String phoneNumber = (info != null ? info.getNumber() : "");
        if ( !TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, "US");
        }
        return phoneNumber;
    }

    /**
     * Appends ": " and the formatted number only when the active subscription has one, so the
     * title is the plain resource string otherwise.
     */
    public static String getSettingsTitle(Context context, int resId, int subId) {
        String title = context.getResources().getString(resId);
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(
            Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        String phoneNumber = SprintDMHelper.getPhoneNumber(sm.getActiveSubscriptionInfo(subId));
        phoneNumber = (!TextUtils.isEmpty(phoneNumber)) ? ": " + phoneNumber : "";
        title += phoneNumber;

        return title;
    }

    public static boolean isVolteEnabledByPlatform(Context context, int subId) {
        boolean enabled = getBooleanCarrierConfig(context,
                CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL, subId);

        SprintDMHelper.logd("isVolteEnabledByPlatform: " + enabled, subId);
        return enabled;
    }

    public static boolean isWFCEnabledByPlatform(Context context, int subId) {
        boolean enabled =  getBooleanCarrierConfig(context,
                CarrierConfigManager.KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL, subId);

        SprintDMHelper.logd("isWFCEnabledByPlatform: " + enabled, subId);
        return enabled;
    }

    /**
     * Loads the CarrierConfig for any Boolean value.
     * @param context context
     * @param booleanKey from {@link android.telephony.CarrierConfigManager}
     * @param subId subscription id
     * @return the value as configured for the Boolean key if it exists, else the default value
     *         or false.
     */
    private static boolean getBooleanCarrierConfig(
            Context context, String booleanKey, int subId) {
        // Uses the platform default config when the manager or the subscription bundle is missing.
        // A key absent from a present bundle reads as false.
        CarrierConfigManager carrierConfigManager = (CarrierConfigManager)
                context.getSystemService(Context.CARRIER_CONFIG_SERVICE);
        PersistableBundle b = null;
        if (carrierConfigManager != null) {
            b = carrierConfigManager.getConfigForSubId(subId);
        }
        if (b != null) {
            // Return the value from the bundle if it exists
            return b.getBoolean(booleanKey);
        } else {
            // Return static default defined in CarrierConfigManager.
            return CarrierConfigManager.getDefaultConfig().getBoolean(booleanKey);
        }
    }

    /**
     * Every helper log line is prefixed "[SUBID<id>] " so entries for different subscriptions can
     * be told apart.
     */
    private static void logd(String s, int subId) {
        Log.d(TAG, "[SUBID" + subId + "] " + s);
    }

    private static void loge(String s, int subId) {
        Log.e(TAG, "[SUBID"  + subId + "] " + s);
    }
}
