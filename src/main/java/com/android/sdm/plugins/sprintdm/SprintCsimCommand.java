/*
 * Sends proprietary APDUs to one applet on a subscription's UICC through transmit. Each call to
 * transmit opens a logical channel, sends one command or a run of store-object blocks, and always
 * closes the channel, so nothing is held between calls. processLargeObject succeeds only when
 * every block answers 9000. The two PRL calls send a single command each and return its answer.
 */
package com.android.sdm.plugins.sprintdm;

import android.content.Context;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Talks to the Sprint applet on the UICC over a logical channel: writes the CSIM objects that the
 * DM server sends, and starts and polls the SIM OTA PRL update.
 */
class SprintCsimCommand {
    private static final String TAG = "SprintCsimCommand";
    private static final String SPRINT_APPLET_AID = "A00000003053F11083050101525354";
    /**
     * Answers are compared to this as whole strings, so an answer with data before the status word
     * never matches it.
     */
    private static final String SW_SUCCESS = "9000";

    /** Proprietary class byte; the logical channel number is added to it. */
    private static final int CLA_PROPRIETARY = 0x80;
    /** Stores one block of a CSIM object; P1 marks the last block, P2 counts the blocks. */
    private static final int INS_STORE_OBJECT = 0xE2;
    private static final int P1_MORE_BLOCKS = 0x00;
    private static final int P1_LAST_BLOCK = 0x80;
    /** Starts the SIM OTA PRL update. */
    private static final int INS_START_PRL_UPDATE = 0x50;
    /** Asks for the SIM OTA PRL update's status: one status byte. */
    private static final int INS_GET_PRL_STATUS = 0x52;
    private static final int MAX_BLOCK_SIZE = 255;
    /** Given when no channel opens; the poller takes it as a failure. */
    private static final String STATUS_NO_CHANNEL = "";

    /**
     * Replaced whenever a different subscription or Context object is asked for, so only the
     * latest pair is kept; Context is compared by identity.
     */
    private static SprintCsimCommand sInstance;

    private final Context mContext;
    private final int mSubId;

    private SprintCsimCommand(Context context, int subId) {
        mContext = context;
        mSubId = subId;
    }

    static synchronized SprintCsimCommand getInstance(Context context, int subId) {
        if (sInstance == null || sInstance.mSubId != subId || sInstance.mContext != context) {
            sInstance = new SprintCsimCommand(context, subId);
        }
        return sInstance;
    }

    /**
     * Sends the whole object to the applet, at most 255 bytes an APDU.
     * @return true only when every APDU answers 9000
     */
    boolean processLargeObject(byte[] object) {
        String[] responses = transmit(mContext, mSubId, object, INS_STORE_OBJECT, 0);
        if (responses == null) {
            return false;
        }
        // After a non-9000 answer transmit stops and leaves later slots null; the first failing
        // slot ends this loop before any null slot is reached.
        for (String response : responses) {
            if (!SW_SUCCESS.equals(response)) {
                return false;
            }
        }
        return true;
    }

    /** @return true when the applet has started the SIM OTA PRL update */
    static boolean triggerPRLForSIMOTA(Context context, int subId) {
        String[] responses = transmit(context, subId, null, INS_START_PRL_UPDATE, 0);
        // There is exactly one answer here; no channel or an exception gives null, and so false.
        return responses != null && SW_SUCCESS.equals(responses[0]);
    }

    /** @return the status byte and status word in hex, as the card gives them, e.g. "019000" */
    static String checkPRLStatus(Context context, int subId) {
        // Length 1 asks the card for the single status byte, so a good answer is two hex digits
        // followed by the status word.
        String[] responses = transmit(context, subId, null, INS_GET_PRL_STATUS, 1);
        return responses == null || responses[0] == null ? STATUS_NO_CHANNEL : responses[0];
    }

    /**
     * Opens a channel to the applet and sends one APDU with the instruction, or the object in
     * blocks when one is given, stopping at the first answer other than 9000.
     * @return the answers, or null when no channel opens
     */
    private static String[] transmit(Context context, int subId, byte[] object, int instruction,
            int length) {
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        if (tm == null) {
            loge("null TelephonyManager", subId);
            return null;
        }
        // Selecting the applet by its AID opens the channel; a bad status or an invalid channel
        // number is reported as null, which every caller treats as failure.
        IccOpenLogicalChannelResponse response = tm.iccOpenLogicalChannel(SPRINT_APPLET_AID);
        if (response == null || response.getStatus() != IccOpenLogicalChannelResponse.STATUS_NO_ERROR
                || response.getChannel() == IccOpenLogicalChannelResponse.INVALID_CHANNEL) {
            loge("Failed to open logical channel to UICC", subId);
            return null;
        }
        int channel = response.getChannel();
        try {
            if (object == null) {
                // The class byte carries the channel number in its low bits, e.g. channel 1 gives
                // 0x81. With no object there is no data, and length is sent as P3, the expected
                // answer length.
                return new String[] {tm.iccTransmitApduLogicalChannel(channel,
                        CLA_PROPRIETARY | channel, instruction, 0, 0, length, "")};
            }
            // Ceiling division: 600 bytes give (600 + 254) / 255 = 3 blocks of 255, 255 and 90
            // bytes, sent with P1 0x00, 0x00, 0x80 and P2 0, 1, 2. An empty object still gives one
            // block with no data, marked as the last.
            int blocks = Math.max(1, (object.length + MAX_BLOCK_SIZE - 1) / MAX_BLOCK_SIZE);
            String[] answers = new String[blocks];
            for (int i = 0; i < blocks; i++) {
                int start = i * MAX_BLOCK_SIZE;
                int size = Math.min(MAX_BLOCK_SIZE, object.length - start);
                answers[i] = tm.iccTransmitApduLogicalChannel(channel, CLA_PROPRIETARY | channel,
                        instruction, i == blocks - 1 ? P1_LAST_BLOCK : P1_MORE_BLOCKS, i, size,
                        toHex(object, start, size));
                Log.d(TAG, "[SUBID" + subId + "] block " + i + " answer " + answers[i]);
                if (!SW_SUCCESS.equals(answers[i])) {
                    break;
                }
            }
            return answers;
        } catch (Exception e) {
            loge(e.getMessage(), subId);
            return null;
        } finally {
            tm.iccCloseLogicalChannel(channel);
        }
    }

    private static String toHex(byte[] bytes, int start, int size) {
        StringBuilder sb = new StringBuilder(size * 2);
        for (int i = start; i < start + size; i++) {
            // Masking with 0xFF keeps negative bytes to two digits, e.g. -1 becomes FF.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    private static void loge(String s, int subId) {
        Log.e(TAG, "[SUBID" + subId + "] " + s);
    }
}
