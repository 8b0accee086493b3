/*
 * Validates login input locally and, when both fields are non-blank, passes them to the shared
 * UserModel, showing a toast and closing the view on success.
 */
package com.telririo.gospot.account.presenter

import android.content.pm.PackageManager
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.account.view.ILoginView
import com.telririo.gospot.common.view.PushToast

class LoginPresenter {

    /**
     * Must be assigned before login is called; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mView: ILoginView

    private val mModel = UserModel.INSTANCE

    /**
     * 登录
     *
     * @param phone 手机号
     * @param pwd   用户密码
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun login(phone: String, pwd: String) {
        if (phone.isBlank()) {
            mView.showToast("请输入手机号码", PushToast.TYPE_ERROR)
            return
        }
        if (pwd.isBlank()) {
            mView.showToast("请输入密码", PushToast.TYPE_ERROR)
            return
        }
        mModel.login(phone, pwd) { success, msg ->
            if (success) {
                mView.showToast("登录成功", PushToast.TYPE_INFO)
                mView.close()
            } else {
                // A null failure message is ignored, so a failed login may show no toast.
                msg?.let {
                    mView.showToast(msg, PushToast.TYPE_ERROR)
                }
            }
        }
    }
}
