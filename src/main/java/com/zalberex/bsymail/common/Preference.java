/*
 * Wraps one private SharedPreferences file, named by LOGIN_INFO, that holds login, token and
 * device data as strings. getInfo and setInfo accept a fixed set of names and act on the key with
 * the same name. Any other name reads "" or writes nothing, although setInfo still commits. The
 * remaining methods write specific keys directly, and deleteLoginInfo empties the file. Every
 * write uses commit, so it completes before the method returns.
 */
package com.zalberex.bsymail.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

public class Preference
{
    //SharedPreferences 文件名
    public static final String LOGIN_INFO = "rmasiteInfo";
    //是否存在记录
    public static boolean exist(Activity activity)
    {
        // A missing "loginDate" reads as "", so this is true only when a non-empty login date is
        // stored.
        return !activity.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                getString("loginDate","").equals("");
    }

    //回传暂存资料
    public static String getInfo(Context context,String way)
    {
        // Any name not listed below returns this empty string.
        String backStr = "";
        switch (way)
        {
            case "loginDate":
                backStr = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                        getString("loginDate", "");
                break;
            case "ServerKey":
                backStr = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                        getString("ServerKey", "");
                break;
            case "Email":
                backStr = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                        getString("Email", "");
                break;
            case "UserId":
                backStr = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                        getString("UserId", "");
                break;
            case "UserToken":
                backStr = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                        getString("UserToken", "");
                break;
            case "downloadurl":
                backStr = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                        getString("downloadurl", "");
                break;
            case "baseurl":
                backStr = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                        getString("baseurl", "eip");
                break;
            case "ReportID":
                backStr = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                        getString("ReportID", "");
                break;
        }
        return backStr;
    }
    public static String getBuild(Context context) {
        // Uses the hardware serial, and switches to Settings.Secure.ANDROID_ID when the serial
        // equals the fixed string below. GetUiReceiver sends the result as "DeviceId".
        String toolNumber = Build.SERIAL;
        if (toolNumber.equals("0123456789ABCDEF")) {
            toolNumber = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return toolNumber;
    }
    //存入资料
    public static void setInfo(Context context, String way, String saveInfo)
    {
        // For an unlisted name the editor stays empty, and the commit below writes nothing new.
        SharedPreferences.Editor editor = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).edit();
        switch (way)
        {
            case "loginDate":
                editor.putString(way, saveInfo);
                break;
            case "ServerKey":
                editor.putString(way, saveInfo);
                break;
            case "Email":
                editor.putString(way, saveInfo);
                break;
            case "UserId":
                editor.putString(way, saveInfo);
                break;
            case "UserToken":
                editor.putString(way, saveInfo);
                break;
            case "downloadurl":
                editor.putString(way, saveInfo);
                break;
            case "baseurl":
                editor.putString(way, saveInfo);
                break;
            case "ReportID":
                editor.putString(way, saveInfo);
                break;
        }
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    //删除记录
    public static void deleteLoginInfo(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).edit();
        // Removes every key, including "UserToken", "ReportID" and "IsUpToken".
        editor.clear();//清空
        editor.commit();
    }

    //存入BugReport ID
    public static void saveReportID(Activity activity , String key)
    {
        // Writes the same "ReportID" key that setInfo and getInfo use.
        SharedPreferences.Editor editor = activity.getSharedPreferences(LOGIN_INFO , Context.MODE_PRIVATE).edit();
        editor.putString("ReportID", key);
        editor.commit();
    }

    //存入Token
    public static void saveTokenID(Context context , String key)
    {
        // Both branches set "IsUpToken" to "Y"; only a different key also overwrites "UserToken".
        // For example, with "abc" stored, "abc" changes only the flag, while "xyz" replaces the
        // token.
        String mUserToken = getTokenID(context);
        if (mUserToken.equals(key))
        {
            upTokenID(context , "Y");
        }
        else
        {
            upTokenID(context, "Y");
            SharedPreferences.Editor editor = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).edit();
            editor.putString("UserToken", key);
            editor.commit();
        }
    }

    //回传Token
    public static String getTokenID(Context context)
    {
        return context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).
                getString("UserToken", "");
    }

    //是否更新Token
    public static void upTokenID(Context context , String key)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(LOGIN_INFO, Context.MODE_PRIVATE).edit();
        editor.putString("IsUpToken", key);
        editor.commit();
    }

    /**
     * Returns the value read back after the commit, which is the key just stored.
     */
    public static String saveDeviceID(Context context , String key)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(LOGIN_INFO , Context.MODE_PRIVATE).edit();
        editor.putString("DeviceID" , key);
        editor.commit();
        return context.getSharedPreferences(LOGIN_INFO , Context. MODE_PRIVATE).getString("DeviceID" , "");
    }

}
