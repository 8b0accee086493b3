/*
 * Contract for a user-info screen: toasts a typed message and advances.
 */
package com.telririo.gospot.account.view

interface IBaseUserInfoView {
    fun showToast(msg: String, type: Int)
    fun goNext()
}
