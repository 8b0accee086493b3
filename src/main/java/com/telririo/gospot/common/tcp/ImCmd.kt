package com.telririo.gospot.common.tcp

/**
 * Requests pair with receipts: reg/regResult, send/sendResult, receive/receiveResult,
 * logout/logoutResult.
 */
enum class ImCmd {
    /**
     * token注册
     */
    reg,
    /**
     * 消息发送
     */
    send,
    /**
     * 消息发送回执
     */
    sendResult,
    /**
     * 消息推送
     */
    receive,
    /**
     * 消息推送回执
     */
    receiveResult,
    /**
     * 断开连接
     */
    disconnect,
    /**
     * 心跳
     */
    heartBeat,
    /**
     * token注册回执
     */
    regResult,
    /**
     * 登出
     */
    logout,
    /**
     * 登出回执
     */
    logoutResult
}
