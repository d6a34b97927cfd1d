/*
 * Replaces the JVM's default uncaught-exception handler with a singleton that writes a crash
 * report and then kills the process. init must run with a Context before any crash, and it keeps
 * the previous handler. On a crash, handleException gathers the package version and every
 * android.os.Build field into deviceInfo. saveCrashLog writes those fields and the stack traces to
 * a timestamped file. A helper thread then toasts the file path. uncaughtException waits three
 * seconds so the toast can appear, then kills the process.
 */
package com.drararia.westore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static CrashHandler INSTANCE = new CrashHandler();

    private Context context;

    /**
     * Used only when handleException returns false, which happens only when the Throwable is null.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Reused across calls, so each put overwrites the entry with the same key. HashMap order means
     * the key=value lines in the log come out in no set order.
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    /**
     * Produces an eight-digit date, a dash and a six-digit time, used in the log file name.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {

        // When ex is null and no previous handler exists, the else branch still runs, so the
        // process is killed without a log.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(t, ex);
        } else {
            try {
                // The pause gives the toast thread time to show before killProcess ends the
                // process. System.exit after it runs only if the kill has not yet taken effect.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        collectDeviceInfo(context);
        final String path = saveCrashLog(ex);
        // A Toast needs a Looper, so a fresh thread prepares one. Looper.loop never returns, so
        // this thread lives until the process is killed.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, "很抱歉,程序出现异常,错误日志已保存到：" + path, Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

    /**
     * 收集设备参数信息
     */
    public void collectDeviceInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
        // Build's fields are static, so get(null) reads them. A field holding null throws on
        // toString, and that field is logged and skipped without stopping the loop.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
    }

    private String saveCrashLog(Throwable ex) {

        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        String result = writer.toString();
        sb.append(result);
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(timestamp);
            // The file goes in ApiClient.LOG_DIR, named crash-<formatted time>-<epoch millis>.log.
            // The millis keep two crashes in the same second apart.
            File logFile = new File(ApiClient.LOG_DIR, "crash-" + time + "-" + timestamp + ".log");
            // When external storage is not mounted, nothing is written, but the path is still
            // returned and shown. null is returned only when building or writing the file throws,
            // and the toast then shows "null".
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                FileUtils.writeStringToFile(logFile, sb.toString());
            }
            return logFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing file...", e);
        }
        return null;
    }

}
