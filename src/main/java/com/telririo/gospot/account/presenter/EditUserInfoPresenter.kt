/*
 * Connects the edit-profile screen to the shared UserModel, uploading a local portrait and saving
 * nickname, signature, birthday and city. Each model callback becomes a toast, info on success and
 * error on failure, with the same message text either way.
 */
package com.telririo.gospot.account.presenter

import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.account.view.IEditUserInfoView
import com.telririo.gospot.common.view.PushToast

class EditUserInfoPresenter(val mView: IEditUserInfoView) {

    private val mModel = UserModel.INSTANCE

    /**
     * 上传本地头像
     *
     * @param path 用户本地设备中的图片路径
     */
    fun uploadPortrait(path: String) {
        mModel.uploadPortrait(path) { success, msg ->
            if (success) {
                // The head is set from the local path passed in, since the callback returns only a
                // flag and a message.
                mView.setHead(path)
                mView.showToast(msg, PushToast.TYPE_INFO)
            } else {
                mView.showToast(msg, PushToast.TYPE_ERROR)
            }
        }
    }

    /**
     * 保存编辑的用户信息
     *
     * @param aka       用户昵称
     * @param signature 用户签名
     * @param birthday  用户生日
     * @param city      用户地址
     */
    fun saveUserInfo(aka: String, signature: String, birthday: String, city: String) {
        mModel.updateUserInfo(aka, signature, birthday, city) { success, msg ->
            if (success) {
                mView.showToast(msg, PushToast.TYPE_INFO)
            } else {
                mView.showToast(msg, PushToast.TYPE_ERROR)
            }
        }
    }
}
