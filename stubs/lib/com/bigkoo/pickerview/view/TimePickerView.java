// Stand-in for Android-PickerView's TimePickerView: a NumberPicker column for each of year, month,
// day, hour, minute and second that the type selects, kept within the range (each column's bounds
// follow the columns before it); confirm calls OnTimeSelectListener with the date, the columns not
// shown keeping the values of the date it started at.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps one value per calendar field in values. refresh walks the fields from year to second and
 * bounds each by start or end only while every earlier field equals that bound: with start in
 * March 2020, the month column starts at 03 only when the year is 2020. The refreshing flag stops
 * the setValue override and the change listener from re-entering refresh, and ready stops the
 * constructor's first refresh from reading pickers whose values are not yet set.
 */
public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final OnTimeSelectListener listener;
    private final Calendar start;
    private final Calendar end;
    private final int[] values = new int[FIELDS.length];
    private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
    private boolean refreshing;
    private boolean ready;

    public TimePickerView(Context context, OnTimeSelectListener listener, int cancelColor, int submitColor,
                          int outSideColor, boolean[] type, Calendar start, Calendar end, Calendar date) {
        super(context, cancelColor, submitColor, outSideColor);
        this.listener = listener;
        this.start = start;
        this.end = end;
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = date.get(FIELDS[i]);
            if (i < type.length && type[i]) {
                pickers[i] = column(i);
                addColumn(pickers[i]);
            }
        }
        refresh();
        ready = true;
    }

    private NumberPicker column(int index) {
        NumberPicker picker = new NumberPicker(context) {
            @Override
            public void setValue(int value) {
                super.setValue(value);
                refresh();
            }
        };
        picker.setFormatter(index == 0 ? String::valueOf
                : index == 1 ? v -> String.format(Locale.ROOT, "%02d", v + 1)
                : v -> String.format(Locale.ROOT, "%02d", v));
        picker.setOnValueChangedListener((p, oldValue, newValue) -> refresh());
        return picker;
    }

    /** Reads the columns and bounds each by the range, given the values before it. */
    private void refresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            boolean atStart = true;
            boolean atEnd = true;
            for (int i = 0; i < FIELDS.length; i++) {
                int field = FIELDS[i];
                NumberPicker picker = pickers[i];
                if (picker != null && ready) {
                    values[i] = picker.getValue();
                }
                int min = atStart ? start.get(field) : calendar.getActualMinimum(field);
                int max = atEnd ? end.get(field) : calendar.getActualMaximum(field);
                values[i] = Math.max(min, Math.min(max, values[i]));
                calendar.set(field, values[i]);
                atStart = atStart && values[i] == start.get(field);
                atEnd = atEnd && values[i] == end.get(field);
                if (picker != null) {
                    picker.setMinValue(min);
                    picker.setMaxValue(max);
                    picker.setValue(values[i]);
                    picker.setWrapSelectorWheel(false);
                }
            }
        } finally {
            refreshing = false;
        }
    }

    @Override
    protected void onSubmit(View v) {
        refresh();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        for (int i = 0; i < FIELDS.length; i++) {
            calendar.set(FIELDS[i], values[i]);
        }
        listener.onTimeSelect(calendar.getTime(), v);
    }
}
