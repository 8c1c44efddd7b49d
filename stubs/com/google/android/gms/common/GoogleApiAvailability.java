package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for Google Play services' availability check. The Maps stand-in needs no Play
 * services, so they count as available and there is no error to show.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
