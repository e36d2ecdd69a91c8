/*
 * Shows a date dialog that opens on today and passes the picked date to a listener as text,
 * together with the request code from the arguments.
 */
package com.welneto.maomao.common.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker dialog that reports the picked date as "yyyy-MM-dd" with the request code given to
 * newInstance.
 */
public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDatePickedListener {
        void onDateSet(String date, int requestCode);
    }

    private OnDatePickedListener listener;

    public static DatePickerFragment newInstance(int requestCode) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        // The code is stored in the arguments so it survives recreation of the fragment, unlike
        // the listener field.
        bundle.putInt("date_picker_tag", requestCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(OnDatePickedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (listener != null) {
            // The picker's month starts at zero, hence the +1: month 2 and day 5 become "-03-05".
            // Locale.US keeps the digits ASCII, and a missing code arrives as -1.
            listener.onDateSet(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth),
                    getArguments().getInt("date_picker_tag", -1));
        }
    }
}
