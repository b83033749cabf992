/*
 * Stand-in for Google Play services Maps (not served): the stand-in map needs no set-up, so this
 * always reports success (0).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
