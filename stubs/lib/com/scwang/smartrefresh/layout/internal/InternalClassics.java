// Stand-in for SmartRefreshLayout's classic header/footer base: a centred status line that the
// SmartRefreshLayout shows while pulling, refreshing or loading, hidden otherwise. It keeps the
// finish duration (how long the finished state stays before it hides) and the arrow size.
package com.scwang.smartrefresh.layout.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public abstract class InternalClassics extends TextView {
    private int finishDuration = 500;
    private float drawableArrowSize = 20f;

    protected InternalClassics(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setVisibility(GONE);
    }

    public int getFinishDuration() {
        return finishDuration;
    }

    public void setFinishDuration(int finishDuration) {
        this.finishDuration = finishDuration;
    }

    public void setDrawableArrowSize(float size) {
        this.drawableArrowSize = size;
    }
}
