/*
 * Persists app and session state in one private SharedPreferences file named "goSpot". Each value
 * sits under its own string key. Lists and DTOs are stored as fastjson strings and parsed back
 * with a TypeReference or a class. Every write opens an editor and calls commit(), a synchronous
 * write whose success flag is ignored. login and logout set or reset the session keys with one
 * commit per key, so the group is not written as one transaction. Most readers supply defaults, so
 * absent keys give empty lists, null, empty strings, 0 or false.
 */
package com.telririo.gospot.common.util

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.telririo.gospot.App
import com.telririo.gospot.common.dto.TypeDTO
import com.telririo.gospot.common.dto.city.ProvinceCityListDTO
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.common.dto.user.UserConfigDTO
import com.telririo.gospot.common.dto.user.UserInfoDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import java.util.UUID

class SharedPreferencesUtils {
    companion object {
        /**
         * Opened once, when the companion is first used, so App.instance() must already be
         * available before any method here runs.
         */
        private val preferences: SharedPreferences =
            App.instance().getSharedPreferences("goSpot", Context.MODE_PRIVATE)

        /**
         * 存储类型
         */
        fun saveTypes(types: ArrayList<TypeDTO>) {
            val editor = preferences.edit()
            editor.putString("types", JSON.toJSONString(types))
            editor.commit()
        }

        /**
         * 获取类型列表
         */
        fun getTypes(): List<TypeDTO> {
            // A null default marks "never saved". In that case an empty list is returned, so
            // callers such as the type picker can iterate without a check.
            val types = preferences.getString("types", null)
            if (types == null) {
                return ArrayList()
            }
            return JSON.parseObject(types, object : TypeReference<ArrayList<TypeDTO>>() {})
        }

        /**
         * 是否已经登录
         */
        fun isLogin(): Boolean {
            // Reflects only the flag written by setLogin: false until login() runs and false again
            // after logout().
            return preferences.getBoolean("login", false)
        }

        /**
         * 获取UUID，不存在时生成并保存
         */
        fun getUUID(): String {
            // A blank or absent value is replaced by a random UUID and committed, so later calls
            // return the same id.
            var uuid = preferences.getString("UUID", "")
            if (uuid.isNullOrBlank()) {
                uuid = UUID.randomUUID().toString()
                val editor = preferences.edit()
                editor.putString("UUID", uuid)
                editor.commit()
            }
            return uuid
        }

        /**
         * 存储用户信息
         */
        fun saveUserInfo(userInfo: UserInfoDTO?) {
            val editor = preferences.edit()
            if (userInfo != null) {
                editor.putString("userInfo", JSON.toJSONString(userInfo))
            } else {
                editor.remove("userInfo")
            }
            editor.commit()
        }

        /**
         * 获取用户信息
         */
        fun getUserInfo(): UserInfoDTO? {
            // Null before any login and after logout, whose saveUserInfo(null) removes this key.
            return JSON.parseObject(
                preferences.getString("userInfo", ""),
                UserInfoDTO::class.java
            )
        }

        /**
         * 设置登录状态
         */
        fun setLogin(login: Boolean) {
            val editor = preferences.edit()
            editor.putBoolean("login", login)
            editor.commit()
        }

        /**
         * 设置Token
         */
        fun saveToken(token: String) {
            val editor = preferences.edit()
            editor.putString("token", token)
            editor.commit()
        }

        /**
         * 获取用户Token
         */
        fun getToken(): String? {
            // Returns an empty string, not null, when nothing is saved. logout also stores "", so
            // an empty token means no session.
            return preferences.getString("token", "")
        }

        /**
         * 存储用户兴趣
         */
        fun saveInterests(interest: List<UserInterestDTO>) {
            val editor = preferences.edit()
            editor.putString("interests", JSON.toJSONString(interest))
            editor.commit()
        }

        /**
         * 获取用户兴趣
         */
        fun getInterests(): ArrayList<UserInterestDTO> {
            // Before any save and after logout (a stored empty JSON array) the result is an empty list.
            return JSON.parseObject(
                preferences.getString("interests", "[]"),
                object : TypeReference<ArrayList<UserInterestDTO>>() {})
        }

        /**
         * 存储用户勋章列表
         */
        fun saveBadges(badges: List<UserBadgeDTO>) {
            val editor = preferences.edit()
            editor.putString("badges", JSON.toJSONString(badges))
            editor.commit()
        }

        /**
         * 获取用户勋章列表
         */
        fun getBadges(): List<UserBadgeDTO> {
            // The "[]" default parses to an empty list, as does the empty array that logout
            // stores.
            return JSON.parseObject(
                preferences.getString("badges", "[]"),
                object : TypeReference<ArrayList<UserBadgeDTO>>() {})
        }

        /**
         * 获取用户ID
         */
        fun getUserId(): Long {
            // 0 is both the default and what logout writes, so 0 means no user.
            return preferences.getLong("userId", 0L)
        }

        /**
         * 存储用户ID
         */
        private fun saveUserId(userId: Long) {
            // Only login and logout set the id; login takes it from userInfo.id.
            val editor = preferences.edit()
            editor.putLong("userId", userId)
            editor.commit()
        }

        /**
         * 登录成功，设置信息
         */
        fun login(
            token: String,
            userInfo: UserInfoDTO,
            interests: List<UserInterestDTO>?,
            badges: List<UserBadgeDTO>?,
            userConfig: UserConfigDTO?,
        ) {
            // User info is written first and the login flag near the end. Null interests or badges
            // leave the stored lists unchanged, while a null userConfig removes the stored config.
            saveUserInfo(userInfo)
            saveUserId(userInfo.id)
            if (interests != null) saveInterests(interests)
            if (badges != null) saveBadges(badges)
            saveToken(token)
            setLogin(true)
            saveUserConfig(userConfig)
        }

        /**
         * 退出账号
         */
        fun logout() {
            // Resets every key that login writes, plus the push token. The UUID, cities, types,
            // location, notification-tip flag and update time are kept.
            saveUserInfo(null)
            setLogin(false)
            saveUserId(0L)
            saveToken("")
            saveBadges(ArrayList())
            saveInterests(ArrayList())
            saveUserConfig(null)
            savePushToken("")
        }

        /**
         * 保存城市列表信息
         */
        fun saveCities(data: ProvinceCityListDTO) {
            val json = JSON.toJSONString(data)
            val editor = preferences.edit()
            editor.putString("cities", json)
            editor.commit()
        }

        /**
         * 获取城市列表
         */
        fun getCities(): ProvinceCityListDTO? {
            // Blank means no city list is cached. The city picker then shows an error instead of
            // opening.
            val json = preferences.getString("cities", "")
            if (json.isNullOrBlank()) {
                return null
            }
            return JSON.parseObject(
                json,
                ProvinceCityListDTO::class.java
            )
        }

        /**
         * 获取用户配置信息
         */
        fun getUserConfig(): UserConfigDTO? {
            val json = preferences.getString("userConfig", "")
            if (json.isNullOrBlank()) {
                return null
            }
            return JSON.parseObject(
                json,
                UserConfigDTO::class.java
            )
        }

        /**
         * 保存用户配置信息
         */
        fun saveUserConfig(config: UserConfigDTO?) {
            // A null config removes the key, so getUserConfig then reads the "" default and
            // returns null.
            if (config == null) {
                val editor = preferences.edit()
                editor.remove("userConfig")
                editor.commit()
                return
            }
            val json = JSON.toJSONString(config)
            val editor = preferences.edit()
            editor.putString("userConfig", json)
            editor.commit()
        }

        /**
         * 保存纬度
         */
        fun saveLat(lat: Double) {
            val editor = preferences.edit()
            // The value is stored as a Float, which keeps about seven significant digits:
            // 31.2304567 reads back as roughly 31.230457.
            editor.putFloat("lat", lat.toFloat())
            editor.commit()
        }

        /**
         * 获取纬度
         */
        fun getLat(): Double {
            // Float.MIN_VALUE is the smallest positive float, not a negative number. It is
            // returned, widened to Double, when no latitude has been saved.
            return preferences.getFloat("lat", Float.MIN_VALUE).toDouble()
        }

        /**
         * 获取经度
         */
        fun getLng(): Double {
            // Uses the same Float.MIN_VALUE default as getLat when no longitude is saved.
            return preferences.getFloat("lng", Float.MIN_VALUE).toDouble()
        }

        /**
         * 保存经度
         */
        fun saveLng(lng: Double) {
            val editor = preferences.edit()
            editor.putFloat("lng", lng.toFloat())
            editor.commit()
        }

        /**
         * 保存推送TOKEN
         */
        fun savePushToken(token: String) {
            val editor = preferences.edit()
            editor.putString("push_token", token)
            editor.commit()
        }

        /**
         * 获取推送TOKEN
         */
        fun getPushToken(): String? {
            // Returns an empty string when no push token was ever saved or after logout.
            return preferences.getString("push_token", "")
        }

        /**
         * 保存是否显示通知栏提示
         */
        fun saveShowNotificationTips(show: Boolean) {
            val editor = preferences.edit()
            editor.putBoolean("show_notification_tips", show)
            editor.commit()
        }

        /**
         * 获取是否显示通知栏提示
         */
        fun getShowNotificationTips(): Boolean {
            // Returns false until saveShowNotificationTips has stored a value.
            return preferences.getBoolean("show_notification_tips", false)
        }

        /**
         * 保存时间
         */
        fun saveLastShowUpdateTime(time: Long) {
            val editor = preferences.edit()
            editor.putLong("show_update_time", time)
            editor.commit()
        }

        /**
         * 获取时间
         */
        fun getLastShowUpdateTime(): Long {
            // Returns 0 when no time has been saved.
            return preferences.getLong("show_update_time", 0L)
        }

    }
}
