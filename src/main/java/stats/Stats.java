package stats;

import android.content.Context;
import android.util.Log;

/**
 * Usage statistics. Tracker.init is called once from AgentApplication.onCreate.
 */
public class Stats {

    public static class Tracker {
        public static void init(Context context) {
            Log.i("Stats", "tracker started");
        }
    }
}
