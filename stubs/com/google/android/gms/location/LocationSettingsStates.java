/* Stand-in for Google Play services' LocationSettingsStates. */
package com.google.android.gms.location;

public class LocationSettingsStates {
  private final boolean mLocationPresent;

  LocationSettingsStates(boolean locationPresent) {
    mLocationPresent = locationPresent;
  }

  public boolean isLocationPresent() {
    return mLocationPresent;
  }
}
