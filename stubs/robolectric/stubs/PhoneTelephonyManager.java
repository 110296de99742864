/*
 * Stand-in for the parts of the phone's telephony stack and UICC card that Robolectric 4.18.1
 * does not shadow: the CDMA identity (MDN, MIN, NAI, PRL version), the allowed network types,
 * and logical channels to a UICC applet. It keeps what a run or the app sets and answers from
 * it: every APDU sent is kept in order and answered with the next response the run queued, or
 * 9000 when none is queued. Registered for every run in robolectric.properties.
 */
package stubs;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

@Implements(TelephonyManager.class)
public class PhoneTelephonyManager extends ShadowTelephonyManager {
    private String mCdmaMdn;
    private String mCdmaMin;
    private String mNai;
    private String mCdmaPrlVersion;
    private long mAllowedNetworkTypes;
    private final Map<Integer, String> mOpenChannels = new HashMap<>();
    private int mLastChannel;
    /** Each APDU sent, as hex: class, instruction, P1, P2, P3, then the data. */
    public final List<String> apdus = new ArrayList<>();
    private final Queue<String> mResponses = new ArrayDeque<>();

    public void setCdmaIdentity(String mdn, String min, String nai, String prlVersion) {
        mCdmaMdn = mdn;
        mCdmaMin = min;
        mNai = nai;
        mCdmaPrlVersion = prlVersion;
    }

    /** Queues the answer to a coming APDU. */
    public synchronized void queueApduResponse(String response) {
        mResponses.add(response);
    }

    @Implementation
    protected String getCdmaMdn() {
        return mCdmaMdn;
    }

    @Implementation
    protected String getCdmaMin() {
        return mCdmaMin;
    }

    @Implementation
    protected String getNai() {
        return mNai;
    }

    @Implementation
    protected String getCdmaPrlVersion() {
        return mCdmaPrlVersion;
    }

    @Implementation
    protected long getAllowedNetworkTypes() {
        return mAllowedNetworkTypes;
    }

    @Implementation
    protected boolean setAllowedNetworkTypes(long networkTypes) {
        mAllowedNetworkTypes = networkTypes;
        // Always reports success, while the real call can return false when the modem refuses the
        // types.
        return true;
    }

    @Implementation
    protected synchronized IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid) {
        // Every AID opens a channel, numbered upward without limit and with an empty select
        // response, where a real card answers STATUS_NO_SUCH_ELEMENT for an applet it lacks and
        // STATUS_MISSING_RESOURCE when out of channels.
        int channel = ++mLastChannel;
        mOpenChannels.put(channel, aid);
        return new IccOpenLogicalChannelResponse(channel,
                IccOpenLogicalChannelResponse.STATUS_NO_ERROR, new byte[0]);
    }

    @Implementation
    protected synchronized String iccTransmitApduLogicalChannel(int channel, int cla,
            int instruction, int p1, int p2, int p3, String data) {
        if (!mOpenChannels.containsKey(channel)) {
            return null;
        }
        apdus.add(String.format("%02X%02X%02X%02X%02X", cla, instruction, p1, p2, p3)
                + (data == null ? "" : data));
        String response = mResponses.poll();
        return response == null ? "9000" : response;
    }

    @Implementation
    protected synchronized boolean iccCloseLogicalChannel(int channel) {
        return mOpenChannels.remove(channel) != null;
    }
}
