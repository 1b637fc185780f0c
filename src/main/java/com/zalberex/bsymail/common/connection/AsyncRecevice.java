/*
 * Sends one token or version request through DoPost.receiveConnection on a background thread and
 * reads the reply as a status string. The caller sets a path and data, then executes. No callback
 * is invoked; the only effect is on the stored UserToken preference.
 */
package com.zalberex.bsymail.common.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.enumerate.Api;

public class AsyncRecevice extends AsyncTask<String, String, String> {
    private Context context;
    private String data;
    private Api path;

    public interface ApiCallback {
        void handleData(Object data, Api path);
    }

    /**
     * The context serves both the request and the preference write in onPostExecute.
     */
    public AsyncRecevice(Context context) {
        this.context = context;
    }

    public AsyncRecevice setPath(Api path) {
        this.path = path;
        return this;
    }

    public AsyncRecevice setData(String data) {
        this.data = (data == null) ? "" : data;
        Log.d("data", this.data);
        return this;
    }

    protected String doInBackground(String... datas) {
        String j = null;
        // A null path throws NullPointerException; a path with no case leaves j null, so
        // onPostExecute changes nothing.
        switch (path) {
            case AddAppUserToken:
                j = DoPost.receiveConnection(Api.AddAppUserToken, this.data, context);
                break;
            case DelUserToken:
                j = DoPost.receiveConnection(Api.DelUserToken, this.data, context);
                break;
            case GetAppVer:
                j = DoPost.receiveConnection(Api.GetAppVer, this.data, context);
                break;
        }
        return j;
    }

    protected void onPostExecute(String data) {
        if (data != null) {
            try {
                Log.d("PPP", data);
                // Any body other than "200" or "204" clears the stored UserToken. A null body
                // leaves it unchanged.
                if (!data.equals("200") && !data.equals("204")) {
                    Preference.setInfo(context, "UserToken", "");
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
