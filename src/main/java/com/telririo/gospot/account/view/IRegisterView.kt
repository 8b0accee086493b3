/*
 * Contract for registration: code button, countdown, and advancing with user id and token.
 */
package com.telririo.gospot.account.view

interface IRegisterView {
    fun showToast(msg: String, type: Int)
    fun enableCodeBtn(enable: Boolean)
    fun startCountDown()
    fun goNext(userId: Long, token: String)
}
