// Stand-in for Baidu Mobstat analytics (the vendor's SDK can't be had here): it records nothing beyond a log line.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

    public static void onEvent(Context context, String eventId, String label, int acc) {
        Log.i("StatService", "stand-in: event " + eventId + " " + label + " " + acc);
    }
}
