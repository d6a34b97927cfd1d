package com.drararia.westore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.model.StringUtils;
import util.ResourceHelper;

/**
 * Talks to the shop server: every request is a form POST of the method name and its parameters to
 * the API address, and every reply is the JSON envelope {"rsp": "succ"|"fail", "res": code,
 * "data": ...}. The server address is the one setting SERVER_PROPERTY (a system property); its
 * default is the shop's own host. Also the app's shared preferences and small view helpers.
 */
public class ApiClient {
    public static final String SERVER_PROPERTY = "westore.server";
    public static final String DEFAULT_SERVER = "http://www.shop.example";
    private static final String API_PATH = "/index.php/api";
    private static final String PREFS_NAME = "westore";

    public static int cartCount;
    public static String CACHE_DIR = Environment.getExternalStorageDirectory().getPath() + "/westore/cache";
    public static String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/westore/log";

    public interface LoginCheckCallback {
        void onNeedLogin();
    }

    public static String getServerUrl() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    public static void execute(ApiTask task, ApiCallback... callbacks) {
        task.execute(callbacks);
    }

    /**
     * Posts the request and returns the reply body. A request that cannot reach the server gets a
     * failure envelope with the network error as its message.
     */
    public static String send(ApiRequest request) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder("method=").append(URLEncoder.encode(request.getMethod(), "UTF-8"));
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                body.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(getServerUrl() + API_PATH).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            try {
                return new JSONObject().put("rsp", "fail").put("res", "network_error")
                        .put("data", "网络连接失败，请稍后重试").toString();
            } catch (Exception ignored) {
                return null;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean checkResponse(Context context, JSONObject response) {
        return checkResponse(context, response, true);
    }

    /**
     * True only for rsp "succ". need_login clears the local login silently; any other failure
     * shows its message when showError is set.
     */
    public static boolean checkResponse(Context context, JSONObject response, boolean showError) {
        if (response == null) {
            return false;
        }
        if ("succ".equals(response.optString("rsp"))) {
            return true;
        }
        if (TextUtils.equals(response.optString("res"), "need_login")) {
            AgentApplication.getUserInfoFrom(context).release();
            return false;
        }
        if (showError) {
            showResponseError(context, response);
        }
        return false;
    }

    /**
     * data is either a JSON object carrying msg or the message itself.
     */
    public static void showResponseError(Context context, JSONObject response) {
        String msg = response.isNull("data") ? "" : response.optString("data");
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        try {
            showToast(context, StringUtils.formatMessage(new JSONObject(msg).optString("msg")));
        } catch (Exception e) {
            showToast(context, StringUtils.formatMessage(msg));
        }
    }

    /**
     * Like checkResponse, but a need_login reply is handed to the callback.
     */
    public static boolean checkLogin(Context context, JSONObject response, LoginCheckCallback callback) {
        if (response != null && TextUtils.equals(response.optString("res"), "need_login")) {
            checkResponse(context, response, false);
            callback.onNeedLogin();
            return false;
        }
        return checkResponse(context, response);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putPref(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void putPref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * The data of a favourite add or remove reply is the server's message for the user.
     */
    public static void saveData(Context context, String data) {
        if (StringUtils.isNotEmpty(data)) {
            showToast(context, StringUtils.formatMessage(data));
        }
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static String joinPriceText(String name, String prefix, String price, String suffix) {
        return concat(name, prefix, price, suffix);
    }

    /**
     * The area code of an address: the value of its "area" field, e.g. "mainland:北京/北京市/东城区:2"
     * (or of "txt_area" when area is missing).
     */
    public static String getArea(JSONObject address) {
        if (address == null) {
            return "";
        }
        String area = address.optString("area");
        return TextUtils.isEmpty(area) ? address.optString("txt_area") : area;
    }

    /**
     * Takes a view out of the layout it was inflated in, keeping its layout parameters, so that it
     * can be added to a list as a header or footer.
     */
    public static void prepareView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void setLocale(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Remembers the version whose first-run guide was shown.
     */
    public static void saveVersionInfo(Context context, PackageInfo info) {
        if (info != null) {
            putPref(context, "version_code", String.valueOf(info.versionCode));
            putPref(context, "version_name", info.versionName);
        }
    }

    public static Point getScreenSize(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static ResourceHelper createResourceHelper(Context context, Resources resources) {
        return new ResourceHelper();
    }
}
