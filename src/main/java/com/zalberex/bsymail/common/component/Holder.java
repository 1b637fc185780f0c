/*
 * Base for list-row view holders: its constructor stores the adapter, context and row view, then
 * uses reflection to fill each field of the subclass with the row's view whose id resource has
 * that field's name.
 */
package com.zalberex.bsymail.common.component;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;

import java.lang.reflect.Field;

public class Holder {

    private BaseAdapter adapter;
    private Context context;

    protected View view;

    public Holder(BaseAdapter adapter, Context context, View view) {
        this.adapter = adapter;
        this.context = context;
        this.view = view;
        // Only the runtime class's own fields are scanned; a subclass field with an explicit
        // initializer is set after this and would overwrite the injected view.
        inject();
    }

    protected void inject() {
        Class<?> clzz = this.getClass();
        Field[] fields = clzz.getDeclaredFields();
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        for (Field field : fields) {
            int viewId = res.getIdentifier(field.getName(), "id", packageName);
            if (viewId == 0) {
                continue;
            }
            field.setAccessible(true);
            try {
                View v = view.findViewById(viewId);
                if (v == null) {
                    continue;
                }
                field.set(this, v);
            } catch (Exception e) {
                e.printStackTrace();
            }
            field.setAccessible(false);
        }
    }

}
