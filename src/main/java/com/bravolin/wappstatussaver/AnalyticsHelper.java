/*
 * Wraps Firebase Analytics in one lazily created shared instance and logs named events whose
 * parameters come as alternating key and value strings.
 */
package com.bravolin.wappstatussaver;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    private FirebaseAnalytics firebaseAnalytics;
    private static AnalyticsHelper instance = null;

    private AnalyticsHelper(Context context) {
        if (this.firebaseAnalytics == null) {
            this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    public static AnalyticsHelper getInstance(Context context) {
        // Builds the instance on first call from the application context, so the shared instance
        // holds no activity.
        return (instance != null) ? instance : (instance = new AnalyticsHelper(context.getApplicationContext()));
    }

    // Arguments are key/value pairs.
    public void logEvent(String event, String... args) {
        // An odd count leaves a key without a value, so ("a", "1", "b") logs nothing.
        if (args.length % 2 != 0) {
            return;
        }
        Bundle bundle = new Bundle();
        for (int i = 0; i < args.length; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        this.firebaseAnalytics.logEvent(event, bundle);
    }

}
