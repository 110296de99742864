/*
 * Stand-in for the OMA DM client's plug-in base class (com.android.omadm.plugin), which the
 * client hands to its plug-ins and which no registry serves. It holds only what SprintDMPlugin
 * overrides and calls: the client binds the plug-in's service and calls these methods.
 */
package com.android.omadm.plugin;

import android.os.Binder;
import android.os.RemoteException;

import java.util.Map;

public abstract class DmtBasePlugin extends Binder {
    private int mOperationResult;

    public abstract boolean init(String rootPath, Map plugins, int subId);

    public abstract DmtPluginNode getNode(String path);

    public abstract Map getNodes(String rootPath);

    public abstract DmtData getNodeValue(String path);

    public abstract int updateLeafNode(String path, DmtData newValue) throws RemoteException;

    public abstract int exec(String path, String args, String correlator) throws RemoteException;

    public abstract boolean release();

    public abstract String getServerPW(String path);

    public abstract String getClientPW(String path);

    public abstract String getUsername(String path);

    public abstract void resetRadioIfNeeded();

    /** Keeps the result of the last operation for the client and returns it. */
    public int setOperationResult(int result) {
        mOperationResult = result;
        return result;
    }
}
