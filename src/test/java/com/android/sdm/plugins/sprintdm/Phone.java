/*
 * Builds the simulated device that every test starts from, then drives it. The constructor resets
 * static state and installs the APN provider, and insertSim adds SIMs one at a time into a shared
 * subscription list. The event methods (dial, broadcast, result, advance) send their input and
 * then call run. run keeps idling loopers and delivering started SprintDMService intents to one
 * lazily built service until nothing is left, so assertions see the settled outcome.
 */
package com.android.sdm.plugins.sprintdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.omadm.radioconfig.RadioConfigCommands;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ApnProvider;
import stubs.PhoneTelephonyManager;

/**
 * Does the phone's part for the tests: Sprint SIMs in slots, a provisioned device, the APN
 * table, and the hand-over of each intent the app starts for SprintDMService to the service.
 */
class Phone {
    /**
     * Subscription id of the default SIM; insertSprintSim puts it in slot 0, and tests pass it to
     * the plugin and preferences.
     */
    static final int SUB = 1;
    /**
     * The subscription id is appended to form each SIM's serial; for example, sub 1 gives this
     * value followed by "1".
     */
    static final String ICCID = "89011200000000000011";

    final Application app = RuntimeEnvironment.getApplication();
    final TelephonyManager tm = app.getSystemService(TelephonyManager.class);
    final SubscriptionManager sm = app.getSystemService(SubscriptionManager.class);
    final List<SubscriptionInfo> infos = new ArrayList<>();
    /**
     * Created on the first SprintDMService intent that run delivers, and reused after that, so the
     * service gets onCreate only once per Phone.
     */
    ServiceController<SprintDMService> service;
    /**
     * Start ids handed to onStartCommand count up from 1 across every run call.
     */
    private int mStartId;

    Phone() {
        // Static fields survive from one Robolectric test to the next, so the controller
        // singleton, the started flags (replaced by a fresh two-entry array) and the wrong-MSL
        // counter are reset here to keep tests from affecting one another.
        ReflectionHelpers.setStaticField(SprintDMStateMachineController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SprintDMService.class, "sStarted", new boolean[2]);
        ReflectionHelpers.setStaticField(SprintGetMslForResetActivity.class,
                "sNumIncorrectAttempts", 0);
        // Marks setup as finished so the app treats the device as provisioned.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // Registers the stub APN table under the "telephony" authority so the app's APN queries
        // reach it.
        Robolectric.setupContentProvider(ApnProvider.class, "telephony");
    }

    /** Puts a loaded Sprint SIM with data on LTE in the slot; returns its telephony manager. */
    TelephonyManager insertSim(int subId, int slot, String operator) {
        // Builds a TelephonyManager bound to subId through its hidden constructor; registering it
        // on the default manager's shadow makes createForSubscriptionId(subId) return this
        // instance.
        TelephonyManager subTm = ReflectionHelpers.callConstructor(TelephonyManager.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(int.class, subId));
        shadowOf(tm).setTelephonyManagerForSubscriptionId(subId, subTm);
        shadowOf(subTm).setSimOperator(operator);
        // Serial is ICCID plus the sub id, so sub 1 gets "890112000000000000111".
        shadowOf(subTm).setSimSerialNumber(ICCID + subId);
        // For sub 1 with operator "310120" this gives "310120" + "0000000" + "1" =
        // "31012000000001", the LTEIMSI that PluginTest expects.
        shadowOf(subTm).setSubscriberId(operator + "0000000" + subId);
        shadowOf(subTm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setSimState(slot, TelephonyManager.SIM_STATE_LOADED);
        infos.add(SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(slot)
                .setDisplayName("Sprint").buildSubscriptionInfo());
        // Passes a copy, so a later insert doesn't change a list handed out earlier; the copy
        // holds every SIM inserted so far.
        shadowOf(sm).setActiveSubscriptionInfoList(new ArrayList<>(infos));
        // The default subscription is always the first SIM inserted, not the newest.
        ShadowSubscriptionManager.setDefaultSubscriptionId(infos.get(0).getSubscriptionId());
        return subTm;
    }

    TelephonyManager insertSprintSim() {
        return insertSim(SUB, 0, "310120");
    }

    /** Marks every activation step done for the SIM, as after an earlier activation. */
    void activated() {
        SprintDMHelper.getSharedPreferences(app, SUB).edit().putString("uiccid", ICCID + SUB)
                .putBoolean("hfa_dc_complete", true).putBoolean("hfa_cm_complete", true)
                .putBoolean("hfa_fumo_complete", true).commit();
    }

    /** Sends the dial code to each receiver that the package manager finds, as the phone does. */
    void dial(String code) {
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
        // Each copy names one resolved receiver as its component, so every matching receiver gets
        // the code as an explicit broadcast.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName,
                    info.activityInfo.name));
        }
        // Lets whatever the receivers posted or started complete before the test checks for opened
        // screens.
        run();
    }

    /** Makes Wi-Fi the active network; returns it. */
    Network wifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Sets both the legacy NetworkInfo and, below, the capabilities of that same active
        // network, so both views report a connected Wi-Fi link.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        Network network = cm.getActiveNetwork();
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, nc);
        return network;
    }

    static PhoneTelephonyManager uicc(TelephonyManager subTm) {
        // Returns the shadow Robolectric keeps for subTm, cast to the stub type; tests use it to
        // read the APDUs sent and to queue responses to them.
        return Shadow.extract(subTm);
    }

    RadioConfigCommands modem() {
        return RadioConfigCommands.getInstance(app);
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action).putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SUB));
        run();
    }

    void result(int dmResult) {
        app.sendBroadcast(new Intent("com.android.omadm.service.Result")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SUB)
                .putExtra("DMResult", dmResult));
        run();
    }

    /** Runs the loopers and hands each started service intent to the service, until all rest. */
    void run() {
        // Runs at most 20 rounds; each round idles every looper and then drains the
        // started-service queue.
        for (int round = 0; round < 20; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only loopers whose threads are still alive are idled; the others are skipped.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Intent intent;
            // Started intents for other components are drained and dropped, but they still mark
            // the round as busy.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (SprintDMService.class.getName().equals(intent.getComponent().getClassName())) {
                    // The first matching intent is the one used to build and create the service;
                    // later intents only reach onStartCommand.
                    if (service == null) {
                        service = Robolectric.buildService(SprintDMService.class, intent).create();
                    }
                    service.get().onStartCommand(intent, 0, ++mStartId);
                }
            }
            // Returns only after round 2 at the earliest; for example, work that starts a service
            // in round 0 is delivered there, and if rounds 1 and 2 start nothing the loop returns
            // at round 2.
            if (!busy && round > 1) {
                return;
            }
        }
    }

    void advance(Duration duration) {
        // Moving the clock makes delayed messages due, and run then processes them along with any
        // services they start.
        ShadowSystemClock.advanceBy(duration);
        run();
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Scans every broadcast the app has sent so far, in send order, so a test sees broadcasts
        // from its earlier steps too.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    SprintDMStateMachine machine() {
        // Because the constructor clears the controller singleton, this gets the machine for SUB
        // created during this test.
        return SprintDMStateMachineController.getInstance().getSprintDMStateMachine(app, SUB);
    }
}
