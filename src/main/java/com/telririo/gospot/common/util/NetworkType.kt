/*
 * Lists the four network states: wifi, mobile, unknown and no connection.
 */
package com.telririo.gospot.common.util

enum class NetworkType {
    /**
     * wifi网络
     */
    NETWORK_WIFI,

    /**
     * 移动网络
     */
    NETWORK_MOBILE,

    /**
     * 未知网络
     */
    NETWORK_UNKNOWN,

    /**
     * 无网络
     */
    NETWORK_NO
}
