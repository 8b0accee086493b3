/*
 * Receives a new Huawei push token and always saves a non-null one locally, even when logged out,
 * but uploads it with the device brand only if it is non-blank and the user is logged in.
 */
package com.telririo.gospot.common.push

import com.huawei.hms.push.HmsMessageService
import com.orhanobut.logger.Logger
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.SystemUtils

class HWMessageService : HmsMessageService() {

    override fun onNewToken(token: String?) {
        Logger.d("hw push token:$token")
        token?.let { SharedPreferencesUtils.savePushToken(it) }
        if(token.isNullOrBlank() || !SharedPreferencesUtils.isLogin()){
            return
        }
        ChatModel.getInstance().uploadToken(token!!, SystemUtils.getDeviceBrand())
    }
}
