/*
 * Callbacks for a post view: list insert and delete by index, a sign-up count, a go flag and a
 * reload.
 */
package com.telririo.gospot.callup.view

interface ICallUpPostView {
    fun notifyInsertAt(index: Int)
    fun notifyDeleteAt(index: Int)
    fun setSignUpCount(count:Int)
    fun setGoState(go:Boolean)
    fun reloadData(more:Boolean)
}
