/*
 * A ListView that keeps an Activity for connectivity checks. In setView it shows either itself
 * with its empty view or a separate view, depending on whether a network is connected.
 */
package com.zalberex.bsymail.common.component;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MListView extends ListView {

    Button btnRetry;
    TextView txtTitle;
    Activity acty;

    public MListView(Context context) {
        super(context);
    }

    public MListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Use this instead of setAdapter(adapter) before setView or checkNetwork: acty is only set
     * here, and checkNetwork dereferences it.
     */
    public void setAdapter(ListAdapter adapter, Activity acty) {
        super.setAdapter(adapter);

        this.acty = acty;

    }


    /**
     * Offline, the list and EmptyView are hidden and view is shown; online, it is the reverse.
     */
    public void setView(View view, View EmptyView) {
        if (!checkNetwork()) {
            setVisibility(View.GONE);
            EmptyView.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
        }
    }

    public Boolean checkNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) acty.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network and counts as offline.
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void deferNotifyDataSetChanged() {
        super.deferNotifyDataSetChanged();

    }
}
