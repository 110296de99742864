/*
 * Stand-in for SubscriptionManager.isActiveSubscriptionId, which Robolectric 4.18.1 does not
 * shadow: a subscription is active when it is among the active subscriptions the run set.
 * Registered for every run in robolectric.properties.
 */
package stubs;

import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;

@Implements(SubscriptionManager.class)
public class PhoneSubscriptionManager extends ShadowSubscriptionManager {
    @Implementation
    protected boolean isActiveSubscriptionId(int subId) {
        return getActiveSubscriptionInfo(subId) != null;
    }
}
