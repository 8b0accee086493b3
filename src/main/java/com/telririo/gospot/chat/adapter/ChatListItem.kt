package com.telririo.gospot.chat.adapter

/**
 * One conversation in the chat list: the other user ([from]), their aka and portrait, the last
 * message and its send time (ms), and how many of their messages are unread.
 */
class ChatListItem(
    val from: Long,
    var aka: String,
    var portrait: String,
    val content: String,
    val sendTime: Long,
    val unreadCount: Int
)
