/*
 * Click callbacks for list rows: a whole row by position, or a view within it.
 */
package com.zalberex.bsymail.common.component;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface RecyclerViewClickListener {
    public void onRowClicked(int position);

    public void onViewClicked(View view, int position, RecyclerView rview);
}
