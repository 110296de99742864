/*
 * Drives the app's screens and dial codes on a simulated phone: the dial-code receivers and SIM
 * chooser, the update menu, radio info, MSL-protected RTN resets, the SCRTN reset, PRL and
 * device-config updates, and the HFA activation screen. Each test builds a new Phone, opens an
 * activity with an explicit intent for the subscription, and drives it with dialog clicks, DM
 * results, broadcasts and clock advances. Every step is followed by Phone.run, so the test then
 * reads the settled state: started activities and services, sent broadcasts, the latest dialog,
 * the modem call log and the APDUs captured on the UICC.
 */
package com.android.sdm.plugins.sprintdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A new Phone per test resets the static singletons and counters that the screens share.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        // ENABLED is static, so configs enabled by one test would otherwise stay on for the next.
        ConfigResources.ENABLED.clear();
    }

    private static Intent forSub(Class<?> screen, int subId) {
        // Explicit intent naming the app's package and the screen class, with the subscription
        // index extra that the screens read.
        return new Intent().setClassName("com.android.sdm.plugins.sprintdm", screen.getName())
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup() takes the activity through create, start and resume so its dialogs are already
        // shown.
        return Robolectric.buildActivity(screen, forSub(screen, Phone.SUB)).setup().get();
    }

    private Intent nextActivity() {
        return shadowOf(phone.app).getNextStartedActivity();
    }

    private static String message(AlertDialog dialog) {
        // Returns the message of a dialog as plain text, so it can be compared with a string
        // resource.
        return shadowOf(dialog).getMessage().toString();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, which can come from a screen opened earlier in the same
        // test.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // The click may post work or start the service, so run() settles that before the next
        // assertion.
        phone.run();
    }

    @Test
    public void j6_dialCodes() {
        phone.insertSprintSim();
        // Each row pairs a dial code with the suffix of the activity class it must open for the
        // default subscription.
        String[][] codes = {{"786", "SprintUpdateMenuActivity"},
                {"66236", "SprintUpdateMenuActivity"}, {"72786", "SprintScrtnActivity"},
                {"775", "SprintUpdatePrlActivity"}};
        for (String[] code : codes) {
            phone.dial(code[0]);
            Intent opened = nextActivity();
            assertTrue(opened.getComponent().getClassName().endsWith(code[1]));
            assertEquals(Phone.SUB,
                    opened.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1));
        }
        // Calling the receiver directly with an unknown code opens no activity.
        new SprintDialCodeReceiver().onReceive(phone.app,
                new Intent("android.provider.Telephony.SECRET_CODE",
                        android.net.Uri.parse("android_secret_code://999")));
        assertNull(nextActivity());
    }

    @Test
    public void twoSlotsAskWhichSimFirst() {
        phone.insertSprintSim();
        phone.insertSim(2, 1, "312530");
        // With two active SIMs and a phone count of 2, the dial code shows a chooser instead of
        // opening a screen.
        shadowOf(phone.tm).setPhoneCount(2);
        phone.dial("786");
        assertNull(nextActivity());
        ShadowAlertDialog chooser = shadowOf(dialog());
        assertEquals(2, chooser.getItems().length);
        // The items follow the insertion order of the SIMs, so item 1 is subscription 2, the
        // second one inserted.
        chooser.clickOnItem(1);
        phone.run();
        assertEquals(2, nextActivity().getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1));
    }

    @Test
    public void j7_updateMenu() {
        phone.insertSprintSim();
        // recreate() rebuilds the activity, so the preference fragment is checked on the recreated
        // screen.
        Activity menu = Robolectric.buildActivity(SprintUpdateMenuActivity.class,
                forSub(SprintUpdateMenuActivity.class, Phone.SUB)).setup().recreate().get();
        PreferenceFragment fragment = (PreferenceFragment)
                menu.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.onPreferenceTreeClick(null, fragment.findPreference("sprint_view_detail"));
        assertEquals(SprintRadioInfoActivity.class.getName(),
                nextActivity().getComponent().getClassName());
        fragment.onPreferenceTreeClick(null, fragment.findPreference("sprint_reset_default"));
        Intent msl = nextActivity();
        assertEquals(SprintGetMslForResetActivity.class.getName(), msl.getComponent().getClassName());
        assertEquals(Phone.SUB, msl.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1));

        ListPreference server = (ListPreference) fragment.findPreference("sprint_oma_server");
        // Changing the server preference sends one explicit set_server_config broadcast.
        server.getOnPreferenceChangeListener().onPreferenceChange(server,
                "https://provisioning-lab.example/oma");
        Intent config = phone.broadcasts("com.android.omadm.service.set_server_config").get(0);
        assertEquals("https://provisioning-lab.example/oma", config.getStringExtra("ServerURL"));
        // The proxy address is the host part of the chosen URL, and the server ID is always
        // "sprint" for this choice.
        assertEquals("provisioning-lab.example", config.getStringExtra("ProxyAddress"));
        assertEquals("sprint", config.getStringExtra("ServerID"));
        assertEquals("com.android.omadm.service.DMIntentReceiver",
                config.getComponent().getClassName());
    }

    @Test
    public void j8_radioInfo() {
        TelephonyManager subTm = phone.insertSprintSim();
        Phone.uicc(subTm).setCdmaIdentity("9135551234", "9135551235", "nai", "61234");
        shadowOf(subTm).setMeid("A0000000000001");
        phone.modem().setRadioNode("Private/RTN/LifeCalls", "42", Phone.SUB);
        phone.modem().setRadioNode("Private/RTN/ActiveDate", "2026-01-02", Phone.SUB);
        phone.modem().setRadioNode("Private/HWVersion", "HW2", -1);
        SprintDMHelper.getSharedPreferences(phone.app, Phone.SUB).edit()
                .putBoolean("hfa_dc_complete", true).putString("run_reason", " UICC changed")
                .commit();
        Activity info = open(SprintRadioInfoActivity.class);
        // The fields are checked only after the clock has moved 500 ms and the loopers have run.
        phone.advance(Duration.ofMillis(500));
        // The decimal MEID is hex A0000000 as 2684354560 followed by hex 000001 as 00000001,
        // grouped by threes; omadm_state_fumo joins "false" with the stored run reason, which
        // begins with a space.
        String[][] expected = {{"9135551234", "mdn"}, {"9135551235", "min"},
                {"61234", "prl_version"}, {"42", "life_calls"}, {"2026-01-02", "activation_date"},
                {"HW2", "hw_version"}, {"A0000000000001", "meid_hex"},
                {"268 435 456 000 000 001", "meid_dec"}, {"true", "omadm_state_hfa"},
                {"false UICC changed", "omadm_state_fumo"}};
        for (String[] field : expected) {
            int id = info.getResources().getIdentifier(field[1], "id", info.getPackageName());
            // Resource ids are looked up by the name in each row, and that name is also the
            // assertion message.
            assertEquals(field[1], field[0], ((TextView) info.findViewById(id)).getText().toString());
        }
    }

    @Test
    public void j9_rtnResetBehindTheMsl() {
        TelephonyManager subTm = phone.insertSprintSim();
        // The MSL is set on the stub modem for the subscription; the code screen checks what the
        // user types against it.
        phone.modem().setRadioNode("Private/MSL", "123456", Phone.SUB);
        Activity codeScreen = open(GetServiceCodeScreen.class);
        // The code screen shows its entry field inside a dialog, so the field is found by
        // searching the dialog's view tree.
        EditText field = findEditText(dialog());
        field.setText("123456");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(codeScreen).getResultCode());
        // The code screen's result intent is handed below to the reset screen as the result of its
        // request.
        Intent code = shadowOf(codeScreen).getResultIntent();

        SprintGetMslForResetActivity reset = open(SprintGetMslForResetActivity.class);
        // The reset screen opens the code screen for a result, and receiveResult sends the earlier
        // result back to it.
        Intent asked = shadowOf(reset).getNextStartedActivityForResult().intent;
        assertEquals(GetServiceCodeScreen.class.getName(), asked.getComponent().getClassName());
        shadowOf(reset).receiveResult(asked, Activity.RESULT_OK, code);
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming the reset sends exactly one APDU, makes the reset modem call, and broadcasts
        // FACTORY_RESET to the "android" package.
        assertEquals(List.of("01B1000000"), Phone.uicc(subTm).apdus);
        assertTrue(phone.modem().calls.contains("radioConfigReset 3 1"));
        Intent factoryReset = phone.broadcasts("android.intent.action.FACTORY_RESET").get(0);
        assertEquals("android", factoryReset.getPackage());
    }

    @Test
    public void wrongMslOnceWarnsAndTwiceReboots() {
        phone.insertSprintSim();
        phone.modem().setRadioNode("Private/MSL", "123456", Phone.SUB);
        for (int attempt = 1; attempt <= 2; attempt++) {
            // The wrong-attempt counter is static, so it carries over from the first activity
            // instance to the second.
            SprintGetMslForResetActivity reset = open(SprintGetMslForResetActivity.class);
            Intent asked = shadowOf(reset).getNextStartedActivityForResult().intent;
            shadowOf(reset).receiveResult(asked, Activity.RESULT_OK,
                    new Intent().putExtra("msl", "000000"));
            // The first wrong code shows the warning text, and the second shows the text that
            // announces the reboot.
            assertEquals(phone.app.getString(attempt == 1 ? R.string.incorrect_msl_text
                    : R.string.incorrect_msl_text_reboot), message(dialog()));
        }
        shadowOf(phone.app).clearNextStartedActivities();
        // The reboot comes 3000 ms after the second wrong code: nothing starts at 2999 ms, and the
        // extra 1 ms starts it.
        phone.advance(Duration.ofMillis(2999));
        assertNull(nextActivity());
        phone.advance(Duration.ofMillis(1));
        assertEquals("android.intent.action.REBOOT", nextActivity().getAction());
        // The wrong-MSL path reboots without any factory reset.
        assertTrue(phone.broadcasts("android.intent.action.FACTORY_RESET").isEmpty());
    }

    @Test
    public void rtnResetFromTheDmServer() throws Exception {
        TelephonyManager subTm = phone.insertSprintSim();
        SprintDMPlugin plugin = new SprintDMPlugin(phone.app, phone.modem());
        plugin.init("./", null, Phone.SUB);
        // The RTN command from the server takes the same path as the screen: one APDU and one
        // factory-reset broadcast.
        assertEquals(0, plugin.exec("./RemoteCommands/Command", "##RTN#", null));
        phone.run();
        assertEquals(List.of("01B1000000"), Phone.uicc(subTm).apdus);
        assertEquals(1, phone.broadcasts("android.intent.action.FACTORY_RESET").size());
    }

    @Test
    public void j10_scrtnReset() throws Exception {
        TelephonyManager subTm = phone.insertSprintSim();
        phone.activated();
        open(SprintScrtnActivity.class);
        assertEquals(phone.app.getString(R.string.reset_device_text), message(dialog()));
        click(AlertDialog.BUTTON_POSITIVE);
        // The SCRTN reset clears the activation flag that activated() set, sends one APDU and
        // starts a reboot.
        assertFalse(SprintDMHelper.getSharedPreferences(phone.app, Phone.SUB)
                .getBoolean("hfa_dc_complete", true));
        assertEquals(List.of("01B1000000"), Phone.uicc(subTm).apdus);
        assertEquals(Intent.ACTION_REBOOT, nextActivity().getAction());

        SprintDMPlugin plugin = new SprintDMPlugin(phone.app, phone.modem());
        plugin.init("./", null, Phone.SUB);
        // The SCRTN command from the server also ends in a reboot.
        plugin.exec("./RemoteCommands/Command", "##SCRTN#", null);
        phone.run();
        assertEquals(Intent.ACTION_REBOOT, nextActivity().getAction());
    }

    @Test
    public void j11_userPrlUpdate() {
        phone.insertSprintSim();
        phone.activated();
        // activated() is needed for the update to start a session; without it the screen fails at
        // once, as invalidUiccFailsThePrlUpdateAtOnce shows.
        open(SprintUpdatePrlActivity.class);
        phone.run();
        Intent session = phone.broadcasts("com.android.omadm.service.client_initiated_fota").get(0);
        assertEquals("org.openmobilealliance.dm.coveragemap.userrequest",
                session.getStringArrayExtra("AlertStrArray")[0]);
        // A DM result of 0 for the session shows the PRL-updated message.
        phone.result(0);
        assertEquals(phone.app.getString(R.string.prl_updated_message), message(dialog()));

        open(SprintUpdatePrlActivity.class);
        phone.run();
        // The positive button of the progress dialog cancels the session and sends one
        // cancel_dm_session broadcast.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, phone.broadcasts("com.android.omadm.service.cancel_dm_session").size());
    }

    @Test
    public void invalidUiccFailsThePrlUpdateAtOnce() {
        phone.insertSprintSim();
        // With no activation data stored, the screen shows the no-update message and starts no
        // service.
        open(SprintUpdatePrlActivity.class);
        assertEquals(phone.app.getString(R.string.no_prl_update_message), message(dialog()));
        assertNull(shadowOf(phone.app).getNextStartedService());
    }

    @Test
    @Config(shadows = ConfigResources.class)
    public void simOtaPrlUpdatePollsUntilFinal() {
        // Turns on SIM OTA for this test, so the PRL update polls the UICC with APDUs and starts
        // no DM session.
        ConfigResources.ENABLED.add(R.bool.config_simota_activation_enabled);
        TelephonyManager subTm = phone.insertSprintSim();
        phone.activated();
        // The carrier-config-changed broadcast reaches the app while the SIM OTA config is on.
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        // Queued responses are returned in order to the next APDUs the app sends.
        Phone.uicc(subTm).queueApduResponse("9000");
        Phone.uicc(subTm).queueApduResponse("FF9000");
        Phone.uicc(subTm).queueApduResponse("019000");
        open(SprintUpdatePrlActivity.class);
        phone.run();
        // Opening the screen sends one APDU; each 2 s advance sends another, and the dialog turns
        // from the progress message to the updated message.
        assertEquals(1, Phone.uicc(subTm).apdus.size());
        phone.advance(Duration.ofSeconds(2));
        assertEquals(2, Phone.uicc(subTm).apdus.size());
        assertEquals(phone.app.getString(R.string.update_prl_message), message(dialog()));
        phone.advance(Duration.ofSeconds(2));
        assertEquals(phone.app.getString(R.string.prl_updated_message), message(dialog()));
        phone.advance(Duration.ofSeconds(10));
        // After ten more seconds only three APDUs have been sent in all, so polling stopped after
        // the updated message was shown.
        assertEquals(3, Phone.uicc(subTm).apdus.size());
        assertTrue(phone.broadcasts("com.android.omadm.service.client_initiated_fota").isEmpty());
    }

    @Test
    @Config(shadows = ConfigResources.class)
    public void cancellingSimOtaPrlUpdateStopsThePoll() {
        ConfigResources.ENABLED.add(R.bool.config_simota_activation_enabled);
        TelephonyManager subTm = phone.insertSprintSim();
        phone.activated();
        open(SprintUpdatePrlActivity.class);
        phone.run();
        // Cancelling right after the first APDU means no further APDU is sent, even after ten
        // seconds.
        click(AlertDialog.BUTTON_POSITIVE);
        phone.advance(Duration.ofSeconds(10));
        assertEquals(1, Phone.uicc(subTm).apdus.size());
    }

    @Test
    public void j12_userDeviceConfig() {
        phone.insertSprintSim();
        phone.activated();
        open(SprintUpdateDeviceConfigActivity.class);
        phone.run();
        Intent session = phone.broadcasts("com.android.omadm.service.client_initiated_fota").get(0);
        assertEquals("org.openmobilealliance.dm.csimconfiguration.userrequest",
                session.getStringArrayExtra("AlertStrArray")[0]);
        phone.result(0);
        assertEquals(phone.app.getString(R.string.device_activated), message(dialog()));

        // With the stored UICCID removed, the same successful result shows the
        // missing-provisioning message.
        SprintDMHelper.getSharedPreferences(phone.app, Phone.SUB).edit().remove("uiccid").commit();
        open(SprintUpdateDeviceConfigActivity.class);
        phone.run();
        phone.result(0);
        assertEquals(phone.app.getString(R.string.missing_provisioning_info), message(dialog()));
    }

    @Test
    public void j13_hfaScreen() {
        phone.insertSprintSim();
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(phone.app, Phone.SUB);
        // With alternate_ui false, the carrier-config broadcast starts SprintHFAUIActivity.
        prefs.edit().putBoolean("alternate_ui", false).commit();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        Intent started = nextActivity();
        assertEquals(SprintHFAUIActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SprintHFAUIActivity.class, started).setup().get();
        // Two successful results are needed before the screen shows the activated message.
        phone.result(0);
        phone.result(0);
        assertEquals(phone.app.getString(R.string.device_activated), message(dialog()));

        // The emergency button opens the emergency dialer, starts a CANCEL_HFA service intent and
        // finishes the screen.
        screen.findViewById(R.id.emergency_button).performClick();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", nextActivity().getAction());
        assertEquals("com.android.sprintdm.action.CANCEL_HFA",
                shadowOf(phone.app).getNextStartedService().getAction());
        assertTrue(screen.isFinishing());
    }

    private static EditText findEditText(AlertDialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
