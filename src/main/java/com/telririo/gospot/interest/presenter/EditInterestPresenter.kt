/*
 * Checks the user's picks, then sends interest add, update and delete requests to the shared
 * InterestModel and reports each result on the view. Only adding is checked first; update and
 * delete go straight to the model. Each model callback shows the returned message as a toast. On
 * success the toast is an info toast and the view is then closed; on failure it is an error toast
 * and the view stays open.
 */
package com.telririo.gospot.interest.presenter

import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.interest.model.InterestModel
import com.telririo.gospot.interest.view.IEditInterestView

class EditInterestPresenter(private val mView: IEditInterestView) {
    private val mModel = InterestModel.INSTANCE

    fun addUserInterest(typeId: Int, role: Int, year: Int) {
        // Negative values mean no choice was made. The checks run in order and stop at the first
        // that fails, so only one error toast appears.
        if (typeId < 0) {
            this.mView.showToast("请选择兴趣", PushToast.TYPE_ERROR)
        } else if (role < 0) {
            this.mView.showToast("请选择身份", PushToast.TYPE_ERROR)
        } else if (role == 1 && year < 0) {
            this.mView.showToast("请选择入圈时间", PushToast.TYPE_ERROR)
        } else {
            // The user id comes from SharedPreferencesUtils, and the first and last fields of the
            // DTO are sent as null.
            mModel.addUserInterest(
                UserInterestDTO(
                    null,
                    SharedPreferencesUtils.getUserId(),
                    role,
                    typeId,
                    year,
                    null
                )
            ) { isSuccess, msg ->
                if (isSuccess) {
                    this.mView.showToast(msg, PushToast.TYPE_INFO)
                    this.mView.close()
                } else {
                    this.mView.showToast(msg, PushToast.TYPE_ERROR)
                }
            }
        }
    }

    fun updateUserInterest(interest: UserInterestDTO) {
        mModel.updateUserInterest(interest) { isSuccess, msg ->
            if (isSuccess) {
                mView.showToast(msg, PushToast.TYPE_INFO)
                mView.close()
            } else {
                mView.showToast(msg, PushToast.TYPE_ERROR)
            }
        }
    }

    fun deleteUserInterest(id: Int) {
        mModel.deleteUserInterest(id) { isSuccess, msg ->
            if (isSuccess) {
                mView.showToast(msg, PushToast.TYPE_INFO)
                mView.close()
            } else {
                mView.showToast(msg, PushToast.TYPE_ERROR)
            }
        }
    }
}
