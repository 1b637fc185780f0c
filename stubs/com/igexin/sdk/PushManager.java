/*
 * Stand-in for the push SDK's PushManager (a push service that can't be had here). initialize()
 * registers this install with the "push service": it makes the install's client id and reports it
 * to the app's push receiver as the SDK does, a broadcast with action extra 10002 and "clientid".
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {

    /** The action the app's push receiver listens for. */
    public static final String ACTION = "com.igexin.sdk.action.PUSH";

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String clientId = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + androidId).getBytes())
                .toString().replace("-", "");
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }
}
