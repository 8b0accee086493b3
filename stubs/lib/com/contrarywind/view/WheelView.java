// Stand-in for the contrarywind WheelView: shows its adapter's items in rows around the selected
// one, which sits in the middle row (an even visible count gets one more row so there is a middle).
// Dragging moves the selection by the rows dragged; tapping a row selects it. Cyclic wheels wrap
// around, others stop at the ends. The listener is called when the selection changes.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private WheelAdapter<?> adapter;
    private OnItemSelectedListener listener;
    private int visibleCount = 5;
    private boolean cyclic = true;
    private int selected;
    private float downY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public WheelAdapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(WheelAdapter<?> adapter) {
        this.adapter = adapter;
        selected = 0;
        requestLayout();
        invalidate();
    }

    public void setItemsVisibleCount(int count) {
        this.visibleCount = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private int rows() {
        return visibleCount % 2 == 0 ? visibleCount + 1 : Math.max(1, visibleCount);
    }

    private float rowHeight() {
        return paint.getTextSize() * 2;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(Math.round(rows() * rowHeight()), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        int middle = rows() / 2;
        float top = (getHeight() - rows() * rowHeight()) / 2;
        for (int row = 0; row < rows(); row++) {
            int index = selected + row - middle;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(row == middle ? Color.BLACK : Color.GRAY);
            float baseline = top + (row + 0.5f) * rowHeight() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(String.valueOf(adapter.getItem(index)), getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            // The selection moves only when the finger lifts, by whole rows dragged, with no
            // scrolling while dragging and no fling, unlike the library's wheel, which follows the
            // finger and keeps spinning after a fling.
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - downY;
                int steps;
                if (Math.abs(dy) > touchSlop) {
                    steps = -Math.round(dy / rowHeight());
                } else {
                    float top = (getHeight() - rows() * rowHeight()) / 2;
                    steps = (int) Math.floor((event.getY() - top) / rowHeight()) - rows() / 2;
                    performClick();
                }
                select(selected + steps);
                return true;
            default:
                return true;
        }
    }

    private void select(int index) {
        int count = count();
        if (count == 0) {
            return;
        }
        int next = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
        if (next != selected) {
            selected = next;
            invalidate();
            if (listener != null) {
                listener.onItemSelected(next);
            }
        }
    }
}
