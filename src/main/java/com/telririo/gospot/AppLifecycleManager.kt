/*
 * Counts started activities to tell when the app goes between foreground and background. At the
 * first start it reconnects the chat socket. When the last one stops it disconnects, fetches the
 * unread count to set the launcher badge, and clears the current activity. App registers it, and
 * the lazy, synchronized singleton makes every getInstance call share one counter.
 */
package com.telririo.gospot

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.orhanobut.logger.Logger
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.common.util.NotificationUtils
import kotlin.LazyThreadSafetyMode

class AppLifecycleManager private constructor(): Application.ActivityLifecycleCallbacks {

    companion object{
        private val INSTANCE: AppLifecycleManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
            AppLifecycleManager()
        }
        fun getInstance(): AppLifecycleManager {
            return INSTANCE
        }
    }

    /**
     * 启动的activity个数
     */
    private var activityStartCount = 0


    var mCurrentActivity: Activity? = null

    override fun onActivityStarted(activity: Activity) {
        //如果从后台回到前台
        Logger.d("AppLifecycleManager,onActivityStarted")
        // Starts are counted, not creations. Going from A to B starts B before A stops, so the
        // count runs 1, 2, 1 and the socket stays connected.
        activityStartCount++
        if (activityStartCount == 1) {
            Logger.d("AppLifecycleManager,从后台到台前")

            // 重连socket
            ChatModel.getInstance().connect()
        }
        // Set on every start, so it holds the most recently started activity while in the
        // foreground.
        mCurrentActivity = activity
    }


    override fun onActivityResumed(activity: Activity) {
    }


    override fun onActivityPaused(activity: Activity) {
    }


    override fun onActivityStopped(activity: Activity) {
        Logger.d("AppLifecycleManager,onActivityStopped")
        activityStartCount--
        if (activityStartCount == 0) {
            Logger.d("AppLifecycleManager,从前台到后台")

            // 断开socket
            ChatModel.getInstance().disconnect()

            // 设置未读消息角标
            ChatModel.getInstance().getUnreadMsgCount {
                Logger.d("AppLifecycleManager,set badge:${it}")
                NotificationUtils.setBadge(activity, it)
            }

            mCurrentActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
