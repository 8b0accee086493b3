package com.telririo.gospot.common.dao

/**
 * Declared in delivery order: unsent, unread, read.
 */
enum class MessageState {
    Unsend, // 未发送
    Unread, // 未读
    Read // 已读
}
