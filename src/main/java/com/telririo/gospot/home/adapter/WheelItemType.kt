/*
 * Lists the kinds of entry a WheelData can carry in its type.
 */
package com.telririo.gospot.home.adapter

enum class WheelItemType {
    USER,
    INTEREST,
    BADGE,
    AMBIENT,
    LAUNCH_CALLUP,

    FOOTPRINT,
    TRACE,
    ADD_INTEREST,
    CALL_UP_CHAT,
    CALL_UP_OWNER,
    CALL_UP
}
