// Stand-in for Android-PickerView's picker frame: a dialog filling the window in the outside
// colour, with a panel at the bottom holding a "取消" (cancel) and a "确定" (confirm) button and a
// row of android.widget.NumberPicker columns. A tap outside the panel or on cancel closes it;
// confirm hands the choice to the subclass, then closes it.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public abstract class BasePickerView {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    protected final Context context;
    private final Dialog dialog;
    private final LinearLayout columns;

    protected BasePickerView(Context context, int cancelColor, int submitColor, int outSideColor) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setTextColor(cancelColor);
        cancel.setOnClickListener(v -> dialog.dismiss());
        Button submit = new Button(context);
        submit.setText("确定");
        submit.setTextColor(submitColor);
        submit.setOnClickListener(v -> {
            onSubmit(v);
            dialog.dismiss();
        });
        LinearLayout bar = new LinearLayout(context);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, WRAP, 1f));
        bar.addView(submit, new LinearLayout.LayoutParams(0, WRAP, 1f));

        columns = new LinearLayout(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        panel.addView(bar, new LinearLayout.LayoutParams(MATCH, WRAP));
        panel.addView(columns, new LinearLayout.LayoutParams(MATCH, WRAP));

        FrameLayout outside = new FrameLayout(context);
        outside.setBackgroundColor(outSideColor);
        outside.setOnClickListener(v -> dialog.dismiss());
        outside.addView(panel, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        dialog.setContentView(outside);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH, MATCH);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /** Adds a column; the subclass sets its range. */
    protected void addColumn(NumberPicker picker) {
        columns.addView(picker, new LinearLayout.LayoutParams(0, WRAP, 1f));
    }

    public void show() {
        dialog.show();
    }

    protected abstract void onSubmit(View v);
}
