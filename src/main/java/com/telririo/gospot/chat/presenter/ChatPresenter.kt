/*
 * Keeps messageList, one conversation's messages in display order, in step with an IChatView as
 * ChatModel callbacks arrive. Older pages are inserted at the front; unread, sent and pushed
 * messages are appended. Each change is followed by notifyInsert for the affected range.
 * setMessageReceiver installs or clears the model's handler for new incoming messages.
 */
package com.telririo.gospot.chat.presenter

import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.chat.view.IChatView
import com.telririo.gospot.common.dao.Message

class ChatPresenter(val view: IChatView) {
    val messageList = ArrayList<Message>()
    private val mModel = ChatModel.getInstance()

    fun getChatMsgList(from: Long) {
        val count = messageList.size
        mModel.getChatMsgList(from, count) {
            messageList.addAll(0, it)
            view.notifyInsert(0, it.size)
            // Only the first load scrolls to its newest message and then fetches unread messages,
            // so those are appended after the loaded history.
            if (count == 0) {
                view.scrollToPosition(it.size - 1)
                getUnreceivedMsg(from)
            }
            // A page shorter than mPageSize makes the view stop asking for more.
            if (it.size < mModel.mPageSize)
                view.noMoreData()
        }
    }

    private fun getUnreceivedMsg(from: Long) {
        mModel.getUnreadMsg(from) {
            val start = messageList.size
            messageList.addAll(it)
            view.scrollToPosition(messageList.size - 1)
            view.notifyInsert(start, it.size)
        }
    }

    fun setLocalMsgRead(from: Long) {
        mModel.setLocalMsgRead(from) {}
    }

    fun sendText(text: String, to: Long) {
        mModel.sendText(text, to) {
            messageList.add(it)
            val position = messageList.size - 1
            view.notifyInsert(position, 1)
            view.scrollToPosition(position)
        }
    }

    fun setMessageReceiver(userId: Long) {
        if (userId != 0L) {
            mModel.mUserId = userId
            mModel.mNewMessageHandler = {
                messageList.add(it)
                view.notifyInsert(messageList.size - 1, 1)
                view.scrollToPosition(messageList.size - 1)
            }
        } else {     // not chatting any more
            mModel.mUserId = 0
            mModel.mNewMessageHandler = null
        }
    }
}
