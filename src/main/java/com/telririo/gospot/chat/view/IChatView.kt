/*
 * View operations ChatPresenter calls after changing its messageList.
 */
package com.telririo.gospot.chat.view

interface IChatView {

    fun noMoreData()

    fun notifyInsert(start: Int, count: Int)

    fun scrollToPosition(position: Int)
}
