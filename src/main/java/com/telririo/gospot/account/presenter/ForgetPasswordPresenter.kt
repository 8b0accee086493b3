/*
 * Drives the forgot-password flow: it requests an SMS code for a phone number, then resets the
 * password with that phone, the new password and the code through the shared UserModel.
 */
package com.telririo.gospot.account.presenter

import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.account.view.IForgetPasswordView
import com.telririo.gospot.common.view.PushToast

class ForgetPasswordPresenter(val mView: IForgetPasswordView) {

    private val mModel = UserModel.INSTANCE

    /**
     * 获取验证码
     *
     * @param phone 手机号
     */
    fun getCode(phone: String) {
        mModel.getSmsCode(phone, "1") { success, msg ->
            if (success) {
                mView.showToast("验证码已发送", PushToast.TYPE_INFO)
                // The countdown starts only once the model reports success; on failure
                // enableCodeBtn(true) lets the user request again.
                mView.startCountDown()
            } else {
                mView.showToast(msg!!, PushToast.TYPE_ERROR)
                mView.enableCodeBtn(true)
            }
        }
    }

    /**
     * 设置密码
     *
     * @param phone 手机号
     * @param pwd   密码
     * @param code  验证码
     */
    fun submit(phone: String, pwd: String, code: String) {
        mModel.resetPassword(phone, pwd, code) { success, msg ->
            if (success) {
                mView.showToast("设置密码成功", PushToast.TYPE_INFO)
                // goNext runs only after a successful reset, following the confirmation toast.
                mView.goNext()
            } else {
                mView.showToast(msg!!, PushToast.TYPE_ERROR)
            }
        }
    }
}
