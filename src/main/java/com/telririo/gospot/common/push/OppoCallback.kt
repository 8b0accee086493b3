/*
 * Handles OPPO push SDK callbacks by uploading the register ID with the device brand once
 * registration succeeds. Every other callback has an empty body. Unlike the Huawei and Xiaomi
 * paths, it neither saves the ID locally nor checks login state before uploading, so an upload can
 * happen while logged out.
 */
package com.telririo.gospot.common.push

import com.heytap.mcssdk.callback.PushCallback
import com.heytap.mcssdk.mode.SubscribeResult
import com.orhanobut.logger.Logger
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.common.util.SystemUtils

/**
 * 仅关注注册结果
 */
class OppoCallback : PushCallback {
    override fun onRegister(responseCode: Int, registerID: String?) {
        // A response code of 0 is the only case treated as success; any other code is dropped
        // without logging or retrying.
        if (responseCode == 0) {
            Logger.d("oppo push id:$registerID")
            // registerID is nullable here, so the !! throws if the SDK reports success without an
            // ID.
            ChatModel.getInstance().uploadToken(registerID!!, SystemUtils.getDeviceBrand())
        }
    }

    /**
     * The remaining overrides exist only to satisfy the PushCallback interface, and their results
     * are discarded.
     */
    override fun onUnRegister(responseCode: Int) {

    }

    override fun onGetPushStatus(responseCode: Int, status: Int) {

    }

    override fun onGetNotificationStatus(responseCode: Int, status: Int) {

    }

    override fun onSetPushTime(responseCode: Int, time: String?) {

    }

    override fun onGetUserAccounts(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }

    override fun onSetUserAccounts(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }

    override fun onUnsetUserAccounts(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }

    override fun onGetTags(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }

    override fun onSetTags(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }

    override fun onUnsetTags(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }

    override fun onGetAliases(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }

    override fun onSetAliases(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }

    override fun onUnsetAliases(responseCode: Int, list: MutableList<SubscribeResult>?) {

    }
}
