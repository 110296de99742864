/*
 * Exposes a tree of radio, LTE, IMS, SIM and device-info nodes for one subscription, and routes
 * reads, writes and exec commands on those nodes to shared preferences, the telephony and IMS
 * platform managers, a radio-config command object and a CSIM command object. init must run first:
 * it fixes the subscription id, builds the in-memory node map that getNode and getNodes answer
 * from, and creates the CSIM and IMS helpers that later writes use. getNodeValue and
 * updateLeafNode mostly bypass that map and read or write live sources, and pass any path they
 * don't handle themselves to the radio config. Writes that change radio state set a persisted
 * reset-on-complete flag, which resetRadioIfNeeded later consumes when no call is active. The
 * username and both passwords are derived from the device identifier, the passwords through an MD5
 * hash.
 */
package com.android.sdm.plugins.sprintdm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsMmTelManager;
import android.telephony.ims.ProvisioningManager;
import android.util.Base64;
import android.util.Log;

import com.android.omadm.plugin.DmtBasePlugin;
import com.android.omadm.plugin.DmtData;
import com.android.omadm.plugin.DmtPluginNode;
import com.android.omadm.radioconfig.RadioConfigCommands;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * One instance serves one subscription once init has run; every handler below reads the fields
 * init sets, so calling a handler before init finds them null or invalid.
 */
public class SprintDMPlugin extends DmtBasePlugin {

    /**
     * Gates only the log lines in the two password getters; other debug logging is unconditional.
     */
    private static final boolean VDBG = SprintDMService.VDBG;
    private static final String LOG_TAG = "SprintDMPlugin";

    private final Context mContext;
    /**
     * May arrive as null from the constructor; getRadioConfig then fetches the shared instance on
     * first use, so handlers should go through getRadioConfig rather than read this field
     * directly.
     */
    private RadioConfigCommands mRadioConfig = null;
    private SprintCsimCommand mSprintCsimCommand;
    private String mRootPath;
    /**
     * Keyed by full node path such as "./LTE/B25/enablement"; holds the static placeholder values
     * that only getNode and getNodes return, and is replaced with a fresh map each time init runs.
     */
    private Map<String, DmtData> mNodeValues;
    /**
     * Created once in init and used by the VoWiFi enabled write path; the read paths and the other
     * IMS writes obtain a fresh manager through getImsManager instead.
     */
    private ImsMmTelManager mImsMmTelManager;
    /**
     * Stays invalid until init stores the real id, and every log line is prefixed with it, so
     * messages logged from the constructor show the invalid id.
     */
    private int mSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;

    /**
     * Shared zero-length array used as the placeholder for binary leaves and as the value returned
     * for every CSIM read.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = {};

    // Paths whose successful update requires a radio reset.
    private static final HashSet<String> sResetRadioPathSet = new HashSet<String>();
    static {
        // Consulted only after a successful write in the generic radio-config branch at the end of
        // updateLeafNode; branches that return earlier never look at this set.
        sResetRadioPathSet.add("./CDMA/1xA/Enabled");
        sResetRadioPathSet.add("./CDMA/BC10");
        sResetRadioPathSet.add("./CDMA/PRL/PrefRoamList");
        sResetRadioPathSet.add("./CDMA/SO68");
        sResetRadioPathSet.add("./CDMA/SO73/COP0");
        sResetRadioPathSet.add("./CDMA/SO73/COP1to7");
        sResetRadioPathSet.add("./LTE/CA/Enablement");
    }

    /**
     * Only stores the context and radio config; the node tree, subscription id and helper objects
     * come from init.
     */
    public SprintDMPlugin(Context appContext, RadioConfigCommands radioConfig) {
        this.logd("creating new SprintDMPlugin");
        this.mContext = appContext;
        this.mRadioConfig = radioConfig;
    }

    /**
     * Lazily resolves the radio config so a null constructor argument is tolerated; once fetched,
     * the instance is cached for all later calls.
     */
    private RadioConfigCommands getRadioConfig() {
        if (mRadioConfig == null) {
            mRadioConfig = RadioConfigCommands.getInstance(mContext);
        }
        return mRadioConfig;
    }

