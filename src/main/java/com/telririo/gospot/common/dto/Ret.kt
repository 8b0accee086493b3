package com.telririo.gospot.common.dto

/**
 * The server's envelope: res is a numeric string, SUCCESS on success ("401" and "403" mean an
 * expired or forbidden session), msg the server's message and data the payload.
 */
class Ret<T>(val res: String, val msg: String? = null, val data: T? = null) {

    val isSuccess: Boolean
        get() = res == SUCCESS

    companion object {
        const val SUCCESS = "200"
    }
}
