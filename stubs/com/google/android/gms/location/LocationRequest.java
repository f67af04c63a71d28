/* Stand-in for Google Play services' LocationRequest. */
package com.google.android.gms.location;

/**
 * setPriority takes any int here, while Play services rejects unknown priorities.
 */
public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  private int mPriority = 102;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public int getPriority() {
    return mPriority;
  }

  public LocationRequest setPriority(int priority) {
    mPriority = priority;
    return this;
  }
}
