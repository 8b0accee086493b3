/*
 * Sets up the app once, in its main process only: a crash handler, a global instance, logging, the
 * Realm default config, Umeng analytics, push and an activity lifecycle tracker. Any other process
 * returns right after super.onCreate, so instance stays null there and instance() throws.
 */
package com.telririo.gospot

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.telririo.gospot.common.dao.RealmManager
import com.telririo.gospot.common.util.LogUtils
import com.telririo.gospot.common.util.NotificationUtils

class App : Application() {

    companion object {
        private var instance: Application? = null

        /**
         * The !! throws if called before onCreate has stored the instance, or in a non-main
         * process.
         */
        fun instance() : Application {
            return instance!!
        }
    }

    override fun onCreate() {
        super.onCreate()

        // 只在主进程初始化
        if (! shouldInit()) {
            return
        }

        // 闪退处理
        Thread.setDefaultUncaughtExceptionHandler(
            MyUncaughtExceptionHandler())

        instance = this

        // init log utils
        LogUtils.init()

        // init Realm
        RealmManager.setDefaultConfig(this)

        // init umeng
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "um", UMConfigure.DEVICE_TYPE_PHONE, null)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

        // init notice
        NotificationUtils.initPush()

        // activity lifecycle
        registerActivityLifecycleCallbacks(AppLifecycleManager.getInstance())

    }

    /**
     * True only when the running-process list has an entry with this pid whose name equals the
     * application's main process name.
     */
    private fun shouldInit(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = am.runningAppProcesses
        val mainProcessName = applicationInfo.processName
        val myPid = android.os.Process.myPid()
        for (info in runningAppProcesses) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }
}
