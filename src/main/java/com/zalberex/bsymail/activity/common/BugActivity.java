/*
 * Reports a crash to the server and then ends the app. onCreate builds a JSON object from the
 * exception text in the intent extra, the OS release and the app version, and posts it with the
 * caughtException path. The reply reaches ResponseVo through AsyncActivity.handleData; it is saved
 * as ReportID, then the process is killed.
 */
package com.zalberex.bsymail.activity.common;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.R;
import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.connection.Async;
import com.zalberex.bsymail.common.enumerate.Api;

import org.json.JSONObject;

public class BugActivity extends AsyncActivity {

    public static final String exceptionMsg = "exceptionMsg";

    @Override
    protected void mOnClick(View v) {

    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.activity_bug);

        try {
            // The text comes from the extra keyed by exceptionMsg; if it is missing, the JSON
            // "Exception" value is null.
            String exception = getIntent().getStringExtra(exceptionMsg);

            JSONObject json = new JSONObject();
            json.put("Exception", exception);
            json.put("MobileSystem", "ANDROID");
            json.put("MobileOS", Build.VERSION.RELEASE);
            json.put("VersionCode", MailApp.getVersion(this, "code"));
            json.put("VersionName", MailApp.getVersion(this, "name"));

            // Any failure while building or sending the report is swallowed, and the screen then
            // stays open with no reply to act on.
            new Async(this, this).setPath(Api.caughtException).setData(json.toString()).execute();

        } catch (Exception e) {
            e.getStackTrace();
        }


    }

    @Override
    protected void ResponseVo(final Object obj, Api path) {
        // handleData already drops null results, so the process is terminated only after a
        // non-null reply arrives.
        if (obj != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A reply that isn't a String throws here; the exception is caught and the
                        // process is still killed below.
                        String ID = (String) obj;
                        Preference.setInfo(BugActivity.this, "ReportID", ID);
                        Log.e("EEEEEE", "1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Killing the process ends the app at once.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                    BugActivity.this.finish();
                }
            });
        }
    }
}
