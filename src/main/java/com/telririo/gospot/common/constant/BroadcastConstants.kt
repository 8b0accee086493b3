/*
 * String keys for login, logout, profile, interest, portrait, call and new chat message events,
 * each equal to its constant's name.
 */
package com.telririo.gospot.common.constant

class BroadcastConstants {
    companion object {
        const val LOGIN = "LOGIN"
        const val LOGOUT = "LOGOUT"
        const val USER_INFO_CHANGE = "USER_INFO_CHANGE"
        const val INTEREST_CHANGE = "INTEREST_CHANGE"
        const val PORTRAIT_CHANGE = "PORTRAIT_CHANGE"
        const val CALL_UP = "CALL_UP"
        const val CHAT_NEW_MESSAGE = "CHAT_NEW_MESSAGE"
    }
}
