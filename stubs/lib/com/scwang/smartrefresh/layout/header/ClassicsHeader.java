// Stand-in for SmartRefreshLayout's ClassicsHeader: the refresh status line above the content.
// REFRESH_HEADER_FINISH is the text shown when a refresh finishes, for every header.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.internal.InternalClassics;

public class ClassicsHeader extends InternalClassics {
    public static String REFRESH_HEADER_FINISH = "刷新完成";

    private boolean enableLastTime = true;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableLastTime(boolean enable) {
        this.enableLastTime = enable;
    }
}
