/*
 * Keeps, for each active subscription, three network callbacks (cellular FOTA, cellular internet,
 * Wi-Fi internet) and one phone state listener, and rebuilds them whenever the subscription list
 * changes. Network events, phone events and intents sent to the service are turned into numbered
 * messages for a per-subscription state machine obtained from SprintDMStateMachineController.
 * Network callbacks do not message the state machine directly: they restart the service with
 * ACTION_CONNECTIVITY_CHANGED, so onStartCommand handles them on the same path as other intents. A
 * static per-slot started flag gates the work: until it is set, connectivity, DM result and HFA
 * cancel intents are dropped. onCreate registers for subscription changes, and onDestroy stops all
 * state machines and releases every callback and listener.
 */
package com.android.sdm.plugins.sprintdm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;
import android.telephony.CarrierConfigManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.omadm.radioconfig.RadioConfigCommands;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SprintDMService extends Service {

    /**
     * Per-slot started flags, indexed by the slot index that hasStarted and setStarted derive from
     * a subscription id. Being static, they outlive a service instance within the same process.
     * There are two entries, for slots 0 and 1.
     */
    private static boolean[] sStarted = {false, false};

    /**
     * Holds the startId of the latest intent that begins a flow (HFA, CIDC, CIPRL, resets, DM
     * result, carrier config with a loaded SIM). Cancel and connectivity intents leave it
     * unchanged.
     */
    private final AtomicInteger mLatestStartId = new AtomicInteger();

    /**
     * Keyed by subscription id, with one Listener per active subscription. An entry is removed
     * only after its listener has been stopped with LISTEN_NONE.
     */
    private HashMap<Integer, Listener> mListenerMap = new HashMap<Integer, Listener>();
    private SubscriptionsChangedListener mSubscriptionsListener =
            new SubscriptionsChangedListener();

    /**
     * Each map is keyed by subscription id and keeps the callback registered with
     * ConnectivityManager so that it can be unregistered later. The presence of a key is what
     * stops registerForNetworkCallback from registering a second callback for the same
     * subscription.
     */
    private HashMap<Integer, SubscriptionNetworkCallback> mFOTANetworkCallbackMap =
            new HashMap<Integer, SubscriptionNetworkCallback>();
    private HashMap<Integer, SubscriptionNetworkCallback> mInternetNetworkCallbackMap =
            new HashMap<Integer, SubscriptionNetworkCallback>();
    private HashMap<Integer, SubscriptionNetworkCallback> mWifiNetworkCallbackMap =
            new HashMap<Integer, SubscriptionNetworkCallback>();

    private SubscriptionManager mSubscriptionManager;
    private int mPhoneCount ;

    /**
     * Reconciles the callbacks and listeners with the current set of active subscriptions each
     * time that set changes.
     */
    private class SubscriptionsChangedListener
            extends SubscriptionManager.OnSubscriptionsChangedListener {
        @Override
        public void onSubscriptionsChanged() {
            Log.d(TAG, "onSubscriptionsChanged");

            List<SubscriptionInfo> availableSinfoList =
                    mSubscriptionManager.getActiveSubscriptionInfoList();

            // Stale entries are released before new ones are registered, so the map keys reflect
            // the current list when registration skips keys it already holds. A
            // non-empty-but-empty list also clears everything, because no entry matches; a null
            // list takes the explicit release-all path.
            if (availableSinfoList != null) {
                releaseUnavailableNetworkCallback(mFOTANetworkCallbackMap, availableSinfoList);
                releaseUnavailableNetworkCallback(mInternetNetworkCallbackMap, availableSinfoList);
                releaseUnavailableNetworkCallback(mWifiNetworkCallbackMap, availableSinfoList);
                registerForNetworkCallback(availableSinfoList);

                unregisterListeners(availableSinfoList);
                registerListeners(availableSinfoList);
            } else {
                releaseAllNetworkCallback();
                unregisterAllListeners();
            }
            // Remove the invalid state machines appropriately
            SprintDMStateMachineController.getInstance().
                clearInvalidStateMachine(getApplicationContext(), availableSinfoList);
        }
    }

    /**
     * Last call state reported for one SIM slot. mSimCardInfoMap keys it by slot index, not by
     * subscription id.
     */
    private class SimCardInfo {
        private  int mCallState;
        SimCardInfo(int callState){
            mCallState = callState;
        }
        public void updateCallState(int callState){
            mCallState = callState;
        }
        public int getCallState(){
            return mCallState;
        }
    }
    /**
     * Filled once in initOnce for slots 0 to mPhoneCount-1, each starting at CALL_STATE_IDLE, so
     * the in-call scan in Listener sees every slot even before that slot reports a call state.
     */
    private HashMap<Integer, SimCardInfo> mSimCardInfoMap = new HashMap<Integer, SimCardInfo>();

    /**
     * May return null; every caller checks for null before sending a message.
     */
    private SprintDMStateMachine getStateMachine(int subId) {
        return SprintDMStateMachineController.getInstance().getSprintDMStateMachine(this, subId);
    }

    private static final String TAG = "SprintDMService";

    /**
     * Read once, when the class loads; it controls whether pii prints incoming numbers or masks
     * them.
     */
    static final boolean VDBG = Log.isLoggable("OMADM", Log.VERBOSE);

    @Override
    public void onCreate() {
        super.onCreate();
        initOnce();
    }

    public SprintDMService() {
        logd("SprintDMService constructed [tid=" + Thread.currentThread().getId() + "]");
    }


    private ConnectivityManager mConnectivityManager;
    /**
     * The slot map and mConnectivityManager are set up before the subscription listener is added,
     * because that listener's callback reads both.
     */
    private void initOnce() {
        mPhoneCount = ((TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE)).getPhoneCount();
        for (int i = 0; i < mPhoneCount; i++) {
            mSimCardInfoMap.put(i, new SimCardInfo(TelephonyManager.CALL_STATE_IDLE));
        }
        mConnectivityManager =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        mSubscriptionManager = (SubscriptionManager) getSystemService(
                        Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // With no SubscriptionManager, no subscription change is ever delivered, so no network
        // callbacks or phone listeners are registered for the life of the service.
        if (mSubscriptionManager != null) {
            mSubscriptionManager.addOnSubscriptionsChangedListener(mSubscriptionsListener);
        } else {
          Log.e(TAG, "SubscriptionManager fails to init");
        }
    }

    /**
     * One class serves all three callback kinds, so the handler gets only the network and the
     * subId. onStartCommand later works out Wi-Fi or cellular from the network's capabilities.
     */
    private class SubscriptionNetworkCallback extends
        ConnectivityManager.NetworkCallback {
        private final int mSubId;

        SubscriptionNetworkCallback(int subId) {
            mSubId = subId;
        }

        @Override
        public void onAvailable(Network network) {
            Log.i(TAG, "Data network available " + network.toString()
                        + " for subId:" + mSubId);
            handleNetworkCallback(network, true, mSubId);
        }

        @Override
        public void onLost(Network network) {
            logd("Data network lost for subId:" + mSubId);
            handleNetworkCallback(network, false, mSubId);
        }
    }

    /**
     * Uses registerNetworkCallback, which only observes matching networks and does not ask for
     * them to be brought up. Subscriptions that already have a callback in a map are skipped for
     * that map.
     */
    private void registerForNetworkCallback(List<SubscriptionInfo> availableSinfoList) {
        for (SubscriptionInfo sinfo : availableSinfoList) {
            int subId = sinfo.getSubscriptionId();
            String subIdString = Integer.toString(subId);
            if (!mFOTANetworkCallbackMap.containsKey(subId)) {
                SubscriptionNetworkCallback callback = new SubscriptionNetworkCallback(subId);
                // The subscription id as a string is the network specifier, so each cellular
                // request matches only networks of that subscription.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_FOTA)
                        .setNetworkSpecifier(subIdString).build();
                mConnectivityManager.registerNetworkCallback(request, callback);
                mFOTANetworkCallbackMap.put(subId, callback);
            }

            if (!mInternetNetworkCallbackMap.containsKey(subId)) {
                SubscriptionNetworkCallback callback = new SubscriptionNetworkCallback(subId);
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(subIdString).build();
                mConnectivityManager.registerNetworkCallback(request, callback);
                mInternetNetworkCallbackMap.put(subId, callback);
            }

            if (!mWifiNetworkCallbackMap.containsKey(subId)) {
                SubscriptionNetworkCallback callback = new SubscriptionNetworkCallback(subId);
                // The Wi-Fi request has no specifier, so every subscription's Wi-Fi callback
                // matches the same network. With two active subscriptions, one Wi-Fi change
                // produces two handleNetworkCallback calls, one per subId.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                mConnectivityManager.registerNetworkCallback(request, callback);
                mWifiNetworkCallbackMap.put(subId, callback);
            }
        }
    }

    /**
     * For each key, this does a linear search through the active list and unregisters and drops
     * the callbacks whose subscription is gone. For example, keys {1,2} with active ids [2,3] drop
     * 1 and keep 2, and registerForNetworkCallback then adds 3.
     */
    private void releaseUnavailableNetworkCallback(
            HashMap<Integer, SubscriptionNetworkCallback> callbackMap,
            List<SubscriptionInfo> availableSinfoList) {
        Iterator<Map.Entry<Integer, SubscriptionNetworkCallback>> it =
                callbackMap.entrySet().iterator();
        while (it.hasNext()) {
            boolean match = false;
            Map.Entry<Integer, SubscriptionNetworkCallback> entry = it.next();
            int index = entry.getKey().intValue();
            for (SubscriptionInfo sinfo : availableSinfoList) {
                int subId = sinfo.getSubscriptionId();
                if (index == subId) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                Log.d(TAG, "unavailable NetworkCallback with subId " + index);
                mConnectivityManager.unregisterNetworkCallback(entry.getValue());
                // Removing through the iterator is what allows deletion while iterating the entry
                // set; calling callbackMap.remove here would make the next iteration throw
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * Unregisters and clears every entry of all three maps. After this, the next
     * registerForNetworkCallback registers fresh callbacks for every subscription.
     */
    private void releaseAllNetworkCallback() {
        Iterator<Map.Entry<Integer, SubscriptionNetworkCallback>> it =
                mFOTANetworkCallbackMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, SubscriptionNetworkCallback> entry = it.next();
            mConnectivityManager.unregisterNetworkCallback(entry.getValue());
            it.remove();
        }

        it = mInternetNetworkCallbackMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, SubscriptionNetworkCallback> entry = it.next();
            mConnectivityManager.unregisterNetworkCallback(entry.getValue());
            it.remove();
        }

        it = mWifiNetworkCallbackMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, SubscriptionNetworkCallback> entry = it.next();
            mConnectivityManager.unregisterNetworkCallback(entry.getValue());
            it.remove();
        }
    }

    /**
     * Filters a callback event (slot started, network present, valid slot, SIM loaded,
     * processReceivedAction true), then re-delivers it to this service as an intent.
     */
    private void handleNetworkCallback(Network network, boolean isAvailable, int subId) {

        logd("SprintDMService.handleNetworkCallback() called");

        if (!hasStarted(subId)) {
            return;
        }
        if (network != null) {
            int slotId = SubscriptionManager.getSlotIndex(subId);
            if(!SprintDMHelper.isValidSlotIndex(this, slotId)){
                logd("SprintDMService is invalid slotid: " + slotId +
                         " , don't do anything.");
                return;
            }

            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE))
                    .createForSubscriptionId(subId);

            SimCardInfo simCardInfo = mSimCardInfoMap.get(slotId);
            // The SIM check applies only to slots that initOnce gave a SimCardInfo, that is, slots
            // below the phone count.
            if ((simCardInfo != null) &&
                (telephonyManager.getSimApplicationState() !=
                  TelephonyManager.SIM_STATE_LOADED)) {
                logd("SprintDMService sim is not ready for slotid: " + slotId
                    + " , don't do anything.");
                return;
            }
            if (SprintDMHelper.processReceivedAction(this, subId)) {
                logd("processReceivedAction()");
                // Going through startService moves handling into onStartCommand, on the service's
                // main thread, with the network and its availability carried as extras.
                // onStartCommand checks hasStarted again.
                Intent intent = new Intent(this, SprintDMService.class);
                intent.setAction(ACTION_CONNECTIVITY_CHANGED);
                intent.putExtra("network", network);
                intent.putExtra("connectivity_state", isAvailable);
                intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
                startService(intent);
            }
        }
    }

    @Override
    public void onDestroy() {

        logd("SprintDMService.onDestroy() called. [tid=" + Thread.currentThread().getId() + "]");

        // State machines are stopped first. The subscription listener is then removed so that no
        // later subscription change re-registers callbacks after they are released below.
        SprintDMStateMachineController.getInstance().stopAllStateMachines();

        if (mSubscriptionManager != null) {
            mSubscriptionManager.removeOnSubscriptionsChangedListener(mSubscriptionsListener);
        }

        releaseAllNetworkCallback();

        unregisterAllListeners();

        super.onDestroy();

        logd("finished onDestroy()");
    }

    /**
     * Returns a binder only to a system-user process binding with an action equal to
     * SprintDMPlugin's fully qualified class name; every other bind gets null.
     */
    public IBinder onBind(Intent intent) {
        logd("Enter onBind.");
        if (!SprintDMHelper.isRunningAsSystemUser()) {
            logd("Not run from system user, don't do anything.");
            return null;
        }
        String action = intent.getAction();
        if (SprintDMPlugin.class.getName().equals(action)) {
            return new SprintDMPlugin(this,
                    RadioConfigCommands.getInstance(this) );
        } else {
            loge("Invalid action name \'" + action + "\', return null");
        }
        return null;
    }

    public boolean onUnbind(Intent intent) {
        logd("Enter onUnbind. [tid=" + Thread.currentThread().getId() + "]");
        // The default Service implementation returns false, so onRebind is not requested on a
        // later bind.
        return super.onUnbind(intent);
    }

    /**
     * Each listener is bound to a per-subscription TelephonyManager, so its service state and call
     * state callbacks concern that subscription only. Subscriptions already in mListenerMap are
     * skipped.
     */
    private void registerListeners(List<SubscriptionInfo> infoList) {

        logd("registering the phone state listeners");

        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        for (SubscriptionInfo sinfo : infoList) {
            int subId = sinfo.getSubscriptionId();
            TelephonyManager telephonyManagerForSubId =
                     telephonyManager.createForSubscriptionId(subId);

            if (!mListenerMap.containsKey(subId)) {
                Listener listener = new Listener(telephonyManagerForSubId, subId);
                // register for service state and call state changes
                telephonyManagerForSubId.listen(listener,
                        PhoneStateListener.LISTEN_SERVICE_STATE |
                        PhoneStateListener.LISTEN_CALL_STATE);
                mListenerMap.put(subId, listener);
            }
        }
    }

    /**
     * Mirrors releaseUnavailableNetworkCallback. A listener is stopped through the same
     * per-subscription TelephonyManager it was registered with, and it is then removed through the
     * iterator.
     */
    private void unregisterListeners(List<SubscriptionInfo> infoList) {
        Iterator<Map.Entry<Integer, Listener>> it = mListenerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Listener> entry = it.next();
            boolean match = false;
            int index = entry.getKey().intValue();
            for (SubscriptionInfo sinfo : infoList) {
                int subId = sinfo.getSubscriptionId();
                if (index == subId) {
                    match = true;
                    break;
                }
            }

            if (!match) {
                Listener l = entry.getValue();
                l.getTelephonyManager().listen(l, PhoneStateListener.LISTEN_NONE);
                it.remove();
            }
        }
    }

    /**
     * Stops and removes every listener, leaving mListenerMap empty for the next registerListeners.
     */
    private void unregisterAllListeners() {
        logd("unregistering the phone state listeners");
        Iterator<Map.Entry<Integer, Listener>> it = mListenerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Listener> entry = it.next();
            Listener l = entry.getValue();
            l.getTelephonyManager().listen(l, PhoneStateListener.LISTEN_NONE);
            it.remove();
        }
    }

    /**
     * Action of the intents that handleNetworkCallback sends back to this service.
     */
    public static final String ACTION_CONNECTIVITY_CHANGED =
            "com.android.sprintdm.action.CONNECTIVITY_CHANGED";

    private static final String ACTION_START_HFA =
            "com.android.sprintdm.action.START_HFA";

    private static final String ACTION_START_RTN_RESET =
            "com.android.sprintdm.action.START_RTN_RESET";

    private static final String ACTION_START_CIDC =
            "com.android.sprintdm.action.START_CIDC";

    private static final String ACTION_START_CIPRL =
            "com.android.sprintdm.action.START_CIPRL";

    /**
     * This action and ACTION_CANCEL_HFA below are handled identically in onStartCommand.
     */
    private static final String ACTION_CANCEL_HFA_CURRENT =
            "com.android.action.CANCEL_HFA";

    private static final String ACTION_CANCEL_HFA =
            "com.android.sprintdm.action.CANCEL_HFA";

    private static final String ACTION_CANCEL_SIM_OTA_PRL =
            "com.android.action.SIMOTA_PRL_CANCEL";

    private static final String ACTION_START_SCRTN =
            "com.android.omadm.service.RADIO_RESET_SCRTN";

    /**
     * Carries the DMResult int extra and the RequestID long extra read in onStartCommand.
     */
    private static final String DM_SERVICE_RESULT_INTENT =
            "com.android.omadm.service.Result";

    private static final String FIELD_DMRESULT = "DMResult";

    private static final String FIELD_REQUEST_ID = "RequestID";

    /**
     * Every path returns START_STICKY. After the system restarts the service, the intent may be
     * null, and that case is ignored.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SprintDMHelper.isRunningAsSystemUser()) {
            logd("Not run from system user, don't do anything.");
            return START_STICKY;
        }
        if (intent == null) {
            logd("onStartCommand() called with null intent; ignoring.");
            return START_STICKY;
        }
        logd("onStartCommand: intent=\"" + intent + "\" [tid=" + Thread.currentThread().getId()
                + "]");
        String action = intent.getAction();
        logd("onStartCommand: action=\"" + action + "\" flags=" + flags + " startId=" + startId);
        // If the intent has no subscription extra, it is treated as meant for the default
        // subscription.
        int subId = intent.getIntExtra(
                SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        SprintDMStateMachine sprintStateMachine  = getStateMachine(subId);
        if (sprintStateMachine == null) {
            logd("onStartCommand: no valid SprintStateMachine for subId: " + subId);
            return START_STICKY;
        }

        //  If the SprintDM service has not started for this sub id,
        //  ignore the actions below

        if (!hasStarted(subId) && ((DM_SERVICE_RESULT_INTENT.equals(action))
               || (ACTION_CANCEL_HFA.equals(action)) ||
               (ACTION_CANCEL_HFA_CURRENT.equals(action)) ||
               (ACTION_CONNECTIVITY_CHANGED.equals(action)))) {
            return START_STICKY;
        }

        // A carrier config change marks the slot started only when the SIM application is loaded.
        // Otherwise it returns without setting the flag, so the gated actions above stay ignored
        // for that slot.
        if (CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED.equals(action)) {
            TelephonyManager telephonyManager =
                   ((TelephonyManager) getSystemService(
                                   Context.TELEPHONY_SERVICE))
                                   .createForSubscriptionId(subId);
            if (telephonyManager.getSimApplicationState() ==
                           TelephonyManager.SIM_STATE_LOADED) {
                logd("Receive Carrier config change.");
                setStarted(true, subId);
                sprintStateMachine.sendMessage(27);
                mLatestStartId.set(startId);
            } else {
                logd("Ignore the Carrier config change. Sim state:" +
                    telephonyManager.getSimCardState());
            }
            return START_STICKY;
        }
        // Any action that passes the gate marks the slot started, including one that no branch
        // below matches.
        setStarted(true, subId);
        if (ACTION_CONNECTIVITY_CHANGED.equals(action)) {
            logd("got connectivity action");
            Network network = intent.getParcelableExtra("network");
            boolean connected = intent.getBooleanExtra("connectivity_state", false);
            // Wi-Fi is tested before cellular, so a network with both transports counts as Wi-Fi.
            // A null capabilities result sends nothing. Cellular up and down use messages 7 and 8,
            // the same numbers Listener.onServiceStateChanged sends.
            if (network != null && SprintDMHelper.isUICCSprint(this, subId)) {
                NetworkCapabilities netCap =
                        mConnectivityManager.getNetworkCapabilities(network);
                if (netCap != null && netCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (connected) {
                        logd("WiFi is connected");
                        sprintStateMachine.sendMessage(5);
                    } else {
                        logd("WiFi is disconnected");
                        sprintStateMachine.sendMessage(6);

                    }
                } else if (netCap != null && netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    if (connected) {
                        logd("mobile data is connected");
                        sprintStateMachine
                                .sendMessage(7);
                    } else {
                        logd("mobile data is disconnected");
                        sprintStateMachine
                                .sendMessage(8);
                    }
                }
            }
        } else if (ACTION_START_HFA.equals(action)) {
            logd("User is requesting HFA.");
            sprintStateMachine.sendMessage(23);
            mLatestStartId.set(startId);
        } else if (ACTION_CANCEL_HFA.equals(action) ||
                ACTION_CANCEL_HFA_CURRENT.equals(action)) {
            logd("User cancelled HFA.");
            sprintStateMachine.sendMessage(25);
        } else if (ACTION_CANCEL_SIM_OTA_PRL.equals(action)) {
            logd("User cancelled SIM OTA PRL.");
            sprintStateMachine.sendMessage(26);
        } else if (ACTION_START_CIDC.equals(action)) {
            logd("User is requesting CIDC.");
            sprintStateMachine.sendMessage(15);
            mLatestStartId.set(startId);
        } else if (ACTION_START_CIPRL.equals(action)) {
            logd("User is requesting CIPRL.");
            sprintStateMachine.sendMessage(16);
            mLatestStartId.set(startId);
        } else if (ACTION_START_RTN_RESET.equals(action)) {
            // The reset is not limited to subId: it messages every state machine and resets the
            // whole device.
            performRTNReset();
            mLatestStartId.set(startId);
        } else if (ACTION_START_SCRTN.equals(action)) {
            sprintStateMachine.sendMessage(22);
            mLatestStartId.set(startId);
        } else if (DM_SERVICE_RESULT_INTENT.equals(action)) {
            logd("DM_SERVICE_RESULT_INTENT received");
            // Missing extras default to -1. The long request id is cast to int for the message
            // argument, which keeps the low 32 bits, so 4294967297 arrives as 1.
            final int dmResult = intent.getIntExtra(FIELD_DMRESULT, -1);
            final long requestID = intent.getLongExtra(FIELD_REQUEST_ID, -1);
            logd("FIELD_DMRESULT = "+ dmResult + " FIELD_REQUEST_ID = "+requestID);
            // Notify Modem DM session completed
            notifyModemDMSessionCompleted(dmResult, subId);
            sprintStateMachine.sendMessage(19,
                dmResult, (int)requestID);
            mLatestStartId.set(startId);
        }
        // Returning START_STICKY tells the system to restart the service if it
        // is killed by the system
        return START_STICKY;
    }

    /**
     * Notifies the modem that the DM session has completed successfully.
     */
    private void notifyModemDMSessionCompleted(int result, int subId) {
        // Check if the DM session completed success
        if (result == 0)  {
            // Only a result of 0 notifies the modem, so the -1 default for a missing DMResult
            // never triggers it.
            RadioConfigCommands.getInstance(this).notifyDMSessionCompleted(subId);
        }
    }

    /**
     * The steps run in order: UICC reset, message 21 to every state machine, then a foreground
     * factory reset broadcast limited to the "android" package.
     */
    private void performRTNReset() {

        logd("sending reset command to UICC");
        SprintDMHelper.resetUicc(this);

        SprintDMStateMachineController.getInstance().
                    sendMessageToAllStateMachines(21);

        logd("performing factory data reset");
        Intent factoryReset = new Intent(Intent.ACTION_FACTORY_RESET);
        factoryReset.setPackage("android");
        factoryReset.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        factoryReset.putExtra(Intent.EXTRA_REASON, "SprintDM.RTN");
        sendBroadcast(factoryReset);
    }

    /**
     * Maps the subscription to its slot and reads that slot's flag. For example, a subscription in
     * slot 1 reads sStarted[1]. A subscription with no slot is logged and reported as not started.
     */
    protected static boolean hasStarted(int subId) {
        int slotId = SubscriptionManager.getSlotIndex(subId);
        if (slotId != SubscriptionManager.INVALID_SIM_SLOT_INDEX) {
            logd("[SubID" + subId +"] hasStarted: " + sStarted[slotId]);
            return sStarted[slotId];
        } else {
            loge("hasStarted: Invalid slot index");
        }
        return false;
    }
    /**
     * A subscription with no slot index stores nothing, so a subscription without a slot can never
     * be marked started.
     */
    protected static void setStarted(boolean state, int subId) {
        int slotId = SubscriptionManager.getSlotIndex(subId);
        if (slotId != SubscriptionManager.INVALID_SIM_SLOT_INDEX) {
            sStarted[slotId] = state;
        } else {
            loge("setStarted: Invalid slot index");
        }
    }

    /**
     * Per-subscription phone listener. Its events are not gated by the started flag.
     */
    private class Listener extends PhoneStateListener {
        private final TelephonyManager mTelephonyManager;
        private final int mSubId;

        Listener(TelephonyManager telephonyManager, int subId) {
            mTelephonyManager = telephonyManager;
            mSubId = subId;
        }

        public TelephonyManager getTelephonyManager() {
            return mTelephonyManager;
        }

        /**
         * In service on an acceptable data network type sends 7; any other state sends 8. These
         * match the cellular connect and disconnect messages in onStartCommand.
         */
        public void onServiceStateChanged(ServiceState state) {
            int event;
            if (state.getState() == ServiceState.STATE_IN_SERVICE
                && SprintDMStateMachine.isDataNetworkTypeAcceptable(mTelephonyManager)) {
                event = 7;
            } else {
                event = 8;
            }
            logd("Listener.onServiceStateChanged() sending event " + event);
            SprintDMStateMachine stateMachine = getStateMachine(mSubId);
            if (stateMachine != null) {
                stateMachine.sendMessage(event);
            }
        }

        /**
         * Records the call state for this subscription's slot, then scans every slot. The event
         * goes to all state machines, because a call on any slot counts as in call.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
            logd("Listener.onCallStateChanged state = " + state
                + ", number = " + pii(incomingNumber));
            int slotId = SubscriptionManager.getSlotIndex(mSubId);

            // An invalid slot index such as -1, or one beyond the phone count, is ignored and no
            // event is sent.
            if (slotId < 0 || slotId >= mPhoneCount) {
                return;
            }
            SimCardInfo simCardInfo = mSimCardInfoMap.get(slotId);
            if (simCardInfo != null) {
                simCardInfo.updateCallState(state);
            }
            // A call on any slot counts as in call
            boolean incall = false;
            // Example: slot 0 OFFHOOK and slot 1 reporting IDLE leaves the scan stopped at slot 0,
            // so 13 is sent. Only when both slots are idle is 14 sent.
            for (int i = 0; i < mPhoneCount; i ++) {
                simCardInfo = mSimCardInfoMap.get(i);
                incall = simCardInfo != null &&
                    simCardInfo.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                if (incall) {
                    logd("isIncall for slotid: " + i);
                    break;
                }
            }
            int event = incall ? 13 : 14;
            logd("Listener.onCallStateChanged() sending event " + event);
            SprintDMStateMachineController.getInstance()
                   .sendMessageToAllStateMachines(event);
        }
    }

    private static void logd(String s) {
        Log.d(TAG, s);
    }

    private static void loge(String s) {
        Log.e(TAG, s);
    }

    /**
     * Returns the text itself only when verbose OMADM logging is on; null becomes "null", and
     * anything else is masked as "***".
     */
    private static String pii(String msg) {
        return VDBG || msg == null ? String.valueOf(msg) : "***";
    }
}
