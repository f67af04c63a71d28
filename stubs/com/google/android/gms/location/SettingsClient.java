/*
 * Stand-in for Google Play services' SettingsClient (the Play services app it talks to is absent):
 * asks Android's LocationManager whether location is on; when it is off, the task fails with a
 * ResolvableApiException that opens the location settings.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
  private final Activity mActivity;

  SettingsClient(Activity activity) {
    mActivity = activity;
  }

  public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
    LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager.isLocationEnabled()) {
      return Task.forResult(new LocationSettingsResponse(new LocationSettingsStates(true)));
    }
    return Task.forException(new ResolvableApiException("Location is off"));
  }
}
