/*
 * Wraps a date-set callback so it also reports the integer id given at construction; one
 * MDateSetListener can then serve several pickers and tell them apart by that id, with year, month
 * and day forwarded unchanged.
 */
package com.zalberex.bsymail.common.component;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

public class MDatePickerDialog implements DatePickerDialog.OnDateSetListener {

    private int id;
    private MDateSetListener mDateSetListener;

    public MDatePickerDialog(int id, MDateSetListener mDateSetListener) {
        this.id = id;
        this.mDateSetListener = mDateSetListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mDateSetListener.onDateSetListener(view, year, monthOfYear, dayOfMonth, id);
    }

    public interface MDateSetListener {
        void onDateSetListener(DatePicker view, int year, int monthOfYear, int dayOfMonth, int id);
    }


}
