// Stand-in for Google Maps' UiSettings (no map renderer here).
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
