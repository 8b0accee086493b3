// Stand-in for Xiaomi MiPush's MiPushClient (a push service that can't be had): keeps the
// registration it is given; no register result follows.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {
    private static String appId;
    private static String appKey;

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
    }
}
