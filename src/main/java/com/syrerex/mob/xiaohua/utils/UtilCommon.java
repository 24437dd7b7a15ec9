/*
 * Static helpers over one private SharedPreferences file, logging, the installed package's
 * version, and MD5 hashing. Each getter returns a fallback instead of failing: an empty string for
 * unset preferences or a missing package, 0 for the version code, and an empty string when hashing
 * throws.
 */
package com.syrerex.mob.xiaohua.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;

/**
 * Preferences, logging, package version and MD5 helpers shared by the whole app.
 */
public class UtilCommon {

    private static final String SPF_NAME = "xiaohua";
    private static final String KEY_SHARE_CONTENT = "shareContent";
    private static final String KEY_WEB_URL = "webURL";

    public static SharedPreferences getSpf(Context context) {
        return context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE);
    }

    //日志：同时写到 logcat 和日志文件
    public static void MyLog(String tag, String method, String msg) {
        Log.d(tag, "[" + method + "] " + msg);
        UtilFile.saveLog(tag, method, msg);
    }

    public static void saveShareContent(Context context, String content) {
        // commit writes synchronously, so the value is stored when this method returns.
        getSpf(context).edit().putString(KEY_SHARE_CONTENT, content).commit();
    }

    public static String getShareContent(Context context) {
        return getSpf(context).getString(KEY_SHARE_CONTENT, "");
    }

    public static void saveWebURL(Context context, String url) {
        getSpf(context).edit().putString(KEY_WEB_URL, url).commit();
    }

    public static String getWebURL(Context context) {
        return getSpf(context).getString(KEY_WEB_URL, "");
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Null here is turned into the fallback values by both version getters below.
            return null;
        }
    }

    public static String getPackageVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getPackageVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    //32 位小写十六进制 MD5
    public static String MD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff keeps each byte in 0 to 255, so %02x always writes two digits, e.g. 10
                // as 0a and -1 as ff, which gives 32 characters for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null str, yields the empty string rather than an exception.
            return "";
        }
    }
}
