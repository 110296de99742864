/*
 * Robolectric shadow of Resources that makes getBoolean return true for any id a test has added to
 * the static ENABLED set. Tests opt in with @Config(shadows = ConfigResources.class), and because
 * the set is static they must clear it after each test.
 */
package com.android.sdm.plugins.sprintdm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashSet;
import java.util.Set;

/** Turns on the app's boolean configs that a test names, as a device overlay would. */
@Implements(Resources.class)
public class ConfigResources extends ShadowResources {
    static final Set<Integer> ENABLED = new HashSet<>();

    @RealObject
    private Resources mRealResources;

    @Implementation
    protected boolean getBoolean(int id) {
        // The @Direct reflector call runs the real Resources method instead of this shadow again,
        // so ids not in the set keep the value packaged with the app.
        return ENABLED.contains(id)
                || reflector(ResourcesReflector.class, mRealResources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
