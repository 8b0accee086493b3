/*
 * Device, screen and app lookups read from the application instance returned by App.instance() or
 * from Build constants. getDeviceId tries its sources in order (the secure Android ID, then the
 * Wi-Fi MAC, then a UUID held by SharedPreferencesUtils) and returns the first non-blank one with
 * its source prefix.
 */
package com.telririo.gospot.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.telririo.gospot.App

class SystemUtils {

    companion object {

        fun dip2px(dpValue: Float): Int {
            val scale = App.instance().resources.displayMetrics.density
            // Adding 0.5 before truncation rounds to the nearest pixel: 5dp at density 2.75 gives
            // 13.75 + 0.5 = 14.25, so 14 px.
            return (dpValue * scale + 0.5).toInt()
        }

        fun getScreenWidth(): Int {
            return App.instance().resources.displayMetrics.widthPixels
        }

        fun getScreenHeight(): Int {
            return App.instance().resources.displayMetrics.heightPixels
        }

        //获取当前的系统版本
        fun getSystemVersion(): String {
            return Build.VERSION.RELEASE
        }

        //获取设备的品牌
        fun getDeviceBrand(): String {
            return Build.BRAND
        }

        //获取当前机型的型号
        fun getModel(): String {
            return Build.MODEL
        }

        //获取当前应用的版本号
        @Throws(PackageManager.NameNotFoundException::class)
        fun getAppVersion(): String {
            // Throws NameNotFoundException if the package lookup fails, so callers must handle it.
            return App.instance().packageManager.getPackageInfo(App.instance().packageName, 0).versionName
        }

        /**
         * 获取build
         * */
        fun getAppBuild(): Int {
            return App.instance().packageManager.getPackageInfo(App.instance().packageName, 0).versionCode
        }

        private fun getAndroidId(mContext: Context): String {
            var androidId = ""
            try {
                // Because of the prefix, the string is non-blank whenever this call does not
                // throw, so getDeviceId reaches the MAC fallback only after an exception here.
                androidId = "androidid:" + Settings.Secure.getString(mContext.contentResolver,
                        Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return androidId
        }

        private fun getWifiMac(mContext: Context): String {
            val wifiManager = mContext.getSystemService("wifi") as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // A blank MAC yields an empty string, which getDeviceId treats as missing.
            return if (wifiInfo.macAddress.isNotBlank()) {
                "wifi:" + wifiInfo.macAddress
            } else {
                ""
            }
        }

        fun getDeviceId(): String {
            val androidId = getAndroidId(App.instance())
            if (androidId.isNotBlank()) return androidId
            val wifiMac = getWifiMac(App.instance())
            if (wifiMac.isNotBlank()) return wifiMac
            return SharedPreferencesUtils.getUUID()
        }

        /**
         * 关闭键盘
         */
        fun hideInput(v: View) {
            val input = App.instance().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            input.hideSoftInputFromWindow(v.windowToken, 0)
        }

        /**
         * 判断gps是否打开
         */
        fun isGPSEnable(context: Context): Boolean {
            // Any LOCATION_MODE other than 0 (off) counts as enabled; getInt without a default
            // throws SettingNotFoundException when the setting is absent.
            return Settings.Secure
                    .getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != 0;
        }

    }

}
