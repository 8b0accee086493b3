/*
 * Contract for an edit-profile screen: toasts a message and shows a head image path.
 */
package com.telririo.gospot.account.view

interface IEditUserInfoView {
    fun showToast(msg: String, type: Int)
    fun setHead(path: String)
}
