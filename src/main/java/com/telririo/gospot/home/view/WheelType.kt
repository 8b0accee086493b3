/*
 * Wheel modes; click handling checks MINE and pushes the CALL_UP variants.
 */
package com.telririo.gospot.home.view

enum class WheelType {
    RECOMMEND, USER, LAUNCH_CALLUP, TRACE, MINE, CALL_UP_OWNER, CALL_UP
}
