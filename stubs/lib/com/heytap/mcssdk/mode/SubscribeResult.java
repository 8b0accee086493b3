// Stand-in for OPPO push's SubscribeResult: one entry of a tag/alias/account result (the app reads
// none of it).
package com.heytap.mcssdk.mode;

public class SubscribeResult {
}
