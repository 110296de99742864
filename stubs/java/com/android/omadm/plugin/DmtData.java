/*
 * Stand-in for the OMA DM client's node value (com.android.omadm.plugin.DmtData), which no
 * registry serves. Type 0 is a NULL value, 4 a binary value read as its Base64 text, 10 an
 * interior node whose text lists its children; a string or an int reads as its text.
 */
package com.android.omadm.plugin;

import java.util.Base64;

public class DmtData {
    private static final int TYPE_NULL = 0;
    private static final int TYPE_STRING = 1;
    private static final int TYPE_INTEGER = 2;
    private static final int TYPE_BINARY = 4;

    private final String mValue;
    private final int mType;

    public DmtData(String value, int type) {
        mValue = value;
        mType = type;
    }

    public DmtData(String value) {
        this(value, value == null ? TYPE_NULL : TYPE_STRING);
    }

    public DmtData(int value) {
        this(Integer.toString(value), TYPE_INTEGER);
    }

    public DmtData(byte[] value) {
        this(Base64.getEncoder().encodeToString(value), TYPE_BINARY);
    }

    public int getType() {
        return mType;
    }

    public String getString() {
        return mValue;
    }

    @Override
    public String toString() {
        return "DmtData{type=" + mType + ", value=\"" + mValue + "\"}";
    }
}
