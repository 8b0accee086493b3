// Stand-in for OPPO push's PushManager (a push service that can't be had): no device supports it
// here, so isSupportPush answers false; register keeps its arguments.
package com.heytap.mcssdk;

import android.content.Context;

import com.heytap.mcssdk.callback.PushCallback;

public final class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private String appKey;
    private String appSecret;
    private PushCallback callback;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.callback = callback;
    }
}
