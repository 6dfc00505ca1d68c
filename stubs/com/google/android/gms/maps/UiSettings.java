/*
 * Stand-in for the Google Maps Android API, which is served here only for AndroidX and needs the
 * Google Play services app. It renders nothing: it keeps what the app draws so a run can read it.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
