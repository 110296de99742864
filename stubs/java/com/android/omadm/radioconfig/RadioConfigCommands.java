/*
 * Stand-in for the modem's radio config (com.android.omadm.radioconfig), a device part that no
 * registry serves. It keeps the nodes it is given per subscription and answers from them, and
 * records the resets and session notices it is sent in calls, where a run reads them. The MSL
 * is the node Private/MSL of a subscription; the hardware version is the device's node
 * Private/HWVersion, kept under no subscription (-1).
 */
package com.android.omadm.radioconfig;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadioConfigCommands {
    private static RadioConfigCommands sInstance;

    /** Each reset and session notice, as "radioConfigReset type subId" or "notify... subId". */
    public final List<String> calls = new ArrayList<>();
    private final Map<String, String> mNodes = new HashMap<>();
    private final Context mAppContext;

    private RadioConfigCommands(Context appContext) {
        mAppContext = appContext;
    }

    /** The one instance of the process, which is the application's. */
    public static synchronized RadioConfigCommands getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != app) {
            sInstance = new RadioConfigCommands(app);
        }
        return sInstance;
    }

    public synchronized boolean setRadioNode(String path, String value, int subId) {
        mNodes.put(subId + ":" + path, value);
        return true;
    }

    public boolean setRadioNode(String path, byte[] value, int subId) {
        return setRadioNode(path, Base64.encodeToString(value, Base64.NO_WRAP), subId);
    }

    public synchronized String getRadioNode(String path, int subId) {
        return mNodes.get(subId + ":" + path);
    }

    public synchronized void radioConfigReset(int type, int subId) {
        calls.add("radioConfigReset " + type + " " + subId);
    }

    public synchronized void notifyDMSessionCompleted(int subId) {
        calls.add("notifyDMSessionCompleted " + subId);
    }

    public boolean verifyMsl(String msl, int subId) {
        String kept = getRadioNode("Private/MSL", subId);
        return kept != null && kept.equals(msl);
    }

    public String getHWVersion() {
        return getRadioNode("Private/HWVersion", -1);
    }
}
