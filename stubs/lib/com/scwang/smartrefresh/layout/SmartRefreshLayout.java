// Stand-in for SmartRefreshLayout (v1): a vertical layout of the header, content and footer that
// the layout declares, the content taking the room left. Pulling down (touch down, move, up) while
// the content is at its top, by at least the header height (60dp) times the trigger rate, starts a
// refresh and calls the refresh listener; the content scrolling to its end, or a pull up by the
// header height while it is there, starts a load-more and calls the load-more listener.
// finishRefresh / finishLoadMore / finishLoadMoreWithNoMoreData end them; no more data stops
// load-more until the next refresh starts.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.internal.InternalClassics;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends LinearLayout {
    private final float headerHeight;
    private ClassicsHeader header;
    private ClassicsFooter footer;
    private View content;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true;
    private float headerTriggerRate = 1f;
    private int reboundDuration = 300;
    private boolean refreshing;
    private boolean loading;
    private boolean noMoreData;
    private float downY;
    private boolean atTop;
    private boolean atBottom;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerHeight = 60 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ClassicsHeader) {
                header = (ClassicsHeader) child;
            } else if (child instanceof ClassicsFooter) {
                footer = (ClassicsFooter) child;
            } else if (content == null) {
                content = child;
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                params.height = 0;
                params.weight = 1;
                child.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
                    if (canLoadMore() && v.canScrollVertically(-1) && !v.canScrollVertically(1)) {
                        startLoadMore();
                    }
                });
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setEnableRefresh(boolean enable) {
        this.enableRefresh = enable;
    }

    public void setHeaderTriggerRate(float rate) {
        this.headerTriggerRate = rate;
    }

    public void setReboundDuration(int duration) {
        this.reboundDuration = duration;
    }

    public void finishRefresh() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        finish(header, ClassicsHeader.REFRESH_HEADER_FINISH);
    }

    public void finishLoadMore() {
        if (!loading) {
            return;
        }
        loading = false;
        finish(footer, "加载完成");
    }

    public void finishLoadMoreWithNoMoreData() {
        loading = false;
        noMoreData = true;
        status(footer, "没有更多数据了");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                atTop = content == null || !content.canScrollVertically(-1);
                atBottom = content == null || !content.canScrollVertically(1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dy > 0 && atTop && canRefresh()) {
                    status(header, dy >= headerHeight * headerTriggerRate ? "释放立即刷新" : "下拉可以刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dy >= headerHeight * headerTriggerRate && atTop && canRefresh()) {
                    startRefresh();
                } else if (-dy >= headerHeight && atBottom && canLoadMore()) {
                    startLoadMore();
                } else if (!refreshing) {
                    status(header, null);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!refreshing) {
                    status(header, null);
                }
                break;
            default:
                break;
        }
        super.dispatchTouchEvent(event);
        return true;
    }

    private boolean canRefresh() {
        return enableRefresh && refreshListener != null && !refreshing && !loading;
    }

    private boolean canLoadMore() {
        return loadMoreListener != null && !loading && !refreshing && !noMoreData;
    }

    private void startRefresh() {
        refreshing = true;
        noMoreData = false;
        status(footer, null);
        status(header, "正在刷新...");
        refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        loading = true;
        status(footer, "正在加载...");
        loadMoreListener.onLoadMore(this);
    }

    /** Shows the text on the header or footer, or hides it for null. */
    private static void status(InternalClassics view, String text) {
        if (view == null) {
            return;
        }
        if (text == null) {
            view.setVisibility(GONE);
        } else {
            view.setText(text);
            view.setVisibility(VISIBLE);
        }
    }

    /** Shows the finished text for the view's finish duration, then hides it. */
    private void finish(InternalClassics view, String text) {
        if (view == null) {
            return;
        }
        status(view, text);
        view.postDelayed(() -> {
            if (view == header ? !refreshing : !loading && !noMoreData) {
                status(view, null);
            }
        }, view.getFinishDuration());
    }
}
