package com.telririo.gospot.common.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.heytap.mcssdk.PushManager
import com.huawei.hms.push.HmsMessaging
import com.orhanobut.logger.Logger
import com.xiaomi.mipush.sdk.MiPushClient
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.account.OpenNotificationActivity
import com.telririo.gospot.common.push.OppoCallback
import com.telririo.gospot.home.HomeActivity

class NotificationUtils {
    companion object {
        private const val xmAppId = "XM_APP_ID_PLACEHOLDER"
        private const val xmAppKey = "XM_APP_KEY_PLACEHOLDER"

        const val BRAND_HW = "HUAWEI"
        const val BRAND_XM = "Xiaomi"
        const val BRAND_OPPO = "OPPO"

        fun initPush() {
            // Notification channels exist only from API 26. Creating a channel whose id already
            // exists only updates it, so running this on every start is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "gospot_new_msg",
                    "聊天消息",
                    NotificationManager.IMPORTANCE_HIGH
                )
                val notificationManager =
                    App.instance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
            val brand = SystemUtils.getDeviceBrand()
            Logger.d("push: brand:$brand")
            // The brand must match one of these strings exactly. Any other brand gets the channel
            // but no vendor push registration.
            when (brand) {
                BRAND_HW -> {
                    val messaging = HmsMessaging.getInstance(App.instance())
                    // This lets the HMS SDK fetch its push token on its own, without an explicit
                    // token request.
                    messaging.isAutoInitEnabled = true
                }
                BRAND_XM -> MiPushClient.registerPush(App.instance(), xmAppId, xmAppKey)
                BRAND_OPPO -> {
                    // Registration is attempted only when the device's push service reports
                    // support. Otherwise the call is skipped silently.
                    if (PushManager.isSupportPush(App.instance())) {
                        PushManager.getInstance().register(
                            App.instance(),
                            "OPPO_APP_KEY_PLACEHOLDER",
                            "OPPO_APP_SECRET_PLACEHOLDER",
                            OppoCallback()
                        )
                    }
                }
            }
        }

        fun isNotificationsEnable(): Boolean {
            return NotificationManagerCompat.from(App.instance()).areNotificationsEnabled()
        }

        fun checkNotificationsEnable(context: Context) {
            if (isNotificationsEnable()) {
                return
            }
            // The dialog cannot be dismissed by back or outside touch. Only the two buttons close
            // it, and "取消" just closes it.
            AlertDialog.Builder(context)
                .setTitle("应用通知权限未打开")
                .setMessage("为了能及时收到聊天消息，请打开应用的通知权限")
                .setPositiveButton("去打开") { _, _ ->
                    NavUtils.goAppSetting(context)
                }
                .setNegativeButton("取消") { _, _ ->
                }.setCancelable(false).create()
                .show()
        }

        fun setBadge(context: Context, count: Int) {
            when (SystemUtils.getDeviceBrand()) {
                BRAND_HW -> {
                    // The launcher badge provider matches on package plus launcher activity class.
                    // Both must name the installed launcher entry, or the badge is not shown.
                    val launcherClassName = "com.telririo.gospot.SplashActivity"
                    val bundle = Bundle()
                    bundle.putString("package", "com.telririo.gospot")
                    bundle.putString("class", launcherClassName)
                    bundle.putInt("badgenumber", count)
                    context.contentResolver.call(
                        Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge",
                        null,
                        bundle
                    )
                }
                BRAND_XM -> {
                    setXmNotificationBadge(count, context)
                }
            }

        }

        const val NOTIFY_ID = 0

        private fun setXmNotificationBadge(count: Int, context: Context): Boolean {
            // A zero count posts nothing and leaves any earlier badge notification in place, yet
            // still reports success.
            if (count == 0) {
                return true
            }
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (mNotificationManager != null) {
                // The badge goes through its own silent channel with badges enabled, so count
                // updates never play the sound of the chat channel.
                val channelId = context.packageName + "_badge"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        channelId,
                        "未读消息",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    channel.setShowBadge(true)
                    channel.setSound(null, null)
                    mNotificationManager.createNotificationChannel(channel)
                }
                val intent = Intent(context, HomeActivity::class.java)
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

                val notification = NotificationCompat.Builder(context, channelId)
                    .setContentTitle("未读消息")
                    .setContentText("您有${count}条未读消息")
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setChannelId(channelId)
                    .setNumber(count)
                    .setSound(null)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .build()
                // MIUI keeps the badge count in the hidden extraNotification field
                try {
                    // This reflection relies on a field that exists only on some builds. When it
                    // is missing, the exception is logged and the notification still posts with
                    // setNumber(count).
                    val field = notification.javaClass.getDeclaredField("extraNotification")
                    val extraNotification = field[notification]
                    val method =
                        extraNotification.javaClass.getDeclaredMethod("setMessageCount", Int::class.javaPrimitiveType)
                    method.invoke(extraNotification, count)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The fixed id makes each badge update replace the previous notification instead
                // of stacking a new one.
                mNotificationManager.notify(NOTIFY_ID, notification)
                return true
            }
            return false
        }

        fun clear(context: Context) {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This also removes the badge notification posted under NOTIFY_ID.
            manager.cancelAll()
        }

        /**
         * The page opens only for a logged-in user whose tips flag is unset and whose
         * notifications are off. The flag is not set here.
         */
        fun firstCheckNotificationEnable(context: Context) {
            if (!SharedPreferencesUtils.isLogin()) {
                return
            }
            if (SharedPreferencesUtils.getShowNotificationTips()) {
                return
            }
            if (isNotificationsEnable()) {
                return
            }
            NavUtils.goActivity(
                context,
                OpenNotificationActivity::class.java
            )
        }
    }
}
