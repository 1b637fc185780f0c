package com.zalberex.bsymail.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalberex.bsymail.R;
import com.zalberex.bsymail.common.component.Holder;
import com.zalberex.bsymail.model.FolderVo;

import java.util.ArrayList;

/**
 * Drawer rows: the folder name and its unread count, the selected folder highlighted.
 */
public class FolderAdapter extends BaseAdapter {

    private LayoutInflater inflate;
    private ArrayList<FolderVo> data;
    private Context mContext;

    public FolderAdapter(ArrayList<FolderVo> data, Context context) {
        this.data = data;
        this.mContext = context;
        this.inflate = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FolderVo getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflate.inflate(R.layout.common_folder, parent, false);
            holder = new ViewHolder(this, mContext, view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        FolderVo vo = getItem(position);
        holder.txtFolderName.setText(vo.getFolderName());
        holder.txtUnReadCount.setText(vo.getUnReadCount());
        holder.txtFolderName.setTypeface(vo.isSelectTag() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        view.setSelected(vo.isSelectTag());
        return view;
    }

    class ViewHolder extends Holder {
        TextView txtFolderName;
        TextView txtUnReadCount;

        public ViewHolder(BaseAdapter adapter, Context ctx, View baseView) {
            super(adapter, ctx, baseView);
        }
    }
}
