/*
 * Stand-in for the phone's IMS settings that Robolectric 4.18.1 does not shadow: the Wi-Fi
 * calling roaming mode and advanced calling, kept per subscription as they are set.
 * Registered for every run in robolectric.properties.
 */
package stubs;

import android.telephony.ims.ImsMmTelManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImsMmTelManager;

@Implements(ImsMmTelManager.class)
public class PhoneImsMmTelManager extends ShadowImsMmTelManager {
    /**
     * These values are kept per manager object, while the real setting is stored per subscription
     * and survives a new manager.
     */
    private int mRoamingMode;
    private boolean mAdvancedCalling;

    @Implementation
    protected int getVoWiFiRoamingModeSetting() {
        return mRoamingMode;
    }

    @Implementation
    protected void setVoWiFiRoamingModeSetting(int mode) {
        mRoamingMode = mode;
    }

    @Implementation
    protected boolean isAdvancedCallingSettingEnabled() {
        return mAdvancedCalling;
    }

    @Implementation
    protected void setAdvancedCallingSettingEnabled(boolean enabled) {
        mAdvancedCalling = enabled;
    }
}