    @Override
    public boolean init(String rootPath, Map plugins, int subId) {
        this.logd("Enter init(\"" + rootPath + "\", " + plugins + ")");
        this.mRootPath = rootPath;
        this.mNodeValues = new HashMap<String, DmtData>();
        this.mSubId = subId;

        // Both helpers are bound to subId here, so a later change of subscription needs another
        // init call.
        this.mSprintCsimCommand = SprintCsimCommand.getInstance(mContext, subId);
        mImsMmTelManager = ImsMmTelManager.createForSubscriptionId(mSubId);

        // Interior nodes are built from a pipe-separated list of child names plus the integer 10,
        // leaves from a typed default such as 0, "" or an empty byte array; the names in each list
        // correspond to keys added below.
        DmtData CDMA = new DmtData("1xA|3GPD|B25|B26|B41|BC10|BC14|EHRPD|NAM|PRL|RoamPreference|SO68|SO73", 10);
        this.mNodeValues.put("./CDMA", CDMA);
        DmtData CDMA_1xA = new DmtData("Enabled", 10);
        this.mNodeValues.put("./CDMA/1xA", CDMA_1xA);
        // Integer leaves default to 0 here; the live value is only produced by getNodeValue, never
        // by this map.
        DmtData CDMA_1xA_Enabled = new DmtData(0);
        this.mNodeValues.put("./CDMA/1xA/Enabled", CDMA_1xA_Enabled);
        DmtData CDMA_3GPD = new DmtData("Profile1", 10);
        this.mNodeValues.put("./CDMA/3GPD", CDMA_3GPD);
        DmtData CDMA_3GPD_Profile1 = new DmtData("AuthAlgoAAA|AuthAlgoHA|MobileIpAddress|NAI|PasswordAAA|PasswordHA|PriHAIp|ReverseTunneling|SecHAIp|SpiAAA|SpiHA", 10);
        this.mNodeValues.put("./CDMA/3GPD/Profile1", CDMA_3GPD_Profile1);

        // Create CDMA/3GPD/Profile1 string nodes.
        DmtData CDMA_3GPD_Profile1_AuthAlgoAAA = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/AuthAlgoAAA", CDMA_3GPD_Profile1_AuthAlgoAAA);
        DmtData CDMA_3GPD_Profile1_AuthAlgoHA = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/AuthAlgoHA", CDMA_3GPD_Profile1_AuthAlgoHA);
        DmtData CDMA_3GPD_Profile1_MobileIpAddress = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/MobileIpAddress", CDMA_3GPD_Profile1_MobileIpAddress);
        DmtData CDMA_3GPD_Profile1_NAI = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/NAI", CDMA_3GPD_Profile1_NAI);
        DmtData CDMA_3GPD_Profile1_PasswordAAA = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/PasswordAAA", CDMA_3GPD_Profile1_PasswordAAA);
        DmtData CDMA_3GPD_Profile1_PasswordHA = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/PasswordHA", CDMA_3GPD_Profile1_PasswordHA);
        DmtData CDMA_3GPD_Profile1_PriHAIp = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/PriHAIp", CDMA_3GPD_Profile1_PriHAIp);
        DmtData CDMA_3GPD_Profile1_ReverseTunneling = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/ReverseTunneling", CDMA_3GPD_Profile1_ReverseTunneling);
        DmtData CDMA_3GPD_Profile1_SecHAIp = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/SecHAIp", CDMA_3GPD_Profile1_SecHAIp);
        DmtData CDMA_3GPD_Profile1_SpiAAA = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/SpiAAA", CDMA_3GPD_Profile1_SpiAAA);
        DmtData CDMA_3GPD_Profile1_SpiHA = new DmtData("");
        this.mNodeValues.put("./CDMA/3GPD/Profile1/SpiHA", CDMA_3GPD_Profile1_SpiHA);

        // Create CDMA/B25
        DmtData CDMA_B25 = new DmtData("enablement|scanpriority", 10);
        this.mNodeValues.put("./CDMA/B25", CDMA_B25);
        DmtData CDMA_B25_enablement = new DmtData(0);
        this.mNodeValues.put("./CDMA/B25/enablement", CDMA_B25_enablement);
        DmtData CDMA_B25_scanpriority = new DmtData(0);
        this.mNodeValues.put("./CDMA/B25/scanpriority", CDMA_B25_scanpriority);

        // Create CDMA/B26
        DmtData CDMA_B26 = new DmtData("enablement|scanpriority", 10);
        this.mNodeValues.put("./CDMA/B26", CDMA_B26);
        DmtData CDMA_B26_enablement = new DmtData(0);
        this.mNodeValues.put("./CDMA/B26/enablement", CDMA_B26_enablement);
        DmtData CDMA_B26_scanpriority = new DmtData(0);
        this.mNodeValues.put("./CDMA/B26/scanpriority", CDMA_B26_scanpriority);

        // Create CDMA/B41
        DmtData CDMA_B41 = new DmtData("enablement|scanpriority", 10);
        this.mNodeValues.put("./CDMA/B41", CDMA_B41);
        DmtData CDMA_B41_enablement = new DmtData(0);
        this.mNodeValues.put("./CDMA/B41/enablement", CDMA_B41_enablement);
        DmtData CDMA_B41_scanpriority = new DmtData(0);
        this.mNodeValues.put("./CDMA/B41/scanpriority", CDMA_B41_scanpriority);

        // Create CDMA/BC10
        DmtData CDMA_BC10 = new DmtData(0);
        this.mNodeValues.put("./CDMA/BC10", CDMA_BC10);

        // Create CDMA/BC14
        DmtData CDMA_BC14 = new DmtData(0);
        this.mNodeValues.put("./CDMA/BC14", CDMA_BC14);

        // Create CDMA/SO68
        DmtData CDMA_SO68 = new DmtData(0);
        this.mNodeValues.put("./CDMA/SO68", CDMA_SO68);

        // Create CDMA/EHRPD
        DmtData CDMA_EHRPD = new DmtData("Enabled|Forced", 10);
        this.mNodeValues.put("./CDMA/EHRPD", CDMA_EHRPD);
        DmtData CDMA_EHRPD_enablement = new DmtData(0);
        this.mNodeValues.put("./CDMA/EHRPD/Enabled", CDMA_EHRPD_enablement);
        DmtData CDMA_EHRPD_forced = new DmtData(0);
        this.mNodeValues.put("./CDMA/EHRPD/Forced", CDMA_EHRPD_forced);

        // Create CDMA/NAM
        DmtData CDMA_NAM = new DmtData("CdmaNam|MobDirNum", 10);
        this.mNodeValues.put("./CDMA/NAM", CDMA_NAM);
        // Binary leaves start as the empty byte array so getNode and getNodes can hand back a
        // typed, non-null value before any read.
        DmtData CDMA_NAM_CdmaNam = new DmtData(EMPTY_BYTE_ARRAY);
        this.mNodeValues.put("./CDMA/NAM/CdmaNam", CDMA_NAM_CdmaNam);
        DmtData CDMA_NAM_MobDirNum = new DmtData(EMPTY_BYTE_ARRAY);
        this.mNodeValues.put("./CDMA/NAM/MobDirNum", CDMA_NAM_MobDirNum);

        // Create CDMA/PRL
        DmtData CDMA_PRL = new DmtData("PrefRoamList", 10);
        this.mNodeValues.put("./CDMA/PRL", CDMA_PRL);
        DmtData CDMA_PRL_PrefRoamList = new DmtData(EMPTY_BYTE_ARRAY);
        this.mNodeValues.put("./CDMA/PRL/PrefRoamList", CDMA_PRL_PrefRoamList);

        // Create CDMA/RoamPreference
        DmtData CDMA_RoamPreference = new DmtData(EMPTY_BYTE_ARRAY);
        this.mNodeValues.put("./CDMA/RoamPreference", CDMA_RoamPreference);

        // Create CDMA/SO73
        DmtData CDMA_SO73 = new DmtData("COP0|COP1to7", 10);
        this.mNodeValues.put("./CDMA/SO73", CDMA_SO73);
        DmtData CDMA_SO73_COP0 = new DmtData(EMPTY_BYTE_ARRAY);
        this.mNodeValues.put("./CDMA/SO73/COP0", CDMA_SO73_COP0);
        DmtData CDMA_SO73_COP1to7 = new DmtData(EMPTY_BYTE_ARRAY);
        this.mNodeValues.put("./CDMA/SO73/COP1to7", CDMA_SO73_COP1to7);

        // Create LTE
        DmtData LTE = new DmtData("APN|Service|nextLTEscan|BSRTimer|BSRMaxTime|B25|B26|B41|CA|QAM|TDD|FDD", 10);
        this.mNodeValues.put("./LTE", LTE);
        DmtData LTE_CA = new DmtData("Enablement", 10);
        this.mNodeValues.put("./LTE/CA", LTE_CA);
        DmtData LTE_CA_Enablement = new DmtData("");
        this.mNodeValues.put("./LTE/CA/Enablement", LTE_CA_Enablement);
        DmtData LTE_B25 = new DmtData("enablement|scanpriority|4X4MIMO", 10);
        this.mNodeValues.put("./LTE/B25", LTE_B25);
        DmtData LTE_B25_enablement = new DmtData(0);
        this.mNodeValues.put("./LTE/B25/enablement", LTE_B25_enablement);
        DmtData LTE_B25_scanpriority = new DmtData(0);
        this.mNodeValues.put("./LTE/B25/scanpriority", LTE_B25_scanpriority);
        DmtData LTE_B25_4X4MIMO = new DmtData(0);
        this.mNodeValues.put("./LTE/B25/4X4MIMO", LTE_B25_4X4MIMO);
        DmtData LTE_B26 = new DmtData("enablement|scanpriority", 10);
        this.mNodeValues.put("./LTE/B26", LTE_B26);
        DmtData LTE_B26_enablement = new DmtData(0);
        this.mNodeValues.put("./LTE/B26/enablement", LTE_B26_enablement);
        DmtData LTE_B26_scanpriority = new DmtData(0);
        this.mNodeValues.put("./LTE/B26/scanpriority", LTE_B26_scanpriority);
        DmtData LTE_B41 = new DmtData("enablement|scanpriority|4X4MIMO", 10);
        this.mNodeValues.put("./LTE/B41", LTE_B41);
        DmtData LTE_B41_enablement = new DmtData(0);
        this.mNodeValues.put("./LTE/B41/enablement", LTE_B41_enablement);
        DmtData LTE_B41_scanpriority = new DmtData(0);
        this.mNodeValues.put("./LTE/B41/scanpriority", LTE_B41_scanpriority);
        DmtData LTE_B41_4X4MIMO = new DmtData(0);
        this.mNodeValues.put("./LTE/B41/4X4MIMO", LTE_B41_4X4MIMO);
        // These numeric defaults are what getNode reports for the three LTE timing leaves;
        // getNodeValue for them goes to the radio config instead.
        DmtData LTE_nextLTEscan = new DmtData(300);
        this.mNodeValues.put("./LTE/nextLTEscan", LTE_nextLTEscan);
        DmtData LTE_BSRTimer = new DmtData(1);
        this.mNodeValues.put("./LTE/BSRTimer", LTE_BSRTimer);
        DmtData LTE_BSRMaxTime = new DmtData(3);
        this.mNodeValues.put("./LTE/BSRMaxTime", LTE_BSRMaxTime);

        // Create LTE/APN
        DmtData LTE_APN = new DmtData("0|1|2|3|4|5|6|7", 10);
        this.mNodeValues.put("./LTE/APN", LTE_APN);
        // Creates leaves "./LTE/APN/0" through "./LTE/APN/7", matching both the "0|1|...|7" child
        // list above and the 0..7 slot range enforced by getNodeValue and updateLeafNode.
        for (int i = 0; i < 8; i++) {
            DmtData LTE_APN_posnumapn = new DmtData("");
            this.mNodeValues.put("./LTE/APN/" + Integer.toString(i), LTE_APN_posnumapn);
        }

        // Create LTE/Service
        DmtData LTE_Service = new DmtData("Enabled|Forced", 10);
        this.mNodeValues.put("./LTE/Service", LTE_Service);
        DmtData LTE_Service_enablement = new DmtData(0);
        this.mNodeValues.put("./LTE/Service/Enabled", LTE_Service_enablement);
        DmtData LTE_Service_forced = new DmtData(0);
        this.mNodeValues.put("./LTE/Service/Forced", LTE_Service_forced);
        DmtData LTE_TDD = new DmtData("TM9", 10);
        this.mNodeValues.put("./LTE/TDD", LTE_TDD);
        DmtData LTE_TDD_TM9 = new DmtData(0);
        this.mNodeValues.put("./LTE/TDD/TM9", LTE_TDD_TM9);
        DmtData LTE_FDD = new DmtData("TM9", 10);
        this.mNodeValues.put("./LTE/FDD", LTE_FDD);
        DmtData LTE_FDD_TM9 = new DmtData(0);
        this.mNodeValues.put("./LTE/FDD/TM9", LTE_FDD_TM9);
        DmtData LTE_QAM = new DmtData("Downlink|Uplink", 10);
        this.mNodeValues.put("./LTE/QAM", LTE_QAM);
        DmtData LTE_QAM_Downlink = new DmtData("");
        this.mNodeValues.put("./LTE/QAM/Downlink", LTE_QAM_Downlink);
        DmtData LTE_QAM_Uplink = new DmtData("");
        this.mNodeValues.put("./LTE/QAM/Uplink", LTE_QAM_Uplink);

        // The CSIM leaves exist here only so the tree lists them; reads of them always return
        // empty bytes and writes go to the CSIM command object.
        DmtData CSIM = new DmtData("ProvObj|CoverageObj", 10);
        this.mNodeValues.put("./CSIM", CSIM);
        DmtData CSIM_ProvObj = new DmtData(EMPTY_BYTE_ARRAY);
        this.mNodeValues.put("./CSIM/ProvObj", CSIM_ProvObj);
        DmtData CSIM_CoverageObj = new DmtData(EMPTY_BYTE_ARRAY);
        this.mNodeValues.put("./CSIM/CoverageObj", CSIM_CoverageObj);

        DmtData SIM = new DmtData("UICCID", 10);
        this.mNodeValues.put("./SIM", SIM);
        DmtData SIM_UICCID = new DmtData("");
        this.mNodeValues.put("./SIM/UICCID", SIM_UICCID);

        DmtData IMSCoreSvc = new DmtData("VoLTE|SMSoIP", 10);
        this.mNodeValues.put("./IMSCoreSvc", IMSCoreSvc);

        DmtData VoLTE = new DmtData("Enabled", 10);
        this.mNodeValues.put("./IMSCoreSvc/VoLTE", VoLTE);
        DmtData VoLTE_Enabled = new DmtData(0);
        this.mNodeValues.put("./IMSCoreSvc/VoLTE/Enabled", VoLTE_Enabled);

        DmtData SMSoIP = new DmtData("Enabled", 10);
        this.mNodeValues.put("./IMSCoreSvc/SMSoIP", SMSoIP);
        DmtData SMSoIP_Enabled = new DmtData(0);
        this.mNodeValues.put("./IMSCoreSvc/SMSoIP/Enabled", SMSoIP_Enabled);

        DmtData AppSupport = new DmtData("VoWIFI", 10);
        this.mNodeValues.put("./AppSupport", AppSupport);

        DmtData VoWIFI = new DmtData("Enabled", 10);
        this.mNodeValues.put("./AppSupport/VoWIFI", VoWIFI);
        DmtData VoWIFI_Enabled = new DmtData(0);
        this.mNodeValues.put("./AppSupport/VoWIFI/Enabled", VoWIFI_Enabled);

        DmtData MobileNetworks = new DmtData("NetworkPreference", 10);
        this.mNodeValues.put("./MobileNetworks", MobileNetworks);

        DmtData NetworkPreference = new DmtData("Home|Roaming", 10);
        this.mNodeValues.put("./MobileNetworks/NetworkPreference", NetworkPreference);
        DmtData Home = new DmtData("");
        this.mNodeValues.put("./MobileNetworks/NetworkPreference/Home", Home);
        DmtData Roaming = new DmtData("");
        this.mNodeValues.put("./MobileNetworks/NetworkPreference/Roaming", Roaming);

        DmtData DevInfo = new DmtData("Ext", 10);
        this.mNodeValues.put("./DevInfo", DevInfo);
        DmtData Ext = new DmtData("VoLTEEnabled|VoWifiEnabled|InsertedUICC", 10);
        this.mNodeValues.put("./DevInfo/Ext", Ext);
        DmtData VoLTEEnabled = new DmtData(0);
        this.mNodeValues.put("./DevInfo/Ext/VoLTEEnabled", VoLTEEnabled);
        DmtData VoWifiEnabled = new DmtData(0);
        this.mNodeValues.put("./DevInfo/Ext/VoWifiEnabled", VoWifiEnabled);
        DmtData InsertedUICC = new DmtData("GID1|ICCID|LTEIMSI", 10);
        this.mNodeValues.put("./DevInfo/Ext/InsertedUICC", InsertedUICC);
        // The 5G entries are inserted between DevInfo entries; insertion order has no effect
        // because the map is a HashMap.
        DmtData Enabled = new DmtData(0);
        this.mNodeValues.put("./5G", new DmtData("Enabled", 10));
        this.mNodeValues.put("./5G/Enabled", Enabled);
        DmtData GID1 = new DmtData("");
        this.mNodeValues.put("./DevInfo/Ext/InsertedUICC/GID1", GID1);
        DmtData ICCID = new DmtData("");
        this.mNodeValues.put("./DevInfo/Ext/InsertedUICC/ICCID", ICCID);
        DmtData LTEIMSI = new DmtData("");
        this.mNodeValues.put("./DevInfo/Ext/InsertedUICC/LTEIMSI", LTEIMSI);
        // Nothing in init can report failure, so the result is always true.
        return true;
    }

