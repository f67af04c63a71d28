/*
 * Hands the app's analytics events to Firebase Analytics; init must run first, which
 * MainApplication does at start-up.
 */
package com.fenririx.backgroundMode;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void setEvent(String name, Bundle params) {
        mFirebaseAnalytics.logEvent(name, params);
    }
}
