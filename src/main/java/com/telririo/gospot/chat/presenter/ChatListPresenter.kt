/*
 * Fills mList with chat history from the shared ChatModel and has the view reload, then requests
 * user info for those items and reloads again only when that callback passes true.
 */
package com.telririo.gospot.chat.presenter

import com.telririo.gospot.chat.adapter.ChatListItem
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.chat.view.IChatListView

class ChatListPresenter(val view: IChatListView) {

    val mList = ArrayList<ChatListItem>()
    private val mModel = ChatModel.getInstance()

    fun getList() {
        mModel.getHistoryList {
            mList.clear()
            mList.addAll(it)
            view.reloadData()
            mModel.getAllUserInfo(mList) {
                if (it) view.reloadData()
            }
        }
    }
}
