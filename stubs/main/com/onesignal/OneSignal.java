// Stand-in for the OneSignal push SDK (the push service is not rebuilt here; calls are only logged).
package com.onesignal;

import android.content.Context;
import android.util.Log;

public final class OneSignal {
    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    private static final String TAG = "OneSignal";

    private OneSignal() { }

    public static void setLogLevel(LOG_LEVEL logCat, LOG_LEVEL visual) { Log.d(TAG, "setLogLevel " + logCat + " " + visual); }
    public static void initWithContext(Context context) { Log.d(TAG, "initWithContext"); }
    public static void setAppId(String appId) { Log.d(TAG, "setAppId " + appId); }
    public static void c1() { Log.d(TAG, "c1"); }
}
