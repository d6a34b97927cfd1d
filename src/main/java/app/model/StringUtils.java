package app.model;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && text.trim().length() > 0 && !"null".equals(text);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A text size in sp that is the given percentage of the screen width in dp, e.g. 4 on a
     * 360 dp wide screen gives 14.4.
     */
    public static float scaleTextSize(Context context, float percent) {
        return px2dp(context, context.getResources().getDisplayMetrics().widthPixels) * percent / 100f;
    }

    /**
     * Two decimals: 12.5 gives "12.50".
     */
    public static String formatPrice(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    /**
     * A server message as plain text: HTML entities and tags are resolved.
     */
    public static String formatMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        return Html.fromHtml(message).toString().trim();
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * e.g. 3725 gives "1小时2分5秒", 125 gives "2分5秒".
     */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int rest = seconds % 60;
        return (hours > 0 ? hours + "小时" : "") + minutes + "分" + rest + "秒";
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
