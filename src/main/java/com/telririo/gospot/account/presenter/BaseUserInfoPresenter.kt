/*
 * Sends a first-time edit of name and gender to the shared UserModel singleton and routes the
 * callback result back to the view.
 */
package com.telririo.gospot.account.presenter

import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.account.view.IBaseUserInfoView
import com.telririo.gospot.common.view.PushToast

class BaseUserInfoPresenter(val mView: IBaseUserInfoView) {

    private val mModel = UserModel.INSTANCE

    /**
     * 保存用户的基本信息，用户注册号之后的第一次编辑
     *
     * @param aka    用户的姓名
     * @param gender 用户的性别
     */
    fun setUserBaseInfo(aka: String, gender: Int) {
        mModel.setUserBaseInfo(aka, gender) { success, msg ->
            // todo  保存成功除了跳转页面外还要保存一份用户信息
            if (success) {
                mView.goNext()
            } else {
                // On failure the message is force-unwrapped, so the model must supply one whenever
                // success is false.
                mView.showToast(msg!!, PushToast.TYPE_ERROR)
            }
        }
    }

}
