/*
 * Base ArrayAdapter for token suggestions whose Filter delegates searching to the abstract
 * searchObject, passing the view given at construction. Android runs performFiltering off the UI
 * thread and publishResults on it, so searchObject runs on a worker thread.
 */
package com.zalberex.kit.widget;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TokenAdapter<T> extends ArrayAdapter<T>  {

	private View view;
	public TokenAdapter(Context context, int resource, View view) {
		super(context, resource);
		this.view = view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence chars) {
				FilterResults result = new FilterResults();
				// Null or empty text skips searchObject and yields an empty result with count 0.
				if (chars != null && chars.length() > 0) {
					List<T> searchObjects = searchObject(chars.toString(),
							view);
					// searchObject must return a list, not null, because size is read directly.
					result.count = searchObjects.size();
					result.values = searchObjects;// 返回查找好的数据

				} else {
					result.values = new ArrayList<T>();
					result.count = 0;
				}
				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The old suggestions are cleared before new ones are added, so results replace
				// rather than accumulate.
				TokenAdapter.this.clear();
				if (results.count > 0) {
					addAll((Collection<? extends T>) (results.values));//添加数据
					TokenAdapter.this.notifyDataSetChanged();
				} else {
					// With no results the adapter is invalidated, not just notified, so attached
					// views drop the data.
					TokenAdapter.this.notifyDataSetInvalidated();
				}
			}

		};
	}

	
	protected abstract List<T> searchObject(String chars,View view);

}
