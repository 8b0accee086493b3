/*
 * Lets ChatListPresenter ask the chat list screen to redraw.
 */
package com.telririo.gospot.chat.view

interface IChatListView {
    fun reloadData()
}
