// Stand-in for Firebase Analytics (the service is not rebuilt here; events are recorded in the log).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() { }

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    /** Logs "name {key=value, ...}" with keys in sorted order, tag "FirebaseAnalytics". */
    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        if (params != null) for (String key : params.keySet()) sorted.put(key, params.get(key));
        Log.i("FirebaseAnalytics", name + " " + sorted);
    }
}
