/*
 * Tests the DM tree of SprintDMPlugin: reads, writes and their return codes, the radio-reset flag,
 * CSIM object upload over APDUs, credentials and the reset after a session. Each test gets a new
 * Phone with the Sprint SIM inserted, a plugin built on that phone's modem, and the
 * per-subscription preferences the plugin writes. Results are checked in the Robolectric
 * telephony, IMS and carrier-config shadows, in the stub modem's node store and call log, and in
 * the APDUs captured by the UICC stub.
 */
package com.android.sdm.plugins.sprintdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.ImsMmTelManager;
import android.telephony.ims.ProvisioningManager;
import android.util.Base64;

import com.android.omadm.plugin.DmtData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Field initializers run in textual order, so Phone resets static state and the SIM is
     * inserted before the plugin is built.
     */
    private final Phone phone = new Phone();
    private final TelephonyManager subTm = phone.insertSprintSim();
    private final SprintDMPlugin plugin = new SprintDMPlugin(phone.app, phone.modem());
    private final SharedPreferences prefs =
            SprintDMHelper.getSharedPreferences(phone.app, Phone.SUB);

    {
        // The instance initializer runs after all the field initializers above, so init sees the
        // SIM and the preferences already in place.
        plugin.init("./", null, Phone.SUB);
    }

    @After
    public void tearDown() {
        // ENABLED is static, so entries one test adds would otherwise stay enabled for later
        // tests.
        ConfigResources.ENABLED.clear();
    }

    private String value(String path) {
        DmtData data = plugin.getNodeValue(path);
        // Returns null when the plugin has no node for the path, as the "./No/Such/Node" check
        // relies on.
        return data == null ? null : data.getString();
    }

    private int write(String path, String value) throws Exception {
        return plugin.updateLeafNode(path, new DmtData(value));
    }

    private static DmtData binary(byte[] bytes) {
        // Wraps the bytes as Base64 without line breaks, with DmtData type 4; the CSIM and PRL
        // writes are given values of this form.
        return new DmtData(Base64.encodeToString(bytes, Base64.NO_WRAP), 4);
    }

    @Test
    public void j14_dmTreeRead() {
        Map nodes = plugin.getNodes("./LTE/APN");
        // The APN node has nine children, and "./LTE/APN/7" is among them.
        assertEquals(9, nodes.size());
        assertTrue(nodes.containsKey("./LTE/APN/7"));
        assertEquals("Enabled|Forced", plugin.getNode("./CDMA/EHRPD").getValue().getString());
        assertEquals("1,ota,otasn,IPv4v6,15,LTE|EHRPD,null,null,null", value("./LTE/APN/0"));
        // Reading the APN nodes leaves a "lte_apn_slot_3" entry of "0" in the preferences.
        assertEquals("0", prefs.getString("lte_apn_slot_3", null));

        prefs.edit().putString("uiccid", Phone.ICCID + "1").commit();
        assertEquals(Phone.ICCID + "1", value("./SIM/UICCID"));
        // The VoLTE node reads back the value of provisioning int key 10.
        ProvisioningManager.createForSubscriptionId(Phone.SUB).setProvisioningIntValue(10, 1);
        assertEquals("1", value("./IMSCoreSvc/VoLTE/Enabled"));
        assertEquals("0", value("./IMSCoreSvc/SMSoIP/Enabled"));
        ImsMmTelManager ims = ImsMmTelManager.createForSubscriptionId(Phone.SUB);
        ims.setVoWiFiModeSetting(ImsMmTelManager.WIFI_MODE_WIFI_PREFERRED);
        ims.setVoWiFiRoamingModeSetting(ImsMmTelManager.WIFI_MODE_CELLULAR_PREFERRED);
        assertEquals("WIFI", value("./MobileNetworks/NetworkPreference/Home"));
        assertEquals("CELL", value("./MobileNetworks/NetworkPreference/Roaming"));

        PersistableBundle config = new PersistableBundle();
        config.putBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_AVAILABLE_BOOL, true);
        config.putBoolean(CarrierConfigManager.KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL, true);
        shadowOf(phone.app.getSystemService(CarrierConfigManager.class))
                .setConfigForSubId(Phone.SUB, config);
        // The VoLTE and Wi-Fi calling nodes are read with the carrier config above in place, so
        // they follow the user settings set here: advanced calling on gives "1" and Wi-Fi calling
        // off gives "0".
        ims.setAdvancedCallingSettingEnabled(true);
        ims.setVoWiFiSettingEnabled(false);
        assertEquals("1", value("./DevInfo/Ext/VoLTEEnabled"));
        assertEquals("0", value("./DevInfo/Ext/VoWifiEnabled"));

        String uicc = "./DevInfo/Ext/InsertedUICC";
        Map uiccNodes = plugin.getNodes(uicc);
        // The value of the interior node is its child names separated by "|", and each of them
        // must be a key in getNodes for that path.
        for (String child : plugin.getNode(uicc).getValue().getString().split("\\|")) {
            assertTrue(child, uiccNodes.containsKey(uicc + "/" + child));
        }
        shadowOf(subTm).setGroupIdLevel1("000001ab");
        // Only the first six characters of GID1 are reported, so "000001ab" reads as "000001".
        assertEquals("000001", value("./DevInfo/Ext/InsertedUICC/GID1"));
        assertEquals(Phone.ICCID + "1", value("./DevInfo/Ext/InsertedUICC/ICCID"));
        // LTEIMSI is the subscriber id that Phone.insertSim built for sub 1.
        assertEquals("31012000000001", value("./DevInfo/Ext/InsertedUICC/LTEIMSI"));

        phone.modem().setRadioNode("./LTE/QAM/Downlink", "256QAM_N", Phone.SUB);
        phone.modem().setRadioNode("./LTE/B41/enablement", "1", Phone.SUB);
        // The tree reports "256QAM_D" for a stored "256QAM_N", so this value is not read back as
        // stored.
        assertEquals("256QAM_D", value("./LTE/QAM/Downlink"));
        assertEquals("1", value("./LTE/B41/enablement"));
        subTm.setAllowedNetworkTypes(TelephonyManager.NETWORK_TYPE_BITMASK_NR);
        // An allowed-network bitmask of NR alone reads as "1".
        assertEquals("1", value("./5G/Enabled"));
        assertNull(value("./No/Such/Node"));
    }

    @Test
    public void j15_dmTreeWrite() throws Exception {
        assertEquals(0, write("./LTE/APN/2", "3,ims,ims,IPv6,15,LTE,null,null,null"));
        assertEquals("3,ims,ims,IPv6,15,LTE,null,null,null", prefs.getString("lte_apn_slot_2", ""));
        assertEquals(0, write("./SIM/UICCID", Phone.ICCID + "1"));
        assertEquals(Phone.ICCID + "1", prefs.getString("uiccid", ""));

        byte[] prl = {1, 2, 3, 4};
        assertEquals(0, plugin.updateLeafNode("./CDMA/PRL/PrefRoamList", binary(prl)));
        assertEquals(Base64.encodeToString(prl, Base64.NO_WRAP),
                phone.modem().getRadioNode("./CDMA/PRL/PrefRoamList", Phone.SUB));
        // A PRL write turns on the radio-reset-on-complete flag; it is cleared next so the band
        // writes below can be checked on their own.
        assertTrue(SprintDMStateMachine.isRadioResetOnCompleteNeeded(phone.app, Phone.SUB));
        SprintDMStateMachine.setRadioResetOnComplete(phone.app, false, Phone.SUB);
        assertEquals(0, write("./LTE/B25/enablement", "1"));
        assertEquals("1", phone.modem().getRadioNode("./LTE/B25/enablement", Phone.SUB));
        // A B25 enablement write leaves the flag off, while the carrier-aggregation write below
        // turns it back on.
        assertFalse(SprintDMStateMachine.isRadioResetOnCompleteNeeded(phone.app, Phone.SUB));
        assertEquals(0, write("./LTE/CA/Enablement", "1"));
        assertTrue(SprintDMStateMachine.isRadioResetOnCompleteNeeded(phone.app, Phone.SUB));

        assertEquals(0, write("./IMSCoreSvc/SMSoIP/Enabled", "1"));
        // The SMS-over-IP write sets provisioning key 14 to 1, and the VoLTE write below sets key
        // 10 to 0.
        assertEquals(1, ProvisioningManager.createForSubscriptionId(Phone.SUB)
                .getProvisioningIntValue(14));
        assertEquals(0, write("./IMSCoreSvc/VoLTE/Enabled", "0"));
        assertEquals(0, ProvisioningManager.createForSubscriptionId(Phone.SUB)
                .getProvisioningIntValue(10));
        ImsMmTelManager ims = ImsMmTelManager.createForSubscriptionId(Phone.SUB);
        assertEquals(0, write("./MobileNetworks/NetworkPreference/Roaming", "WIFI"));
        assertEquals(ImsMmTelManager.WIFI_MODE_WIFI_PREFERRED, ims.getVoWiFiRoamingModeSetting());
        // "BOTH" is refused with code 1, unlike the "WIFI" and "CELL" values this node accepts.
        assertEquals(1, write("./MobileNetworks/NetworkPreference/Home", "BOTH"));
        assertEquals(0, write("./5G/Enabled", "1"));
        assertEquals(TelephonyManager.NETWORK_TYPE_BITMASK_NR, subTm.getAllowedNetworkTypes());
        // Writing "0" clears the allowed-network bitmask to 0, not just the NR bit.
        assertEquals(0, write("./5G/Enabled", "0"));
        assertEquals(0, subTm.getAllowedNetworkTypes());
    }

    @Test
    public void wifiCallingOffKeepsTheUserSettingAndOnRestoresIt() throws Exception {
        ImsMmTelManager ims = ImsMmTelManager.createForSubscriptionId(Phone.SUB);
        ims.setVoWiFiSettingEnabled(true);
        // Turning the node off turns off the user's Wi-Fi calling setting and sets provisioning
        // key 28 to 0.
        assertEquals(0, write("./AppSupport/VoWIFI/Enabled", "0"));
        assertFalse(ims.isVoWiFiSettingEnabled());
        assertEquals(0, ProvisioningManager.createForSubscriptionId(Phone.SUB)
                .getProvisioningIntValue(28));
        // Turning it back on brings back the setting the user had before (true here), and no
        // "pref_vowifi_settings" entry is left afterwards.
        assertEquals(0, write("./AppSupport/VoWIFI/Enabled", "1"));
        assertTrue(ims.isVoWiFiSettingEnabled());
        assertEquals(-1, prefs.getInt("pref_vowifi_settings", -1));
    }

    @Test
    public void uiccidMismatchCancelsActivationAndRefusesLaterWrites() throws Exception {
        // A UICCID that differs from the SIM's ICCID is still accepted with 0, but it starts a
        // CANCEL_HFA service intent.
        assertEquals(0, write("./SIM/UICCID", "89000000000000000000"));
        Intent cancel = shadowOf(phone.app).getNextStartedService();
        assertEquals("com.android.action.CANCEL_HFA", cancel.getAction());
        // After the mismatch, other writes are refused with 500 until the matching UICCID is
        // written.
        assertEquals(500, write("./LTE/APN/1", "0"));
        assertEquals(0, write("./SIM/UICCID", Phone.ICCID + "1"));
        assertEquals(0, write("./LTE/APN/1", "0"));
    }

    @Test
    public void csimObjectGoesToTheUiccInBlocks() throws Exception {
        byte[] object = new byte[300];
        for (int i = 0; i < object.length; i++) {
            object[i] = (byte) i;
        }
        assertEquals(0, plugin.updateLeafNode("./CSIM/ProvObj", binary(object)));
        List<String> apdus = Phone.uicc(subTm).apdus;
        // 300 bytes are sent in two APDUs.
        assertEquals(2, apdus.size());
        StringBuilder sent = new StringBuilder();
        for (String apdu : apdus) {
            // Each APDU is hex text; the first ten characters are a header, and the rest of all
            // the APDUs joined must equal the object's full hex.
            sent.append(apdu.substring(10));
        }
        StringBuilder expected = new StringBuilder();
        for (byte b : object) {
            expected.append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), sent.toString());
        // The two header prefixes differ between the first and the last block.
        assertEquals("81E20000FF", apdus.get(0).substring(0, 10));
        assertEquals("81E280012D", apdus.get(1).substring(0, 10));
        assertTrue(SprintDMStateMachine.isRadioResetOnCompleteNeeded(phone.app, Phone.SUB));

        // The queued response is returned to the next APDU, and with it the coverage-object write
        // fails with 406.
        Phone.uicc(subTm).queueApduResponse("6A80");
        assertEquals(406, plugin.updateLeafNode("./CSIM/CoverageObj", binary(object)));
    }

    @Test
    public void emptyOrBadValuesAreRefused() throws Exception {
        // An empty payload and text that is not Base64 are both refused with 406.
        assertEquals(406, plugin.updateLeafNode("./CSIM/ProvObj", binary(new byte[0])));
        assertEquals(406, plugin.updateLeafNode("./CSIM/ProvObj", new DmtData("%%%", 4)));
        // APN index 8 and a non-numeric index are refused, as is an unknown remote command.
        assertEquals(406, write("./LTE/APN/8", "0"));
        assertEquals(406, write("./LTE/APN/x", "0"));
        assertEquals(406, plugin.exec("./RemoteCommands/Command", "##NONE#", null));
        // None of the refused writes sent anything to the UICC.
        assertTrue(Phone.uicc(subTm).apdus.isEmpty());
    }

    @Test
    public void j16_dmCredentials() {
        shadowOf(subTm).setDeviceId("a0000012345678ff");
        // The username is the device id upper-cased and cut to its first 14 characters.
        assertEquals("A0000012345678", plugin.getUsername("./"));
        String server = plugin.getServerPW("./");
        String client = plugin.getClientPW("./");
        // The server password is 22 characters with no "+" or "/", and it differs from the client
        // password.
        assertEquals(22, server.length());
        assertNotEquals(server, client);
        assertFalse(server.contains("+") || server.contains("/"));
    }

    @Test
    @Config(shadows = ConfigResources.class)
    public void deviceIdIsTheImeiWhenConfigured() {
        // With this config on, the IMEI is used as the username in place of the device id.
        ConfigResources.ENABLED.add(R.bool.config_use_imei_for_sprint);
        shadowOf(subTm).setDeviceId("a0000012345678ff");
        shadowOf(subTm).setImei("356938035643809");
        assertEquals("356938035643809", plugin.getUsername("./"));
    }

    @Test
    public void j17_radioResetAfterSession() {
        SprintDMStateMachine.setRadioResetOnComplete(phone.app, true, Phone.SUB);
        // While a call is off-hook, resetRadioIfNeeded makes no modem call.
        shadowOf(subTm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        plugin.resetRadioIfNeeded();
        assertTrue(phone.modem().calls.isEmpty());
        shadowOf(subTm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        plugin.resetRadioIfNeeded();
        // Once the phone is idle, one reset call is made and the flag is cleared, so a later call
        // would do nothing.
        assertEquals(List.of("radioConfigReset 1 1"), phone.modem().calls);
        assertFalse(SprintDMStateMachine.isRadioResetOnCompleteNeeded(phone.app, Phone.SUB));
    }
}
