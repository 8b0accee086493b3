/*
 * Receives Xiaomi push callbacks. Every message and command override simply defers to the base
 * receiver, and only the registration result has its own handling. A successful register command's
 * first argument is saved locally as the push token. When that value is non-blank and the user is
 * logged in, it is also uploaded with the device brand through ChatModel, following the same steps
 * as the Huawei token path.
 */
package com.telririo.gospot.common.push

import android.content.Context
import com.orhanobut.logger.Logger
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.SystemUtils

class XMPushReceiver : PushMessageReceiver() {
    /**
     * These pass-through overrides add no behaviour beyond what the base receiver already does.
     */
    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageClicked(context, message)
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageArrived(context, message)
    }

    override fun onRequirePermissions(context: Context?, permissions: Array<out String>?) {
        super.onRequirePermissions(context, permissions)
    }

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        super.onReceivePassThroughMessage(context, message)
    }

    override fun onReceiveMessage(context: Context?, message: MiPushMessage?) {
        super.onReceiveMessage(context, message)
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        super.onCommandResult(context, message)
    }

    override fun onReceiveRegisterResult(context: Context, miPushCommandMessage: MiPushCommandMessage) {
        val command = miPushCommandMessage.command
        val args = miPushCommandMessage.commandArguments
        // The register ID arrives as the first command argument; a null or empty argument list
        // leaves it null, which skips the save step and returns before upload.
        val cmdArg1 = if (args != null && args.isNotEmpty()) args[0] else null
        if ("register" == command) {
            // resultCode is a Long, so success is compared against 0L; failed registrations and
            // other commands are ignored without logging.
            if (miPushCommandMessage.resultCode == 0L) {
                Logger.d("push id:$cmdArg1")
                cmdArg1?.let { SharedPreferencesUtils.savePushToken(it) }
                if(cmdArg1.isNullOrBlank() || !SharedPreferencesUtils.isLogin()){
                    return
                }
                ChatModel.getInstance().uploadToken(cmdArg1!!, SystemUtils.getDeviceBrand())
            }
        }
    }
}
