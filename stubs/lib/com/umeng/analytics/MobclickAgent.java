// Stand-in for Umeng's MobclickAgent (an analytics service): keeps the page collection mode.
package com.umeng.analytics;

public final class MobclickAgent {
    public enum PageMode { AUTO }

    private static PageMode pageCollectionMode;

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        pageCollectionMode = mode;
    }
}
