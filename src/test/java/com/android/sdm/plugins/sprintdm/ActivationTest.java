/*
 * Robolectric tests that drive the activation flow end to end through the Phone helper. They
 * broadcast the intents the system would send, report session result codes with result(), advance
 * the clock, and then check broadcasts, notifications, preferences, APN rows, modem calls and the
 * machine's state. JUnit creates a new instance for every test method, so each test gets a new
 * Phone and nothing carries over between tests.
 */
package com.android.sdm.plugins.sprintdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BugreportManager;
import android.provider.Telephony.Carriers;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.data.ApnSetting;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.omadm.plugin.DmtData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBugreportManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * The session-start action; broadcasts(FOTA) counts the DM sessions the app has asked for.
     */
    private static final String FOTA = "com.android.omadm.service.client_initiated_fota";
    private final Phone phone = new Phone();

    /**
     * Main path: loading the SIM starts activation, the server's values are applied through the
     * plugin, and two results of 0 end with an activated SIM, a radio reset and one APN row.
     */
    @Test
    public void j1_activationOnSimLoad() throws Exception {
        TelephonyManager subTm = phone.insertSprintSim();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");

        // Exactly one session at first, sent to DMIntentReceiver with two alerts: device
        // configuration and coverage map.
        List<Intent> sessions = phone.broadcasts("com.android.omadm.service.client_initiated_fota");
        assertEquals(1, sessions.size());
        Intent session = sessions.get(0);
        assertEquals("com.android.omadm.service.DMIntentReceiver",
                session.getComponent().getClassName());
        assertEquals("sprint", session.getStringExtra("ServerID"));
        assertArrayEquals(new String[] {"org.openmobilealliance.dm.csimconfiguration.hfa",
                "org.openmobilealliance.dm.coveragemap.hfa"},
                session.getStringArrayExtra("AlertStrArray"));
        // The first status broadcast carries 0; the last one, checked below, carries 2.
        assertEquals(0, phone.broadcasts("com.android.sprintdm.status").get(0)
                .getIntExtra("status", -1));
        // The notification is looked up by tag "1" and id 0; its first action cancels, as the
        // two-SIM test shows.
        Notification n = shadowOf(phone.app.getSystemService(NotificationManager.class))
                .getNotification("1", 0);
        assertEquals("mobileServiceUpdate", n.getChannelId());
        assertEquals(2, n.actions.length);
        assertTrue(phone.machine().getCurrentState()
                instanceof SprintDMStateMachine.PerformDeviceConfigState);

        SprintDMPlugin plugin = new SprintDMPlugin(phone.app, phone.modem());
        plugin.init("./", null, Phone.SUB);
        // The third comma field becomes the APN name, and CHAP becomes AUTH_TYPE_CHAP in the row
        // checked at the end.
        plugin.updateLeafNode("./LTE/APN/1",
                new DmtData("2,internet,n.ispsn,IPv4,15,LTE|EHRPD,CHAP,user,null"));
        plugin.updateLeafNode("./CDMA/SO68", new DmtData("1"));
        // The first result of 0 ends the first session: the modem is told, both completion flags
        // are stored, and a firmware-update session follows as the second broadcast.
        phone.result(0);
        assertEquals(List.of("notifyDMSessionCompleted 1"), phone.modem().calls);
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(phone.app, Phone.SUB);
        assertTrue(prefs.getBoolean("hfa_dc_complete", false));
        assertTrue(prefs.getBoolean("hfa_cm_complete", false));
        sessions = phone.broadcasts("com.android.omadm.service.client_initiated_fota");
        assertArrayEquals(new String[] {"org.openmobilealliance.dm.firmwareupdate.devicerequest"},
                sessions.get(1).getStringArrayExtra("AlertStrArray"));

        // The second result of 0 completes activation: voice and data become ACTIVATED, the radio
        // is reset and the pending-reset flag is cleared.
        phone.result(0);
        assertEquals(TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED,
                subTm.getVoiceActivationState());
        assertEquals(TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED,
                subTm.getDataActivationState());
        List<Intent> status = phone.broadcasts("com.android.sprintdm.status");
        assertEquals(2, status.get(status.size() - 1).getIntExtra("status", -1));
        assertTrue(phone.modem().calls.contains("radioConfigReset 1 1"));
        assertFalse(SprintDMStateMachine.isRadioResetOnCompleteNeeded(phone.app, Phone.SUB));
        try (Cursor apn = phone.app.getContentResolver().query(Carriers.CONTENT_URI,
                new String[] {Carriers.APN, Carriers.TYPE, Carriers.AUTH_TYPE}, null, null,
                Carriers.APN)) {
            assertEquals(1, apn.getCount());
            apn.moveToFirst();
            assertEquals("n.ispsn", apn.getString(0));
            // This type list does not appear in the leaf value above, so it is filled in by the
            // app.
            assertEquals("default,supl,mms,cbs,ia", apn.getString(1));
            assertEquals(ApnSetting.AUTH_TYPE_CHAP, apn.getInt(2));
        }
        assertTrue(phone.machine().getCurrentState() instanceof SprintDMStateMachine.IdleState);
    }

    /**
     * Each of five failures is retried exactly 60 seconds later: at 59 seconds there is no new
     * session, at 60 there is one more, and the notification text ends with "Retry n of 5.".
     */
    @Test
    public void j2_activationRetryAndFailure() {
        phone.insertSprintSim();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        for (int failure = 1; failure <= 5; failure++) {
            phone.result(1);
            phone.advance(Duration.ofSeconds(59));
            assertEquals(failure, phone.broadcasts(FOTA).size());
            phone.advance(Duration.ofSeconds(1));
            assertEquals(failure + 1, phone.broadcasts(FOTA).size());
            String text = shadowOf(nm).getNotification("1", 0).extras
                    .getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
            assertTrue(text, text.endsWith("Retry " + failure + " of 5."));
        }
        // Registered only now, so it captures just what the sixth failure reports.
        List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.android.sdm.plugins.sprintdm.refresh_hfa_activity"));
        // The sixth failure starts no further session: the count stays at 6, data activation
        // becomes DEACTIVATED, the failure message is broadcast once and the notification is
        // removed.
        phone.result(1);
        phone.advance(Duration.ofSeconds(60));
        assertEquals(6, phone.broadcasts(FOTA).size());
        assertEquals(TelephonyManager.SIM_ACTIVATION_STATE_DEACTIVATED,
                phone.tm.createForSubscriptionId(Phone.SUB).getDataActivationState());
        assertEquals(List.of(phone.app.getString(R.string.hfa_failure_message)), messages);
        assertNull(shadowOf(nm).getNotification("1", 0));
    }

    /**
     * Cancelling after a failure sends cancel_dm_session to DMIntentReceiver, clears the
     * notification, returns to IdleState and drops the pending retry, so 61 seconds later there is
     * still only one session.
     */
    @Test
    public void j3_cancelActivation() {
        phone.insertSprintSim();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        phone.result(1);
        phone.broadcast("com.android.sprintdm.action.CANCEL_HFA");
        Intent cancel = phone.broadcasts("com.android.omadm.service.cancel_dm_session").get(0);
        assertEquals("com.android.omadm.service.DMIntentReceiver",
                cancel.getComponent().getClassName());
        assertNull(shadowOf(phone.app.getSystemService(NotificationManager.class))
                .getNotification("1", 0));
        assertTrue(phone.machine().getCurrentState() instanceof SprintDMStateMachine.IdleState);
        phone.advance(Duration.ofSeconds(61));
        assertEquals(1, phone.broadcasts(FOTA).size());

        // A new config change starts activation again, and com.android.action.CANCEL_HFA cancels
        // it just as the earlier action name did.
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        assertEquals(2, phone.broadcasts(FOTA).size());
        phone.broadcast("com.android.action.CANCEL_HFA");
        assertEquals(2, phone.broadcasts("com.android.omadm.service.cancel_dm_session").size());
    }

    /**
     * With two SIMs, each gets its own notification tagged by its subscription number. The first
     * action of notification "1" cancels only that subscription's session and removes only its
     * notification.
     */
    @Test
    public void j3_cancelFromFirstOfTwoSimNotifications() throws Exception {
        phone.insertSprintSim();
        phone.insertSim(2, 1, "310120");
        shadowOf(phone.tm).setPhoneCount(2);
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        // Sent by hand to put subscription index 2 in the extra, which the one-argument broadcast
        // calls do not carry.
        phone.app.sendBroadcast(new Intent("android.telephony.action.CARRIER_CONFIG_CHANGED")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 2));
        phone.run();
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        shadowOf(nm).getNotification("1", 0).actions[0].actionIntent.send();
        phone.run();
        List<Intent> cancels = phone.broadcasts("com.android.omadm.service.cancel_dm_session");
        assertEquals(1, cancels.size());
        assertEquals(Phone.SUB,
                cancels.get(0).getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1));
        assertNull(shadowOf(nm).getNotification("1", 0));
        assertNotNull(shadowOf(nm).getNotification("2", 0));
    }

    /**
     * An emergency-call request during activation opens the emergency dialer, cancels the running
     * session and returns the machine to IdleState.
     */
    @Test
    public void j4_emergencyCallDuringActivation() {
        phone.insertSprintSim();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        phone.broadcast("com.android.sprintdm.action.EMERGENCY_CALL");
        assertEquals("com.android.phone.EmergencyDialer.DIAL",
                shadowOf(phone.app).getNextStartedActivity().getAction());
        assertEquals(1, phone.broadcasts("com.android.omadm.service.cancel_dm_session").size());
        assertTrue(phone.machine().getCurrentState() instanceof SprintDMStateMachine.IdleState);
    }

    /**
     * An already activated SIM starts no session on a config change. Dialing the code clears the
     * completion flags and starts the same two-alert session as a first activation.
     */
    @Test
    public void j5_fullActivationAgain() {
        phone.insertSprintSim();
        phone.activated();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        assertEquals(0, phone.broadcasts(FOTA).size());
        phone.dial("873283");
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(phone.app, Phone.SUB);
        // The default of true makes these asserts pass only when the flags are stored as false,
        // not merely absent.
        assertFalse(prefs.getBoolean("hfa_cm_complete", true));
        assertFalse(prefs.getBoolean("hfa_fumo_complete", true));
        assertArrayEquals(new String[] {"org.openmobilealliance.dm.csimconfiguration.hfa",
                "org.openmobilealliance.dm.coveragemap.hfa"},
                phone.broadcasts(FOTA).get(0).getStringArrayExtra("AlertStrArray"));
    }

    /**
     * While no data network is up, neither activation nor the START_CIDC request starts a session.
     * Once LTE is reported and message 7 is sent, the activation session goes out first and the
     * user-request session after it.
     */
    @Test
    public void deferredRequestWaitsForTheNextState() {
        TelephonyManager subTm = phone.insertSprintSim();
        shadowOf(subTm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        phone.broadcast("com.android.sprintdm.action.START_CIDC");
        assertTrue(phone.broadcasts(FOTA).isEmpty());
        shadowOf(subTm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.machine().sendMessage(7);
        phone.run();
        List<Intent> sessions = phone.broadcasts(FOTA);
        assertEquals(2, sessions.size());
        assertEquals("org.openmobilealliance.dm.csimconfiguration.hfa",
                sessions.get(0).getStringArrayExtra("AlertStrArray")[0]);
        assertEquals("org.openmobilealliance.dm.csimconfiguration.userrequest",
                sessions.get(1).getStringArrayExtra("AlertStrArray")[0]);
    }

    /**
     * A row is rewritten only when the stored APN differs from it. A renamed row survives a second
     * update with the same value, and changing protocol and auth replaces the row, bringing back
     * the name "ota".
     */
    @Test
    public void apnRowIsUpdatedOnlyWhenItDiffers() {
        phone.insertSprintSim();
        SharedPreferences prefs = SprintDMHelper.getSharedPreferences(phone.app, Phone.SUB);
        prefs.edit().putString("lte_apn_slot_0", "1,ota,otasn,IPv4v6,15,LTE,null,null,null")
                .commit();
        SprintDMHelper.updateApnIfChanged(phone.app, Phone.SUB);
        ContentValues renamed = new ContentValues();
        renamed.put(Carriers.NAME, "renamed");
        phone.app.getContentResolver().update(Carriers.CONTENT_URI, renamed, null, null);
        SprintDMHelper.updateApnIfChanged(phone.app, Phone.SUB);
        // IPv4v6 in the stored value is written as the protocol IPV4V6.
        assertEquals("renamed|IPV4V6", apnRows());

        prefs.edit().putString("lte_apn_slot_0", "1,ota,otasn,IPv4,15,LTE,PAP,null,null").commit();
        SprintDMHelper.updateApnIfChanged(phone.app, Phone.SUB);
        // IPv4 is written as the protocol IP.
        assertEquals("ota|IP", apnRows());
    }

    /**
     * Asserts that there is exactly one APN row and returns its name and protocol joined by a bar.
     */
    private String apnRows() {
        try (Cursor c = phone.app.getContentResolver().query(Carriers.CONTENT_URI,
                new String[] {Carriers.NAME, Carriers.PROTOCOL}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0) + "|" + c.getString(1);
        }
    }

    /**
     * A master-clear notification sends the APDU 01B1000000 only to the first SIM's card; the
     * other SIM's card receives nothing.
     */
    @Test
    public void j18_factoryResetOfUicc() {
        TelephonyManager subTm = phone.insertSprintSim();
        TelephonyManager other = phone.insertSim(2, 1, "310260");
        shadowOf(phone.tm).setPhoneCount(2);
        phone.broadcast(Intent.ACTION_MASTER_CLEAR_NOTIFICATION);
        assertEquals(List.of("01B1000000"), Phone.uicc(subTm).apdus);
        assertTrue(Phone.uicc(other).apdus.isEmpty());
    }

    /**
     * After a change to the es locale, the notification channel is renamed with the translated
     * string.
     */
    @Test
    public void j19_localeChange() {
        phone.insertSprintSim();
        RuntimeEnvironment.setQualifiers("es");
        phone.broadcast(Intent.ACTION_LOCALE_CHANGED);
        assertEquals("Actualización del servicio móvil", phone.app
                .getSystemService(NotificationManager.class)
                .getNotificationChannel("mobileServiceUpdate").getName());
    }

    /**
     * With no data network the machine waits in WaitForDataConnectionState with three network
     * callbacks registered; a cellular network becoming available starts the session.
     */
    @Test
    public void j20_connectivityAndCalls() {
        TelephonyManager subTm = phone.insertSprintSim();
        shadowOf(subTm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        assertTrue(phone.machine().getCurrentState()
                instanceof SprintDMStateMachine.WaitForDataConnectionState);
        ConnectivityManager cm = phone.app.getSystemService(ConnectivityManager.class);
        assertEquals(3, shadowOf(cm).getNetworkCallbacks().size());

        // Mobile data comes up: the waiting machine starts the session.
        shadowOf(subTm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        Network cellular = ShadowNetwork.newInstance(7);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cellular, nc);
        // Every registered callback gets onAvailable, so the result does not depend on which of
        // the three reacts.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cellular);
        }
        phone.run();
        assertEquals(1, phone.broadcasts(FOTA).size());

        // The SIM is no longer Sprint's: its machine is cancelled; without it, all is released.
        shadowOf(subTm).setSimOperator("310260");
        shadowOf(subTm).setSubscriberId("310260000000001");
        shadowOf(phone.sm).setActiveSubscriptionInfoList(phone.infos);
        phone.run();
        assertEquals(1, phone.broadcasts("com.android.omadm.service.cancel_dm_session").size());
        shadowOf(phone.sm).setActiveSubscriptionInfoList(null);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    /**
     * An active call holds back a pending radio reset: the machine sits in CallActiveState with no
     * modem calls until the call goes idle, then resets the radio once and returns to IdleState.
     */
    @Test
    public void j20_callHoldsRadioResetUntilIdle() {
        TelephonyManager subTm = phone.insertSprintSim();
        phone.activated();
        SprintDMStateMachine.setRadioResetOnComplete(phone.app, true, Phone.SUB);
        phone.wifi();
        shadowOf(subTm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        assertTrue(phone.machine().getCurrentState()
                instanceof SprintDMStateMachine.CallActiveState);
        assertTrue(phone.modem().calls.isEmpty());
        shadowOf(subTm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.run();
        assertEquals(List.of("radioConfigReset 1 1"), phone.modem().calls);
        assertTrue(phone.machine().getCurrentState() instanceof SprintDMStateMachine.IdleState);
    }

    /**
     * Destroying the service removes all notifications and network callbacks. A later subscription
     * change registers none, and a message sent to the old machine produces no cancel.
     */
    @Test
    public void j21_serviceStop() {
        phone.insertSprintSim();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        SprintDMStateMachine machine = phone.machine();
        ConnectivityManager cm = phone.app.getSystemService(ConnectivityManager.class);
        phone.service.destroy();
        phone.run();
        assertTrue(shadowOf(phone.app.getSystemService(NotificationManager.class))
                .getAllNotifications().isEmpty());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        shadowOf(phone.sm).setActiveSubscriptionInfoList(new ArrayList<>(phone.infos));
        phone.run();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        machine.sendMessage(25);
        phone.run();
        assertTrue(phone.broadcasts("com.android.omadm.service.cancel_dm_session").isEmpty());
    }

    /**
     * A retry after the SIM's operator and subscriber ID change to another network asks for a bug
     * report; the share title and description are the ones that reached BugreportManager.
     */
    @Test
    public void j22_bugReportForNonSprintSession() {
        TelephonyManager subTm = phone.insertSprintSim();
        phone.broadcast("android.telephony.action.CARRIER_CONFIG_CHANGED");
        phone.result(1);
        shadowOf(subTm).setSimOperator("310260");
        shadowOf(subTm).setSubscriberId("310260000000001");
        phone.advance(Duration.ofSeconds(60));
        ShadowBugreportManager bugreports =
                Shadow.extract(phone.app.getSystemService(BugreportManager.class));
        assertTrue(bugreports.wasBugreportRequested());
        assertEquals("OMA DM session failure detected", bugreports.getShareTitle());
        assertEquals("OMADM session started for non Sprint SIM card.",
                bugreports.getShareDescription());
    }
}
