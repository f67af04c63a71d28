/* Stand-in for Google Play services' LocationSettingsRequest. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The Builder here lacks setAlwaysShow, setNeedBle and addAllLocationRequests, which the Play
 * services builder offers.
 */
public class LocationSettingsRequest {
  final List<LocationRequest> mRequests;

  LocationSettingsRequest(List<LocationRequest> requests) {
    mRequests = requests;
  }

  public static class Builder {
    private final List<LocationRequest> mRequests = new ArrayList<>();

    public Builder addLocationRequest(LocationRequest request) {
      mRequests.add(request);
      return this;
    }

    public LocationSettingsRequest build() {
      return new LocationSettingsRequest(mRequests);
    }
  }
}
