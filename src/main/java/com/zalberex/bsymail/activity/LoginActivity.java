/*
 * Shows the login screen and signs the user in, but first handles any update download left pending
 * in preferences. onCreate either starts DownloadService and closes the screen, or falls through
 * to the form; when a ServerKey is already stored it jumps straight to MainActivity. A tap on the
 * login button picks a baseurl preference from the mail domain and posts URL-encoded credentials
 * through Async. The reply reaches ResponseVo by way of AsyncActivity.handleData, and a successful
 * reply stores the key and e-mail before clearing the task to MainActivity.
 */
package com.zalberex.bsymail.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.R;
import com.zalberex.bsymail.activity.common.AsyncActivity;
import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.connection.Async;
import com.zalberex.bsymail.common.connection.DownloadService;
import com.zalberex.bsymail.common.enumerate.Api;
import com.zalberex.bsymail.common.enumerate.Tag;
import com.zalberex.bsymail.model.LoginVo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginActivity extends AsyncActivity {

    // Views are bound by field name in BaseActivity.inject()
    Button loginBtn;
    EditText editMail;
    EditText editPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty downloadurl means an update is waiting; in both branches the value is
        // cleared afterwards, so this block runs at most once per stored URL.
        if (!TextUtils.isEmpty(Preference.getInfo(this.getApplicationContext(), "downloadurl"))) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();

            // With a network, the URL is passed to DownloadService in the "URL" extra and the
            // method returns before any layout is set, so no login form is shown.
            if (((MailApp) getApplicationContext()).checkNetwork(this, null)) {
                String URL = Preference.getInfo(this.getApplicationContext(), "downloadurl");
                Intent intent = new Intent(LoginActivity.this, DownloadService.class);
                Bundle bundle = new Bundle();
                bundle.putString("URL", URL);
                intent.putExtras(bundle);
                startService(intent);
                this.finish();
                Toast.makeText(getApplicationContext(), getString(R.string.app_name) + " " + getString(R.string.app_update), Toast.LENGTH_LONG).show();
                Preference.setInfo(this.getApplicationContext(), "downloadurl", "");
                return;
            }
            // Without a network the stored URL is still dropped, and the login form is built as
            // usual.
            Toast.makeText(getApplicationContext(), getString(R.string.net_weak_check), Toast.LENGTH_LONG).show();
            Preference.setInfo(this.getApplicationContext(), "downloadurl", "");
        }
        // This goes through BaseActivity.setContentView, which binds loginBtn, editMail and
        // editPwd by field name and makes the button report clicks to mOnClick.
        setContentView(R.layout.activity_login);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionbarState(false, getString(R.string.app_name), true);
        // A stored ServerKey means the user is already logged in; finish() only schedules closing,
        // so the e-mail field below is still filled in.
        if (!"".equals(Preference.getInfo(me, "ServerKey"))) {
            toIntent(MainActivity.class, true, null);
        }
        editMail.setText(Preference.getInfo(me, "Email"));
    }

    @Override
    protected void mOnClick(View v) {
        String data = "";
        switch (v.getId()) {
            case R.id.loginBtn:
                if (mApp.checkEditValue(editMail, this) && mApp.checkEditValue(editPwd, this)) {

                    if (mApp.checkMailFormat(editMail, this)) {
                        String[] strs = editMail.getText().toString().split("@");
                        if (strs.length > 1) {
                            if (strs[1].equals("corp-one.example")) {
                                Preference.setInfo(this, "baseurl", "bestyield");
                            } else if (strs[1].equals("division-b.example")) {
                                Preference.setInfo(this, "baseurl", "nb");
                            } else {
                                Preference.setInfo(this, "baseurl", "eip");
                            }
                        } else {
                            Preference.setInfo(this, "baseurl", "eip");
                        }
                        // The user name and the password are URL-encoded.
                        data = "userName=" + urlEncode(editMail.getText().toString()) + "&password=" + urlEncode(editPwd.getText().toString());
                        // The request runs asynchronously; its parsed result comes back through
                        // handleData into ResponseVo below with path Login.
                        new Async(this, this).setPath(Api.Login).setData(data).execute();
                    }
                }
            default:
                break;
        }
    }

    @Override
    protected void ResponseVo(Object obj, Api path) {

        switch (path) {
            // 顯示訊息視窗
            case Login:
                // On success, vo.getResult() becomes the ServerKey that onCreate checks on the
                // next start; on failure the server's description is shown in a warning dialog and
                // the stored key is left unchanged.
                LoginVo vo = (LoginVo) obj;
                if (vo.isSuccess()) {
                    Preference.setInfo(me, "ServerKey", vo.getResult());
                    Preference.setInfo(me, "Email", editMail.getText().toString());
                    toIntentClearTop(MainActivity.class);
                } else {
                    MailApp.commonDialog(this, vo.getDescription(), Tag.Warning, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Encodes as application/x-www-form-urlencoded in UTF-8, so "a b@c" becomes "a+b%40c"; the
     * result is null only if the encoding throws.
     */
    public static String urlEncode(String data) {
        String temp = null;
        try {
            temp = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return temp;
    }

}
