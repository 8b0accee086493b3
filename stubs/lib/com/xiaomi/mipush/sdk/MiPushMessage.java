// Stand-in for Xiaomi MiPush's MiPushMessage: a pushed message (the app reads none of it).
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
