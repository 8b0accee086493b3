/*
 * Submits a new call-up through the shared BottomModel. On success it shows the server message and
 * closes the view; on failure it shows the error and leaves the view open so the user can retry.
 */
package com.telririo.gospot.callup.presenter

import com.telririo.gospot.callup.view.ICallUpView
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.model.BottomModel

class CallUpPresenter(val mView: ICallUpView) {

    private val bottomModel = BottomModel.INSTANCE

    fun call(theme: String, type: Int, time: String, no: String) {
        bottomModel.callUp(theme, type, time, no) { success, msg ->
            if (success) {
                PushToast.INSTANCE.showInfo(msg)
                mView.close()
            } else {
                PushToast.INSTANCE.showError(msg)
            }
        }
    }
}
