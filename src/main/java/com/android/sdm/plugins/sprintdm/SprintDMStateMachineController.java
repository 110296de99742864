/*
 * Keeps one SprintDMStateMachine per SIM slot in a process-wide singleton and hands them out by
 * subscription id. getSprintDMStateMachine maps a subscription to its slot and then reuses,
 * replaces or creates that slot's machine. clearInvalidStateMachine walks the same map and sends
 * message 25 to machines whose slot no longer holds both an active subscription from the given
 * list and an active Sprint UICC. The broadcast helpers send a message to every stored machine,
 * and stopAllStateMachines also empties the map, so the next lookup builds fresh machines. The map
 * is shared by every caller of getInstance.
 */
package com.android.sdm.plugins.sprintdm;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sprint Device Management state machine controller, as the interface of Sprint Dm State Machine.
 */
public class SprintDMStateMachineController {
    /**
     * Created by getInstance on first use and then kept for the life of the process.
     */
    private static SprintDMStateMachineController sInstance;

    /** Maps slot index to the SprintDMStateMachine. */
    private HashMap<Integer, SprintDMStateMachine> mStateMachineMap;

    /**
     * Private, so instances come only through getInstance.
     */
    private SprintDMStateMachineController() {
        mStateMachineMap = new HashMap<>();
    }

    /**
     * Static method for get an instance of this singleton.
     */
    public static SprintDMStateMachineController getInstance() {
        if (sInstance == null) {
            sInstance = new SprintDMStateMachineController();
        }
        return sInstance;
    }

    /**
     * Stop all active StateMachine To Stop state.
     */
    public void stopAllStateMachines() {
        // Removing through the iterator rather than the map avoids a
        // ConcurrentModificationException during the walk, and once the loop ends the map is
        // empty.
        Iterator<Map.Entry<Integer, SprintDMStateMachine>> iterator =
                mStateMachineMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, SprintDMStateMachine> e = iterator.next();
            logd("Stop StateMachine.", e.getKey());
            // Each machine gets message 24 before its entry is dropped, so the controller no
            // longer refers to it afterwards.
            e.getValue().sendMessage(24);
            iterator.remove();
        }
    }

    /**
     * send message to active StateMachines.
     */
    public void sendMessageToAllStateMachines(int msg) {
        Iterator<Map.Entry<Integer, SprintDMStateMachine>> iterator =
                mStateMachineMap.entrySet().iterator();
        // Unlike stopAllStateMachines, entries stay in the map; an empty map sends nothing.
        while (iterator.hasNext()) {
            Map.Entry<Integer, SprintDMStateMachine> e = iterator.next();
            logd("Send message " + msg + " to StateMachine.", e.getKey());
            e.getValue().sendMessage(msg);
        }
    }

    /**
     * Based on the subId to get the corresponding SprintDMStateMachine.
     */
    protected SprintDMStateMachine getSprintDMStateMachine(Context context, int subId) {
        boolean needClean = false;
        // The map key is the slot, not the subscription, so subscriptions that resolve to the same
        // slot share one entry.
        int slotId = SubscriptionManager.getSlotIndex(subId);
        if (!SprintDMHelper.isValidSlotIndex(context, slotId)) {
            // A slot rejected by SprintDMHelper.isValidSlotIndex yields null and leaves the map
            // untouched, so callers must handle null.
            return null;
        }

        SprintDMStateMachine stateMachine = mStateMachineMap.get(slotId);
        if (stateMachine != null) {
            // A machine built for another subscription in the same slot is cleaned up and
            // replaced. If slot 0 holds a machine for subscription 3 and subscription 5 is asked
            // for, the old machine's cleanup runs and a new machine for 5 is stored under slot 0.
            if (stateMachine.getSubscriptionId() != subId) {
                stateMachine.cleanup();
                mStateMachineMap.remove(slotId);
                needClean = true;
            }
        }

        // needClean is required because stateMachine still points to the discarded machine after
        // the map entry is removed.
        if (stateMachine == null || needClean) {
            stateMachine = new SprintDMStateMachine(context,subId);
            mStateMachineMap.put(slotId, stateMachine);
        }
        return stateMachine;
    }

    protected void clearInvalidStateMachine(Context context,
                                                List<SubscriptionInfo> subInfoList) {
        Iterator<Map.Entry<Integer, SprintDMStateMachine>> iterator =
                mStateMachineMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, SprintDMStateMachine> e = iterator.next();
            int slotId = e.getKey();
            SprintDMStateMachine stateMachine = e.getValue();
            // Only slots already in the map are examined, and entries are never removed here.
            boolean hasSprintSIM = hasSprintSIM(context, slotId);
            boolean hasActiveSubid = checkSlotHasActiveSubId(slotId, subInfoList);
            Log.d("SprintDMStateMachineController", "hasActiveSubid: " + hasActiveSubid
                    + ",hasSprint: " + hasSprintSIM);
            // A slot passes only when it has an active subscription in the list and an active
            // Sprint UICC. Failing either check sends message 25, unless the machine already sits
            // in IdleState or NoSprintUiccState.
            if (!(hasActiveSubid && hasSprintSIM)) {
                if (stateMachine.getCurrentState() instanceof SprintDMStateMachine.IdleState
                            ||stateMachine.getCurrentState() instanceof SprintDMStateMachine.NoSprintUiccState){
                    // Already in Idle or NoSprintUicc state, no need to send the message
                }else{
                    Log.d("SprintDMStateMachineController",
                            "Transfer StateMachine to idle state. slotid = " + slotId);
                    stateMachine.sendMessage(25);
                }
            }
        }
    }

    private boolean checkSlotHasActiveSubId(int slot, List<SubscriptionInfo> subInfoList) {
        // A null list counts as no active subscription, so every stored slot fails the check in
        // clearInvalidStateMachine.
        if (subInfoList == null) {
            return false;
        }
        return subInfoList.stream().anyMatch(
                        subinfo -> (SubscriptionManager.getSlotIndex(subinfo.getSubscriptionId()) == slot));
    }

    /**
     * Checks every subscription id the system reports for the slot, skipping inactive ones, and
     * returns true at the first one SprintDMHelper recognises as a Sprint UICC. No ids, or only
     * inactive ones, give false.
     */
    private boolean hasSprintSIM(Context context,int slotId){
        boolean hasSprintSim = false;
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        int[] actSubIds = sm.getSubscriptionIds(slotId);
        if (actSubIds != null && actSubIds.length >= 1) {
            for (int i = 0; i < actSubIds.length; i++) {
                /* Skip inactive subscriptions */
                if (!sm.isActiveSubscriptionId(actSubIds[i])) {
                    continue;
                }
                if (SprintDMHelper.isUICCSprint(context, actSubIds[i])) {
                    hasSprintSim = true;
                    break;
                }
            }
        }
        return hasSprintSim;
    }

    /**
     * Puts the given id in brackets before the message under a fixed log tag.
     */
    private static void logd(String str, int subId) {
        Log.d("SprintDMStateMachineController",
                "[SUBID" + subId + "] " + str);
    }
}
