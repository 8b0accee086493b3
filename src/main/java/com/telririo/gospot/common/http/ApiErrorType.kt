package com.telririo.gospot.common.http

/**
 * The errors NetResponseObserver maps HTTP statuses and network failures to, each with its code
 * and the message shown to the user.
 */
enum class ApiErrorType(val code: Int, private val message: String) {
    INTERNAL_SERVER_ERROR(500, "服务器出错了"),
    BAD_GATEWAY(502, "服务器暂时无法访问"),
    NOT_FOUND(404, "请求的地址不存在"),
    CONNECTION_TIMEOUT(408, "网络连接超时"),
    NETWORK_NOT_CONNECT(499, "网络未连接"),
    UNEXPECTED_ERROR(700, "未知错误");

    fun getApiErrorModel(): ApiErrorModel {
        return ApiErrorModel(code, message)
    }
}
