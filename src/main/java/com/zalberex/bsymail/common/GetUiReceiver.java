/*
 * Handles the push SDK's broadcasts, picking the work from the integer "action" extra: 10001
 * carries a JSON payload and 10002 a client id, while any other code is ignored. In a payload, the
 * nested "Others" object chooses the path. A "downloadurl" whose "versionName" differs from the
 * installed version name shows a notification, stores the URL and sends a local
 * "ForcestopActivity" broadcast, but only when no running task is topped by this package or
 * MailApp counts no started activities. A "broadcast" key only shows a notification. A new
 * non-empty client id is stored as "UserToken" and then uploaded by addToken.
 */
package com.zalberex.bsymail.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.R;
import com.zalberex.bsymail.activity.LoginActivity;
import com.zalberex.bsymail.common.connection.AsyncRecevice;
import com.zalberex.bsymail.common.enumerate.Api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承 BroadcastReceiver, 用于接收个推 SDK 发来的广播
 */
public class GetUiReceiver extends BroadcastReceiver {
    private Activity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle getuiBundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + getuiBundle.getInt("action"));

        // The same "action" extra that was logged above selects the branch; codes other than 10001
        // and 10002 fall to default and do nothing.
        switch (getuiBundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = getuiBundle.getByteArray("payload");
                // A missing payload skips all handling, including the "GET_MSG_DATA" log.
                if (payload != null) {
                    // Decodes the bytes with the platform default charset.
                    String data = new String(payload);
                    try {
                        // "Message", "Title" and "Others" must all be present, and "Others" must
                        // itself hold JSON text that is parsed a second time; a missing key throws
                        // JSONException, which is caught below, so nothing is shown.
                        JSONObject json = new JSONObject(data);
                        String message = json.getString("Message");
                        String title = json.getString("Title");
                        JSONObject jsonOther = new JSONObject(json.getString("Others"));

                        Intent myIntent = new Intent(context, LoginActivity.class);
                        myIntent.setAction(String.valueOf(System.currentTimeMillis()));
                        myIntent.addCategory("android.intent.category.LAUNCHER");
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle info = new Bundle();
                        myIntent.putExtras(info);
                        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                        PendingIntent.getActivity(context, 0, myIntent, flag);
                        // isNull is true both for an absent key and for JSON null. A "downloadurl"
                        // therefore takes precedence, and "broadcast" is checked only when it is
                        // missing.
                        if (!jsonOther.isNull("downloadurl")) {
                            //強制更新
                            if (!jsonOther.getString("versionName").equals(MailApp.getVersion(context, "name"))) {
                                //建立intent
                                Intent intent2 = new Intent(context, LoginActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The request code comes from the new Intent's hashCode, and
                                // FLAG_UPDATE_CURRENT replaces the extras of any matching
                                // PendingIntent.
                                PendingIntent pIntent2 = PendingIntent.getActivity(context, intent2.hashCode(),
                                        intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                                Intent intent3 = new Intent();

                                // Both branches perform the same steps; they differ only in the
                                // condition that allows them.
                                if (!isLauncherRunnig(context)) {
                                    showNotification(context, jsonOther, message, title, pIntent2);
                                    // The URL is saved after showNotification, so if "Isnotify" is
                                    // missing, the JSONException skips both the save and the
                                    // broadcast.
                                    Preference.setInfo(context, "downloadurl", jsonOther.getString("downloadurl"));
                                    // LocalBroadcastManager delivers this only to receivers
                                    // registered with it inside this process.
                                    intent3.setAction("ForcestopActivity");
                                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                                    localBroadcastManager.sendBroadcast(intent3);
                                } else {
                                    // The cast requires the application class to be MailApp.
                                    MailApp myApplication = (MailApp) context.getApplicationContext();
                                    if (!isAnyActivityStarted(myApplication)) {
                                        showNotification(context, jsonOther, message, title, pIntent2);
                                        Preference.setInfo(context, "downloadurl", jsonOther.getString("downloadurl"));
                                        intent3.setAction("ForcestopActivity");
                                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                                        localBroadcastManager.sendBroadcast(intent3);
                                    }
                                }
                            }
                        } else if (!jsonOther.isNull("broadcast")) {
                            //建立intent
                            Intent intent2 = new Intent();
                            PendingIntent pIntent2 = PendingIntent.getActivity(context, intent2.hashCode(),
                                    intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                            showNotification(context, jsonOther, message, title, pIntent2);
                        }
                    } catch (Exception e) {
                        // Every failure in payload handling is logged and swallowed, and the
                        // receiver then goes on to log "GET_MSG_DATA".
                        e.printStackTrace();
                    }

                    Log.d("MSG", "GET_MSG_DATA");

                }

                break;
            case 10002:
                // 获取ClientID(CID)
                // 将CID上传到服务器，并且将当前用户帐号和CID进行关联
                String cid = getuiBundle.getString("clientid");
                // The id is skipped when it is empty or equals the stored token. For example, with
                // "abc" stored, receiving "abc" sends nothing, while "xyz" is stored and uploaded.
                if (!cid.equals(Preference.getInfo(context, "UserToken")) && !cid.equals("")) {
                    Preference.setInfo(context, "UserToken", cid);
                    // addToken reads the token back from Preference, so setInfo has to run before
                    // this call.
                    addToken(context );
                }
                Log.d("UserToken", "" + cid);

                break;
            default:

                break;
        }
    }

    /**
     * Builds the registration JSON from the stored token and Email, with the device id from
     * Preference.getBuild, and posts it asynchronously to Api.AddAppUserToken. A JSON error is
     * only logged.
     */
    private void addToken(Context context ) {
        JSONObject param = new JSONObject();
        try {
            param.put("SystemName", "BSYMAIL");
            param.put("DeviceToken", Preference.getInfo(context, "UserToken"));
            param.put("DeviceId", Preference.getBuild(context));
            param.put("UserID", Preference.getInfo(context, "Email"));
            param.put("MobileSystem", "ANDROID");
            param.put("RegisterWay", "GETUI");
            new AsyncRecevice(context).setPath(Api.AddAppUserToken).setData(param.toString()).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless "Isnotify" is exactly "Y". A missing key throws JSONException to the
     * caller.
     */
    private void showNotification(Context context, JSONObject jsonOther, String message, String title, PendingIntent pIntent2) throws JSONException {
        // 通知栏
        if (jsonOther.getString("Isnotify").equals("Y")) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setTicker(message)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent2)
                    .setDefaults(Notification.DEFAULT_SOUND)//设定默认声音
                    .setAutoCancel(true)//当点击了通知之后，通知从通知栏删除
                    .setSmallIcon(R.drawable.icon_btn_msg)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(message))
                    .build();
            // Notification grouping by package name is set only on API level 24 and above.
            if (Build.VERSION.SDK_INT >= 24) {
                mBuilder.setGroup(context.getPackageName());
            }

            // A present, non-empty "IsTop" also attaches the same PendingIntent as a full-screen
            // intent, passed with highPriority false.
            if (!jsonOther.isNull("IsTop")) {
                if (!TextUtils.isEmpty(jsonOther.getString("IsTop"))) {
                    mBuilder.setFullScreenIntent(pIntent2, false);
                }
            }
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
            // The notification id comes from this builder's hashCode rather than from a fixed
            // number.
            mNotificationManager.notify(mBuilder.hashCode(), mBuilder.build());
        }
    }

    /**
     * Looks at up to 100 running tasks and returns true as soon as one has a top activity from
     * this package; an empty list gives false.
     */
    private boolean isLauncherRunnig(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
        boolean isAppRunning = false;
        final String MY_PKG_NAME = context.getPackageName();
        for (ActivityManager.RunningTaskInfo task : taskList) {
            if (task.topActivity.getPackageName().equals(MY_PKG_NAME)) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

    /**
     * Returns true only when MailApp's getAppCount() is above zero; a count of zero or less gives
     * false.
     */
    public static boolean isAnyActivityStarted(MailApp myApplication) {
        boolean value = true;
        if (myApplication.getAppCount() > 0 ) {
            value = true;
        } else {
            value = false;
        }
        return value;
    }
}