    private void saveLteApnToPref(int slot, String value) {
        // Uses the same "lte_apn_slot_" + slot key format as getSavedLteApn and initLteApnSlots,
        // so all three must change together; apply writes asynchronously but updates the in-memory
        // preferences at once.
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(mContext, mSubId);
        String key = "lte_apn_slot_" + slot;
        logd("updating LTE pref " + key + ": " + value);
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Return the saved LTE APN, writing the default slot values first if none is saved.
     */
    private String getSavedLteApn(int slot) {
        // Example: reading slot 3 with no stored key triggers initLteApnSlots, which writes all
        // eight defaults, so the second lookup finds "0"; because the defaults overwrite every
        // slot, any values already stored in the other slots are replaced at the same time.
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(mContext, mSubId);
        String key = "lte_apn_slot_" + slot;
        String value = prefs.getString(key, null);
        if (value == null) {
            initLteApnSlots(mContext, mSubId);
            value = prefs.getString(key, null);
        }
        // Guarantees a non-null result, so callers can wrap it in DmtData without a null check.
        if (value == null) {
            value = "";
        }
        return value;
    }

    private String getSavedUiccId() {
        // Returns the value stored by the UICCID write branch of updateLeafNode, which only stores
        // it when it matches the SIM serial; before any such write this yields the empty string.
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(mContext, mSubId);
        return prefs.getString("uiccid", "");
    }

    /**
     * Write the default LTE APN slot values.
     */
     static void initLteApnSlots(Context context, int subId) {
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(context, subId);
        prefs.edit()
                .putString("lte_apn_slot_0", "1,ota,otasn,IPv4v6,15,LTE|EHRPD,null,null,null")
                .putString("lte_apn_slot_1", "0")
                .putString("lte_apn_slot_2", "0")
                .putString("lte_apn_slot_3", "0")
                .putString("lte_apn_slot_4", "0")
                .putString("lte_apn_slot_5", "0")
                .putString("lte_apn_slot_6", "0")
                .putString("lte_apn_slot_7", "0")
                .apply();
    }

    @Override
    public DmtPluginNode getNode(String uri) {
        logd("getNode: rootPath=" + this.mRootPath);
        logd("getNode: path="+ uri);
        DmtData nodeValue = this.mNodeValues.get(uri);
        DmtPluginNode node = new DmtPluginNode(uri, nodeValue);
        int reportFlag = nodeValue == null ? 1 : 0;
        setOperationResult(reportFlag);
        return node;
    }

    @Override
    public DmtData getNodeValue(String uri) {
        logd("getNodeValue: path="+ uri);
        DmtData data = null;
        // Every path under "./CSIM" reads back as empty bytes, whatever was last written there.
        if (uri.startsWith("./CSIM")) {
            logd("Returning an empty byte array for: " + uri);
            data =  new DmtData(EMPTY_BYTE_ARRAY);
        } else if ("./CDMA/PRL/PrefRoamList".equals(uri)) {
            // The PRL read always returns an empty string rather than the radio's stored list.
            data = new DmtData("");
        } else if (uri.startsWith("./LTE/APN")) {
            try {
                // substring(10) strips the "./LTE/APN/" prefix: "./LTE/APN/3" gives slot 3;
                // "./LTE/APN/12" parses but fails the range check, and "./LTE/APN/x" throws
                // NumberFormatException, both leaving data null and the result 404.
                int slot = Integer.valueOf(uri.substring(10));
                if (slot >= 0 && slot <= 7) {
                    String apn = getSavedLteApn(slot);
                    logd("get APN slot " + slot + ": " + apn);
                    data = new DmtData(apn);
                } else {
                    loge("APN slot " + slot + " out of range");
                }
            } catch (NumberFormatException e) {
                loge("couldn't parse APN slot from path " + uri);
            }
        } else if (uri.equals("./SIM/UICCID")) {
            // Reads the UICCID from preferences, not from the SIM, so it reflects the last
            // matching write rather than the card currently inserted.
            String uiccid = getSavedUiccId();
            data = new DmtData(uiccid);
        }else if (uri.equals("./IMSCoreSvc/VoLTE/Enabled")) {
            // provisioning key 10: VoLTE
            int enabledValue = getProvisionValue(ProvisioningManager.KEY_VOLTE_PROVISIONING_STATUS);
            logd("get VoLTE provision value :" + enabledValue);
            // getProvisionValue returns -1 when the provisioning manager can't be created for the
            // subscription, so this read then succeeds with -1 instead of failing.
            data = new DmtData(enabledValue);
        }else if (uri.equals("./IMSCoreSvc/SMSoIP/Enabled")) {
            // provisioning key 14: SMS over IP
            int enabledValue = getProvisionValue(ProvisioningManager.KEY_SMS_OVER_IP_ENABLED);
            logd("get SMS over IP provision value :" + enabledValue);
            data = new DmtData(enabledValue);
        }else if (uri.equals("./AppSupport/VoWIFI/Enabled")) {
            // provisioning key 28: WFC
            int enabledValue = getProvisionValue(
                    ProvisioningManager.KEY_VOICE_OVER_WIFI_ENABLED_OVERRIDE);
            logd("get WFC provision value :" + enabledValue);
            data = new DmtData(enabledValue);
        }else if (uri.equals("./MobileNetworks/NetworkPreference/Home")) {
            // Only the cellular-preferred and Wi-Fi-preferred modes are mapped, to "CELL" and
            // "WIFI"; any other mode leaves data null and the read reports 404.
            ImsMmTelManager imsMgr = getImsManager();
            if (imsMgr != null) {
                int preferMode = imsMgr.getVoWiFiModeSetting();
                logd("get WFC prefer mode :" + preferMode);
                switch (preferMode) {
                    case ImsMmTelManager.WIFI_MODE_CELLULAR_PREFERRED:
                        data = new DmtData("CELL");
                        break;
                    case ImsMmTelManager.WIFI_MODE_WIFI_PREFERRED:
                        data = new DmtData("WIFI");
                        break;
                }
            } else {
                loge("ImsManager is null");
            }
        }else if (uri.equals("./MobileNetworks/NetworkPreference/Roaming")) {
            // Same mapping as the home preference above, but for the roaming mode setting.
            ImsMmTelManager imsMgr = getImsManager();
            if (imsMgr != null) {
                int preferMode = imsMgr.getVoWiFiRoamingModeSetting();
                logd("get WFC roaming prefer mode :" + preferMode);
                switch (preferMode) {
                    case ImsMmTelManager.WIFI_MODE_CELLULAR_PREFERRED:
                        data = new DmtData("CELL");
                        break;
                    case ImsMmTelManager.WIFI_MODE_WIFI_PREFERRED:
                        data = new DmtData("WIFI");
                        break;
                }
            } else {
                loge("ImsManager is null");
            }
        }else if (uri.equals("./DevInfo/Ext/VoLTEEnabled")) {
            // When the platform doesn't enable VoLTE for this subscription, data stays null and
            // the read reports 404; otherwise the user setting becomes the string "1" or "0", not
            // an integer.
            if (SprintDMHelper.isVolteEnabledByPlatform(mContext, mSubId)) {
                ImsMmTelManager imsMgr = getImsManager();
                if (imsMgr != null) {
                    boolean voLteEnabled = imsMgr.isAdvancedCallingSettingEnabled();
                    logd("VoLTE enabled by user: " + voLteEnabled);
                    if (voLteEnabled) {
                        data = new DmtData("1");
                    } else {
                        data = new DmtData("0");
                    }
                } else {
                    loge("ImsManager is null");
                }
            }
        }else if (uri.equals("./DevInfo/Ext/VoWifiEnabled")) {
            // Mirrors the VoLTE branch: the platform check decides between 404 and a "1"/"0"
            // string taken from the user's Wi-Fi calling setting.
            if (SprintDMHelper.isWFCEnabledByPlatform(mContext, mSubId)) {
                ImsMmTelManager imsMgr = getImsManager();
                if (imsMgr != null) {
                    boolean voWifiEnabled = imsMgr.isVoWiFiSettingEnabled();
                    logd("WFC enabled by user: " + voWifiEnabled);
                    if (voWifiEnabled) {
                        data = new DmtData("1");
                    } else {
                        data = new DmtData("0");
                    }
                } else {
                    loge("ImsManager is null");
                }
            }
        }else if (uri.equals("./DevInfo/Ext/InsertedUICC/GID1")) {
            // The raw group id is passed through isKnownMvnoGid, and a null result is reported as
            // an empty string, so this read never fails with 404.
            TelephonyManager telephonyMgr = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            telephonyMgr = telephonyMgr.createForSubscriptionId(mSubId);
            String gid1 = SprintDMHelper.isKnownMvnoGid(telephonyMgr.getGroupIdLevel1());
            if (gid1 != null) {
                logd("gid1: " + gid1);
                data = new DmtData(gid1);
            } else {
                logd("gid1 is null");
                data = new DmtData("");
            }
        } else if (uri.equals("./DevInfo/Ext/InsertedUICC/ICCID")) {
            TelephonyManager telephonyMgr = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            telephonyMgr = telephonyMgr.createForSubscriptionId(mSubId);
            // A null serial number is reported as an empty string rather than 404.
            String iccid = telephonyMgr.getSimSerialNumber();
            if (iccid != null) {
                logd("ICCID: " + iccid);
                data = new DmtData(iccid);
            } else {
                logd("ICCID is null");
                data = new DmtData("");
            }
        } else if (uri.equals("./DevInfo/Ext/InsertedUICC/LTEIMSI")) {
            TelephonyManager telephonyMgr = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            telephonyMgr = telephonyMgr.createForSubscriptionId(mSubId);
            // Like the ICCID branch, a missing IMSI yields an empty string so the read still
            // succeeds.
            String imsi = telephonyMgr.getSubscriberId();
            if (imsi != null) {
                logd("IMSI: " + imsi);
                data = new DmtData(imsi);
            } else {
                logd("IMSI is null");
                data = new DmtData("");
            }
        } else if (uri.equals("./LTE/QAM/Downlink") || uri.equals("./LTE/QAM/Uplink")) {
            // getRadioConfig is called twice, and the first call may create the instance; every
            // "_N" in the returned text is replaced with "_D", so "64_N" is reported as "64_D",
            // while a null radio value leaves data null and the read reports 404.
            String value = null;
            if (getRadioConfig() != null) {
                value = getRadioConfig().getRadioNode(uri, mSubId);
                logd("QAM : " + value);
            }
            if (value != null) {
                value = value.replaceAll("_N", "_D");
                data = new DmtData(value);
            }
        } else if (uri.equals("./5G/Enabled")) {
            // Reports "1" when the NR bit is set in the allowed network types and "0" otherwise;
            // the bitmask is a positive long, so the greater-than-zero test is equivalent to a
            // non-zero test.
            TelephonyManager telephonyMgr = mContext.getSystemService(TelephonyManager.class)
                    .createForSubscriptionId(mSubId);
            long allowedNetworkType = telephonyMgr.getAllowedNetworkTypes();
            data = new DmtData((allowedNetworkType
                    & TelephonyManager.NETWORK_TYPE_BITMASK_NR) > 0
                    ? "1" : "0");
        } else {
            // Any path not matched above is read from the radio config, and a null answer or a
            // missing radio config gives 404.
            String value = null;
            if (getRadioConfig() != null) {
                value = getRadioConfig().getRadioNode(uri, mSubId);
            }
            if (value != null)
                data =  new DmtData(value);
        }
        // The UICCID value is passed through logPII so it is masked in logs on user builds; all
        // other values are logged unchanged.
        if (uri.equals("./SIM/UICCID")) {
            logd("getNodeValue: returning " + logPII(data != null ? data.getString() : "null"));
        } else {
            logd("getNodeValue: returning " + data);
        }
        int reportFlag = data == null ? 404 : 0;
        setOperationResult(reportFlag);
        return data;
    }

    @Override
    public int updateLeafNode(String uri, DmtData data) throws RemoteException {
        byte[] newValue = null;
        String newValueStr = data.getString();

        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(mContext, mSubId);
        // Once a UICCID mismatch is recorded, every write except to "./SIM/UICCID" is rejected
        // with 500; the flag is persisted in preferences, so it holds until a matching UICCID
        // write clears it.
        if (!uri.equals("./SIM/UICCID")
                && prefs.getBoolean("uicc_mismatch", false)) {
            logd("updateLeafNode: UICCID mismatch seen in current session. "
                    + "Ignoring updateLeafNode for " + uri);
            return setOperationResult(500);
        }

        // A NULL node value (type 0) is stored as "0"; type 4 values are Base64 encoded.
        if (data.getType() == 0) {
            logd("updateLeafNode: changing NULL to \"0\"");
            newValue = null;
            newValueStr = "0";
        } else if (data.getType() == 4) {
            try {
                // A value that decodes to zero bytes makes the BigInteger constructor in the log
                // line throw NumberFormatException, which is a subclass of
                // IllegalArgumentException, so it also ends in result 406.
                newValue = Base64.decode(newValueStr, Base64.DEFAULT);
                logd("Base64 decoded " + uri + " (" + newValue.length + " bytes): "
                        + new BigInteger(newValue).toString(16));
            } catch (IllegalArgumentException iae) {
                loge("exception decoding Base64 node", iae);
                return setOperationResult(406);
            }
        } else {
            // Any other type is used as its string form, and newValue stays null, which later
            // marks the value as not binary.
            newValueStr = data.getString();
            newValue = null;
        }
        logd("updateLeafNode: path=" + uri + " newValueStr=\"" + newValueStr + "\"");

        // CSIM writes need a non-empty binary value, so only type 4 data can pass; a successful
        // large-object write sets the reset-on-complete flag, so the radio is reset once the
        // session finishes.
        if (uri.startsWith("./CSIM")) {
            if (newValue == null || newValue.length == 0) {
                loge("can't write empty CSIM object");
                return setOperationResult(406);

            } else {
                logd("CSIM update " + uri + " (" + newValue.length + " bytes)");
                if (mSprintCsimCommand.processLargeObject(newValue)) {
                    logd("CSIM updated");
                    SprintDMStateMachine.setRadioResetOnComplete(mContext, true, mSubId);
                    return setOperationResult(0);
                } else {
                    loge("CSIM update failed");
                    return setOperationResult(406);
                }
            }

        } else if (uri.startsWith("./LTE/APN")) {
            try {
                // The slot is parsed as in getNodeValue, and the value is stored verbatim as the
                // slot's preference string without any check of its format.
                int slot = Integer.valueOf(uri.substring(10));
                if (slot >= 0 && slot <= 7) {
                    logd("set APN slot " + slot + " to " + newValueStr);
                    saveLteApnToPref(slot, newValueStr);
                    return setOperationResult(0);
                } else {
                    loge("APN slot " + slot + " out of range");
                    return setOperationResult(406);
                }
            } catch (NumberFormatException e) {
                loge("couldn't parse APN slot from path " + uri);
                return setOperationResult(406);
            }
        } else if ("./CDMA/PRL/PrefRoamList".equals(uri)) {
            try {
                // The PRL is decoded from the string form here, independently of the type-based
                // decoding above; the result is 0 even when the radio write fails, and only the
                // reset flag depends on that write succeeding, while malformed Base64 gives 500.
                byte[] prl = Base64.decode(newValueStr, Base64.DEFAULT);
                logd("writing " + prl.length + " byte PRL to NV");
                if (getRadioConfig() != null && getRadioConfig().setRadioNode(uri, prl, mSubId)) {
                    logd("PRL update success. Radio reset required.");
                    SprintDMStateMachine.setRadioResetOnComplete(mContext, true, mSubId);
                }
                return setOperationResult(0);
            } catch (IllegalArgumentException e) {
                loge("bad base64 decode for PrefRoamList");
                return setOperationResult(500);
            }
        } else if (uri.equals("./SIM/UICCID")) {
            TelephonyManager telephonyMgr = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            telephonyMgr = telephonyMgr.createForSubscriptionId(mSubId);
            // A null serial number never equals the new value, so it counts as a mismatch; both
            // outcomes return 0, and a mismatch only sets the persistent flag and starts the
            // service with the cancel action for this subscription.
            String iccid = telephonyMgr.getSimSerialNumber();
            if (newValueStr.equals(iccid)) {
                prefs.edit().putString("uiccid", newValueStr).apply();
                prefs.edit().putBoolean("uicc_mismatch", false).apply();
                logd("updated UICCID");
            } else {
                loge("updateLeafNode: UICCID mismatch! canceling HFA");
                prefs.edit().putBoolean("uicc_mismatch", true).apply();
                final Intent intent = new Intent(mContext, SprintDMService.class);
                intent.setAction("com.android.action.CANCEL_HFA");
                intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                mContext.startService(intent);
            }
            return setOperationResult(0);
        } else if (uri.equals("./IMSCoreSvc/VoLTE/Enabled")) {
            // The provisioning manager's status 0 maps to result 0, and any other status,
            // including the 1 returned when the manager can't be created, maps to 1.
            int status = setProvisionValue(ProvisioningManager.KEY_VOLTE_PROVISIONING_STATUS,
                    Integer.parseInt(newValueStr));
            if (status == 0) {
                return setOperationResult(0);
            }
            return setOperationResult(1);
        }else if (uri.equals("./AppSupport/VoWIFI/Enabled")) {
            int enabledValue = Integer.parseInt(newValueStr);
            // The user's current Wi-Fi calling setting is read before provisioning changes, so it
            // can be saved for a later restore.
            boolean isEnabledByUser = mImsMmTelManager.isVoWiFiSettingEnabled();
            int status = setProvisionValue(
                    ProvisioningManager.KEY_VOICE_OVER_WIFI_ENABLED_OVERRIDE, enabledValue);
            // Example: the user setting is on and a 0 arrives, so 1 is saved and the setting is
            // turned off; a second 0 keeps the saved 1 because the key already exists; a later 1
            // turns the setting back on and removes the key, and if no key was saved the user
            // setting is left alone.
            if (enabledValue == 1) {
                //Restore VoWiFi Settings for Sprint
                int restoreVoWiFiSettingsVal = prefs.getInt("pref_vowifi_settings", -1);
                if (restoreVoWiFiSettingsVal != -1) {
                    logd("Restore VoWiFi settings value = " + (restoreVoWiFiSettingsVal == 1));
                    setVoWiFiSettings(restoreVoWiFiSettingsVal == 1);
                    // commit writes synchronously, so the saved value is gone before the result is
                    // reported.
                    prefs.edit().remove("pref_vowifi_settings").commit();
                } else {
                    logd("SprintDM doesn't update the VoWiFi settings, so skip the restore step.");
                }
            } else {
                int storeVoWiFiSettingsVal = prefs.getInt("pref_vowifi_settings", -1);
                if (storeVoWiFiSettingsVal == -1) {
                    //Only Save VoWiFi Settings for Sprint
                    prefs.edit().putInt("pref_vowifi_settings",
                            isEnabledByUser ? 1 : 0).apply();
                }
                setVoWiFiSettings(false);
            }
            if (status == 0) {
                return setOperationResult(0);
            }
            return setOperationResult(1);
        }else if (uri.equals("./IMSCoreSvc/SMSoIP/Enabled")) {
            int enabledValue = Integer.parseInt(newValueStr);
            int status = setProvisionValue(ProvisioningManager.KEY_SMS_OVER_IP_ENABLED,
                    enabledValue);
            logd("set SMS over IP provision value = " + newValueStr + " status =" + status);
            if (status == 0) {
                return setOperationResult(0);
            }
            return setOperationResult(1);
        }else if (uri.equals("./MobileNetworks/NetworkPreference/Home")) {
            // Only "CELL" and "WIFI" are accepted; any other string leaves errorCode at 1 and
            // makes no change to the mode.
            int errorCode = 1;
            ImsMmTelManager imsMgr = getImsManager();
            logd("set WFC prefer mode : " + newValueStr);
            if (imsMgr != null) {
                switch (newValueStr) {
                    case "CELL":
                        errorCode = 0;
                        imsMgr.setVoWiFiModeSetting(ImsMmTelManager.WIFI_MODE_CELLULAR_PREFERRED);
                        break;
                    case "WIFI":
                        errorCode = 0;
                        imsMgr.setVoWiFiModeSetting(ImsMmTelManager.WIFI_MODE_WIFI_PREFERRED);
                        break;
                }
                return setOperationResult(errorCode);
            } else {
                loge("ImsManager is null");
                return setOperationResult(1);
            }
        }else if (uri.equals("./MobileNetworks/NetworkPreference/Roaming")) {
            // Same accepted values and error handling as the home preference, applied to the
            // roaming mode.
            int errorCode = 1;
            ImsMmTelManager imsMgr = getImsManager();
            logd("set WFC roaming prefer mode : " + newValueStr);
            if (imsMgr != null) {
                switch (newValueStr) {
                    case "CELL":
                        errorCode = 0;
                        imsMgr.setVoWiFiRoamingModeSetting(ImsMmTelManager.WIFI_MODE_CELLULAR_PREFERRED);
                        break;
                    case "WIFI":
                        errorCode = 0;
                        imsMgr.setVoWiFiRoamingModeSetting(ImsMmTelManager.WIFI_MODE_WIFI_PREFERRED);
                        break;
                }
                return setOperationResult(errorCode);
            } else {
                loge("ImsManager is null");
                return setOperationResult(1);
            }
        }else if (uri.equals("./5G/Enabled")) {
            logd("set 5G mode : " + newValueStr);
            // Only the NR bit is changed and the other allowed types are kept; "1" sets it and any
            // other value clears it, and the result depends on whether the platform accepts the
            // new mask.
            TelephonyManager telephonyMgr = mContext.getSystemService(TelephonyManager.class)
                    .createForSubscriptionId(mSubId);
            long allowedNetworkType = telephonyMgr.getAllowedNetworkTypes();
            if(newValueStr.equals("1")) {
               allowedNetworkType |= TelephonyManager.NETWORK_TYPE_BITMASK_NR;
            } else {
               allowedNetworkType &= ~TelephonyManager.NETWORK_TYPE_BITMASK_NR;
            }
            if (telephonyMgr.setAllowedNetworkTypes(allowedNetworkType)) {
                return setOperationResult(0);
            }
            return setOperationResult(1);
        } else if (getRadioConfig() != null && getRadioConfig().setRadioNode(uri, newValueStr, mSubId)) {
            logd("updateLeafNode: success");
            if (sResetRadioPathSet.contains(uri)) {
                logd("updateLeafNode: radio reset required");
                SprintDMStateMachine.setRadioResetOnComplete(mContext, true, mSubId);
            }
            return setOperationResult(0);
        } else {
            loge("updateLeafNode: unknown failure");
            return setOperationResult(404);
        }
    }

    @Override
    public int exec(String uri, String newValue, String correlator) throws RemoteException {
        logd("exec: rootPath=" + this.mRootPath);
        logd("exec: path="+ uri);
        logd("exec: args=" + newValue);
        logd("exec: correlator=" + correlator);
        if (uri.equals("./RemoteCommands/Command")) {
            if (newValue.equals("##SCRTN#")) {
                final Intent intent = new Intent(mContext, SprintDMService.class);
                intent.setAction("com.android.omadm.service.RADIO_RESET_SCRTN");
                intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                mContext.startService(intent);
            } else if (newValue.equals("##RTN#")) {
                final Intent intent = new Intent(mContext, SprintDMService.class);
                intent.setAction("com.android.sprintdm.action.START_RTN_RESET");
                intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, mSubId);
                mContext.startService(intent);
            } else {
                logd("exec: not supported for path=" + uri);
                return setOperationResult(406);
            }
        }
        return setOperationResult(0);
    }

