/*
 * Stand-in for the OMA DM client's tree node (com.android.omadm.plugin.DmtPluginNode), which no
 * registry serves: a path and its value, as the plug-in returns them to the client.
 */
package com.android.omadm.plugin;

public class DmtPluginNode {
    private final String mPath;
    private final DmtData mValue;

    public DmtPluginNode(String path, DmtData value) {
        mPath = path;
        mValue = value;
    }

    public String getPath() {
        return mPath;
    }

    public DmtData getValue() {
        return mValue;
    }
}
