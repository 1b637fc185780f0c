/*
 * Shows each SenderVo as a row with its name and a delete icon, inside the RecyclerView passed in.
 * Taps on the icon go to the context, which must implement RecyclerViewClickListener, along with
 * the row's current adapter position and that RecyclerView; the adapter does not change data
 * itself.
 */
package com.zalberex.bsymail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberex.bsymail.R;
import com.zalberex.bsymail.common.component.RecyclerViewClickListener;
import com.zalberex.bsymail.model.SenderVo;

import java.util.List;

public class SenderAdapter extends RecyclerView.Adapter<SenderAdapter.ContactViewHolder> {

    private RecyclerViewClickListener listener;
    Bitmap bitmap = null;
    private List<SenderVo> data;
    private RecyclerView recycleList;
    private String tag;
    public Context context;

    public SenderAdapter(List<SenderVo> data, Context context, RecyclerView recycleList) {
        this.data = data;
        this.context = context;
        // A context that does not implement RecyclerViewClickListener makes this cast throw
        // ClassCastException; a null context leaves listener null, and taps are then ignored.
        this.listener = (RecyclerViewClickListener) context;
        this.recycleList = recycleList;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder contactViewHolder, int i) {
        final SenderVo item = data.get(i);
        contactViewHolder.txtName.setText(item.getName());
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false: the RecyclerView attaches the row itself, and the parent still
        // supplies the layout params.
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.common_sender, viewGroup, false);
        return new ContactViewHolder(itemView);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        protected ImageView imgDelete;
        protected TextView txtName;

        public ContactViewHolder(View v) {
            super(v);
            imgDelete = v.findViewById(R.id.imgDelete);
            txtName = v.findViewById(R.id.txtName);

            // Set once per holder; the position is read when the tap happens, so it follows the
            // row after moves, and it can be RecyclerView.NO_POSITION while the row is being
            // removed.
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onViewClicked(v, getAdapterPosition(), recycleList);
                }
            });
        }
    }
}
