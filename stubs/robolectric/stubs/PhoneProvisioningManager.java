/*
 * Stand-in for the phone's IMS provisioning store, which Robolectric 4.18.1 does not shadow:
 * integer values by subscription and key, kept as they are set; a key never set reads 0.
 * Registered for every run in robolectric.properties.
 */
package stubs;

import android.telephony.ims.ProvisioningManager;
import android.telephony.ims.stub.ImsConfigImplBase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(ProvisioningManager.class)
public class PhoneProvisioningManager {
    private static final Map<String, Integer> sValues = new HashMap<>();
    /** The application the values belong to; a run's new application starts empty. */
    private static Object sOwner;

    @RealObject
    private ProvisioningManager mRealObject;

    private String key(int item) {
        if (sOwner != RuntimeEnvironment.getApplication()) {
            sValues.clear();
            sOwner = RuntimeEnvironment.getApplication();
        }
        int subId = ReflectionHelpers.getField(mRealObject, "mSubId");
        return subId + ":" + item;
    }

    @Implementation
    protected int getProvisioningIntValue(int key) {
        synchronized (PhoneProvisioningManager.class) {
            Integer value = sValues.get(key(key));
            return value == null ? 0 : value;
        }
    }

    @Implementation
    protected int setProvisioningIntValue(int key, int value) {
        synchronized (PhoneProvisioningManager.class) {
            sValues.put(key(key), value);
            // Always reports success, while the real store can answer CONFIG_RESULT_FAILED.
            return ImsConfigImplBase.CONFIG_RESULT_SUCCESS;
        }
    }
}