    @Override
    public Map getNodes(String uri) {
        logd("getNodes: rootPath=" + uri + " mRootPath=" + this.mRootPath);
        Map ret = new HashMap<String,DmtPluginNode>();
        int len = uri.length();
        for (Map.Entry<String, DmtData> entry : this.mNodeValues.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(uri) &&
                    (key.equals(uri) || "/".equals(key.substring(len, len+1)))) {
                    logd("getNodes: adding " + key);
                    DmtPluginNode node = new DmtPluginNode(key, entry.getValue());
                    ret.put(key, node);
            }
        }
        logd("returning from getNodes");
        return ret;
    }

    @Override
    public boolean release() {
        return true;
    }

    @Override
    public String getServerPW(String uri) {
        // The server password hashes the device id between two fixed strings, and the client
        // password appends a different fixed string; a null device id is concatenated as the text
        // "null", so both still produce a hash.
        String serverPwd = sprintHashGenerator("<SERVER_PW_PREFIX>" + this.getDeviceId() + "<SERVER_PW_SECRET>");
        if (VDBG) logd("sprintHashGenerator generated server PW");
        return serverPwd;
    }

    @Override
    public String getClientPW(String uri) {
        String clientPwd = sprintHashGenerator(this.getDeviceId() + "<CLIENT_PW_SECRET>");
        if (VDBG) logd("sprintHashGenerator generated client PW");
        return clientPwd;
    }

    @Override
    public String getUsername(String uri) {
        return this.getDeviceId();
    }

    @Override
    public void resetRadioIfNeeded() {
        boolean radioResetNeeded;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean isIdle = telephonyManager.createForSubscriptionId(mSubId).getCallState()
                == TelephonyManager.CALL_STATE_IDLE;

        radioResetNeeded = SprintDMStateMachine.isRadioResetOnCompleteNeeded(mContext, mSubId);

        if (radioResetNeeded && isIdle) {
            logd("resetting radio");
            if (getRadioConfig() != null) {
                getRadioConfig().radioConfigReset(1, mSubId);
                SprintDMStateMachine.setRadioResetOnComplete(mContext, false, mSubId);
            }
        }
    }

    //==============================================================================
    // Private Methods
    //==============================================================================

    private static String sprintHashGenerator(String savedString) {
        // Hashes the string with MD5, Base64-encodes the 16-byte digest without padding or line
        // breaks into 22 characters, then replaces "+" with "m" and "/" with "f" so the result
        // contains only letters and digits; it returns null only if MD5 is unavailable.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The character count is used as the byte count, which matches the encoded length only
            // while every character encodes to a single byte.
            digest.update(savedString.getBytes(), 0, savedString.length());
            String hash = Base64.encodeToString(digest.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
            hash = hash.replaceAll("\\+", "m");
            hash = hash.replaceAll("\\/", "f");
            return hash;
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "can't find MD5 algorithm", e);
        }
        return null;
    }

    /**
     * When the helper selects IMEI, the IMEI is returned unchanged; otherwise an id of 14 or more
     * characters is cut to its first 14 and upper-cased, so "a000001234567890" becomes
     * "A0000012345678", while shorter or null ids pass through as they are.
     */
    private String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        telephonyManager = telephonyManager.createForSubscriptionId(mSubId);
        String deviceId = telephonyManager.getDeviceId();
        if (SprintDMHelper.useImei(mContext)) {
            deviceId = telephonyManager.getImei();
        } else if ((deviceId != null) && (deviceId.length() >= 14)) {
            deviceId = deviceId.substring(0, 14).toUpperCase(Locale.US);
        }
        return deviceId;
    }

    /**
     * Returns null instead of throwing when the subscription id is invalid, which is why every
     * caller checks for null.
     */
    private ImsMmTelManager getImsManager() {
        ImsMmTelManager imsMgr = null;
        try {
            imsMgr = ImsMmTelManager.createForSubscriptionId(mSubId);
        } catch (IllegalArgumentException e) {
            loge("getImsManager Invalid sub id");
        }
        return imsMgr;
    }

    /**
     * Returns -1 when the provisioning manager can't be created, and otherwise the stored integer
     * for itemType.
     */
    private int getProvisionValue(int itemType) {
        int result = -1;
        try {
            ProvisioningManager provMgr = ProvisioningManager.createForSubscriptionId(mSubId);
            result = provMgr.getProvisioningIntValue(itemType);
        } catch (IllegalArgumentException e) {
            logd("getProvisionValue Invalid sub id");
        }
        return result;
    }

    private int setProvisionValue(int itemType, int value) {
        // Starts at 1, so a subscription for which no manager can be created reads as failure;
        // callers treat only 0 as success.
        int result = 1;
        try {
            ProvisioningManager provMgr = ProvisioningManager.createForSubscriptionId(mSubId);
            result = provMgr.setProvisioningIntValue(itemType, value);
        } catch (IllegalArgumentException e) {
            logd("getProvisionValue Invalid sub id");
        }
        logd("set provision key = " + itemType + " ,value = " + value + " ,status =" + result);
        return result;
    }

    /**
     * An IllegalArgumentException from the IMS manager is logged as a warning and swallowed, so
     * callers' results never reflect whether this succeeded.
     */
    private void setVoWiFiSettings(boolean enable) {
        try {
            logd ("update VoWiFi Settings value = " + enable);
            mImsMmTelManager.setVoWiFiSettingEnabled(enable);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "fail to set VoWiFi=" + enable + ". subId=" + mSubId, e);
        }
    }

    /**
     * Every message is prefixed with the current subscription id, so logs from several plugin
     * instances can be told apart.
     */
    private void logd(String message) {
        Log.d(LOG_TAG, "[SUBID" + mSubId + "] " + message);
    }

    private void loge(String message) {
        Log.e(LOG_TAG, "[SUBID" + mSubId + "] " + message);
    }

    private void loge(String message, Throwable throwable) {
        Log.e(LOG_TAG, "[SUBID" + mSubId + "] " + message, throwable);
    }

    /**
     * Returns a text in string format for logging.
     *
     * It will be a hardcoded string if the build type is "user". Otherwise, it will return the
     * input string.
     */
    private static String logPII(String piiText) {
        // Build.TYPE equal to "user" returns a fixed mask, and any other build type returns the
        // text unchanged.
        return Build.TYPE.equals("user") ? "******" : piiText;
    }

}
