// Stand-in for Android-PickerView's OptionsPickerView: one to three linked NumberPicker columns
// (the second column lists the items of the first column's choice, the third those of the first
// two); confirm calls OnOptionsSelectListener with the chosen indices.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private List<?> options1;
    private List<?> options2;
    private List<?> options3;
    private boolean linking;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, int cancelColor, int submitColor,
                             int outSideColor) {
        super(context, cancelColor, submitColor, outSideColor);
        this.listener = listener;
    }

    public void setPicker(List<? extends T> options1) {
        setPicker(options1, null, null);
    }

    public void setPicker(List<? extends T> options1, List<? extends List<? extends T>> options2) {
        setPicker(options1, options2, null);
    }

    public void setPicker(List<? extends T> options1, List<? extends List<? extends T>> options2,
                          List<? extends List<? extends List<? extends T>>> options3) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        int count = options3 != null ? 3 : options2 != null ? 2 : 1;
        for (int i = 0; i < count; i++) {
            if (pickers[i] == null) {
                pickers[i] = column(i);
                addColumn(pickers[i]);
            }
        }
        linking = true;
        try {
            for (int i = 0; i < count; i++) {
                fill(i);
            }
        } finally {
            linking = false;
        }
    }

    private NumberPicker column(int index) {
        NumberPicker picker = new NumberPicker(context) {
            @Override
            public void setValue(int value) {
                super.setValue(value);
                relink(index);
            }
        };
        picker.setOnValueChangedListener((p, oldValue, newValue) -> relink(index));
        return picker;
    }

    /** Refills the columns after the one whose choice changed. */
    private void relink(int changed) {
        if (linking) {
            return;
        }
        linking = true;
        try {
            for (int i = changed + 1; i < pickers.length && pickers[i] != null; i++) {
                fill(i);
            }
        } finally {
            linking = false;
        }
    }

    private void fill(int index) {
        List<?> items = index == 0 ? options1
                : index == 1 ? (List<?>) at(options2, value(0))
                : (List<?>) at((List<?>) at(options3, value(0)), value(1));
        int size = items == null ? 0 : items.size();
        String[] labels = new String[Math.max(1, size)];
        labels[0] = "";
        for (int i = 0; i < size; i++) {
            // Labels always come from String.valueOf, unlike Android-PickerView, which shows
            // getPickerViewText() for items that implement IPickerViewData.
            labels[i] = String.valueOf(items.get(i));
        }
        NumberPicker picker = pickers[index];
        int old = picker.getValue();
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(Math.min(old, labels.length - 1));
        picker.setWrapSelectorWheel(false);
    }

    private static Object at(List<?> list, int index) {
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private int value(int index) {
        return pickers[index] == null ? 0 : pickers[index].getValue();
    }

    @Override
    protected void onSubmit(View v) {
        listener.onOptionsSelect(value(0), value(1), value(2), v);
    }
}
