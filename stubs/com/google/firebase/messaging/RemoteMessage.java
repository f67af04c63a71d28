/* Stand-in for Firebase's RemoteMessage: the data of one push, carried as intent extras. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> mData = new HashMap<>();

  public RemoteMessage(Bundle bundle) {
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value != null) mData.put(key, value.toString());
    }
  }

  public Map<String, String> getData() {
    return mData;
  }
}
