/*
 * Changes Robolectric's LocationManager, for tests that install it through @Config, so that asking
 * for the last known location of a null provider throws IllegalArgumentException. Any other
 * provider is answered by ShadowLocationManager as before.
 */
package com.tiny.shell;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** A device's LocationManager refuses a null provider, where Robolectric's answers null. */
@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {

    @Implementation
    @Override
    protected Location getLastKnownLocation(String provider) {
        if (provider == null) {
            throw new IllegalArgumentException("invalid null provider");
        }
        return super.getLastKnownLocation(provider);
    }
}
