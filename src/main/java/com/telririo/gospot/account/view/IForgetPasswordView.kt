/*
 * Contract for password reset: toasts, code button state, countdown and next step.
 */
package com.telririo.gospot.account.view

interface IForgetPasswordView {
    fun showToast(msg: String, type: Int)
    fun enableCodeBtn(enable: Boolean)
    fun startCountDown()
    fun goNext()
}
