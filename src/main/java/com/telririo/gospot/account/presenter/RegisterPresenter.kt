/*
 * Drives sign-up: it requests an SMS code from the shared UserModel, then registers phone,
 * password and code and passes the returned user id and token to the view's next step.
 */
package com.telririo.gospot.account.presenter

import android.content.pm.PackageManager
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.account.view.IRegisterView
import com.telririo.gospot.common.view.PushToast

class RegisterPresenter {

    /**
     * Assign before calling getCode or register; as a lateinit property it throws if read unset.
     */
    lateinit var mView: IRegisterView

    private val mModel = UserModel.INSTANCE

    /**
     * 验证码获取
     */
    fun getCode(phone: String) {
        mModel.getSmsCode(phone, "0") { success, msg ->
            if (success) {
                mView.showToast("验证码已发送", PushToast.TYPE_INFO)
                mView.startCountDown()
            } else {
                mView.showToast(msg!!, PushToast.TYPE_ERROR)
                mView.enableCodeBtn(true)
            }
        }
    }

    /**
     * 注册
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun register(phone: String, password: String, code: String) {
        mModel.register(phone, password, code) { success, msg, data ->
            if (success) {
                mView.showToast("成功注册，开启你的街头生涯", PushToast.TYPE_INFO)
                // data is force-unwrapped here, so a successful register must deliver it with
                // userId and token.
                mView.goNext(data!!.userId, data.token)
            } else {
                mView.showToast(msg!!, PushToast.TYPE_ERROR)
            }
        }
    }

}
