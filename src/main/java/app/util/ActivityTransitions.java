package app.util;

import android.app.Activity;
import android.content.Intent;

import com.bravolin.wappstatussaver.R;

/**
 * Starts activities sliding up over the current one, and finishes them sliding down.
 */
public final class ActivityTransitions {

    private ActivityTransitions() {
    }

    public static void startActivityWithTransition(Activity activity, Intent intent, boolean anim) {
        activity.startActivity(intent);
        if (anim) {
            activity.overridePendingTransition(R.anim.slide_up, R.anim.hold);
        }
    }

    /** The result goes to the activity's onActivityResult, not to a fragment's. */
    public static void startActivityForResultWithTransition(Activity activity, Intent intent, int requestCode, boolean anim) {
        activity.startActivityForResult(intent, requestCode);
        if (anim) {
            activity.overridePendingTransition(R.anim.slide_up, R.anim.hold);
        }
    }

    public static void finishWithSlideTransition(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.hold, R.anim.slide_down);
    }

    public static void finishWithActivityTransition(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.hold, R.anim.slide_down);
    }
}
