/*
 * Lets other code close screens by sending a local broadcast with the action "ForcestopActivity".
 * Each subclass registers its receiver on resume and unregisters it on destroy, so paused and
 * stopped screens also finish when the broadcast arrives.
 */
package com.zalberex.bsymail.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public class ForcestopActivity extends BaseActivity {

    private String action = "ForcestopActivity";
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Unregistering first keeps one registration per activity, even though onResume runs many
        // times.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(closeReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(closeReceiver, new IntentFilter(action));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(closeReceiver);
    }

    @Override
    protected void mOnClick(View v) {
    }


}
