/*
 * Base for the app's screens: it caches the MailApp and a progress dialog, and installs an
 * uncaught-exception handler each time an activity is created. After any setContentView call it
 * uses reflection to fill the subclass's view fields and wire their click listeners back to
 * mOnClick. It also has navigation helpers, action bar setup, a connectivity check and back-stack
 * queries used by subclasses.
 */
package com.zalberex.bsymail.activity.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.common.UncaughtExceptionHandler;
import com.zalberex.bsymail.common.enumerate.Api;
import com.zalberex.bsymail.fragment.common.bind.BindBoard;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    public BindBoard board = null;

    public Queue<Api> queueProcess = new LinkedList<Api>();

    public final int REQUEST_CODE = 888;       //啟動其他Activity時，進行訪問的id

    public ProgressDialog progressBarDialog;
    protected MailApp mApp;
    /**
     * Refers to the current activity, for use inside anonymous classes and as the Context argument
     * in calls such as Preference.getInfo.
     */
    protected BaseActivity me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MailApp) getApplicationContext();
        // 方便使用目前所在的Activity
        me = this;
        progressBarDialog = mApp.progressBar(this);
        // Replaces the process-wide default handler, so the most recently created activity's
        // handler is the active one.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
    }


    @Override
    public void setContentView(int layoutResID) {
        // Inflating here and delegating to setContentView(View) means the view binding runs for
        // both overloads.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }


    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        inject();
    }


    /**
     * Matches each field declared directly on the runtime subclass to a view id of the same name,
     * so a field named editMail binds to R.id.editMail; fields of superclasses are not scanned.
     */
    private void inject() {
        Class<?> clzz = getClass();
        Field[] fields = clzz.getDeclaredFields();
        Resources res = getResources();
        String packageName = getPackageName();
        for (Field field : fields) {
            int viewId = res.getIdentifier(field.getName(), "id", packageName);
            // getIdentifier returns 0 when no id of that name exists, so fields that aren't views
            // are skipped.
            if (viewId != 0) {
                field.setAccessible(true);
                try {
                    View v = findViewById(viewId);
                    // An id may exist in resources but not in this layout; the field then stays
                    // unset.
                    if (v == null) {
                        continue;
                    }
                    field.set(this, v);
                    // Button is a TextView subclass, so it also matches the TextView test; clicks
                    // on each matching view are sent to onClick and then to mOnClick.
                    if (Button.class.isAssignableFrom(field.getType())
                            || LinearLayout.class.isAssignableFrom(field.getType())
                            || TextView.class.isAssignableFrom(field.getType())
                            || ImageButton.class.isAssignableFrom(field.getType())) {
                        field.getType().getMethod("setOnClickListener", View.OnClickListener.class).invoke(v, this);
                    } else if (ListView.class.isAssignableFrom(field.getType())) {
                        // The listener passed is this activity, so the call only succeeds when the
                        // subclass implements OnItemClickListener; reflection errors are caught
                        // and printed, and the loop carries on.
                        field.getType().getMethod("setOnItemClickListener", AdapterView.OnItemClickListener.class).invoke(v, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                field.setAccessible(false);
            }
        }
    }

    protected abstract void mOnClick(View v);

    /**
     * With isfinish true the current screen is closed after the new one starts, as LoginActivity
     * does when a ServerKey is already stored.
     */
    public void toIntent(Class c, boolean isfinish, Bundle bundle) {
        Intent intent = new Intent(this, c);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        if (isfinish) {
            finish();
        }
    }

    public void toIntentClearTop(Class c) {
        Intent intent = new Intent(this, c);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so the target
        // becomes the only screen and Back cannot return to the old ones.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * showUp toggles the up button, title goes in the bar, showBar shows or hides the bar.
     * setSupportActionBar must be called first, or getSupportActionBar() returns null.
     */
    protected void setActionbarState(boolean showUp, String title, boolean showBar) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
        getSupportActionBar().setHomeButtonEnabled(showUp);
        getSupportActionBar().setTitle(title);
        if (showBar) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    public MailApp getApp() {
        return mApp;
    }

    public ProgressDialog getProgressBarDialog() {
        return progressBarDialog;
    }


    @Override
    public void onClick(View v) {
        this.mOnClick(v);
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    public Boolean checkNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        } else {
            // 网络不可用
            return false;
        }
    }

    /**
     * 判断BackStack的数量
     */
    protected int getFgCount() {
        // Counts back-stack entries, so valid indexes for getFgTag run from 0 to this count minus
        // 1.
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    /**
     * 取得Fragmnet的Tag
     */
    protected String getFgTag(int at) {
        // Returns the name given when the entry was added to the back stack; an index outside that
        // range throws.
        return getSupportFragmentManager().getBackStackEntryAt(at).getName();
    }

}
