package study.bible.women.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records usage events and screen views in the log (tag "Analytics"). No data leaves the device.
 */
public class Analytics {

    public static final Analytics INSTANCE = new Analytics();

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void logScreen(Activity activity, String screenName) {
        String owner = activity != null ? activity.getClass().getSimpleName() : "-";
        Log.i(TAG, "screen: " + screenName + " (" + owner + ")");
    }
}
