/*
 * Starts activities from a given context, but sends users who are not logged in to the login
 * screen when they open chat or call-up screens. goActivity checks SharedPreferencesUtils.isLogin,
 * shows an error toast and calls goLogin for those classes; other classes start directly with the
 * optional bundle as extras. goAppSetting opens the system details page for this app's package.
 */
package com.telririo.gospot.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.telririo.gospot.account.LoginActivity
import com.telririo.gospot.callup.CallUpActivity
import com.telririo.gospot.chat.ChatActivity
import com.telririo.gospot.chat.ChatListActivity
import com.telririo.gospot.common.view.PushToast

class NavUtils {

    companion object {
        fun goActivity(context: Context, clazz: Class<*>, bundle: Bundle? = null) {
            val isLogin = SharedPreferencesUtils.isLogin()
            // Compares exact Class objects, so subclasses of these activities are not gated.
            if ((clazz === ChatListActivity::class.java || clazz === ChatActivity::class.java)
                    && !isLogin) {
                PushToast.INSTANCE.showError("聊天之前请先登陆")
                goLogin(context)
                return
            }
            if (clazz === CallUpActivity::class.java && !isLogin) {
                PushToast.INSTANCE.showError("发起街头召集之前请先登陆")
                goLogin(context)
                return
            }
            val intent = Intent(context, clazz)
            bundle?.let {
                intent.putExtras(it)
            }
            context.startActivity(intent)
        }

        fun goLogin(context: Context?) {
            // A null context makes this a no-op.
            if (context == null) return
            context.startActivity(Intent(context, LoginActivity::class.java))
        }

        fun goAppSetting(context: Context) {
            val intent = Intent()
            // NEW_TASK lets this start from a non-activity context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            val uri = Uri.fromParts("package", context.packageName, null)
            intent.data = uri
            context.startActivity(intent)
        }

    }

}
