/*
 * Checks the rules the account screens follow without reaching a server. It covers each screen's
 * local input checks, the session that SharedPreferencesUtils keeps across login and logout, and
 * when the notification prompt opens. The input tests fill fields row by row and read the latest
 * PushToast text. The session test first removes stored keys through reflection, and the prompt
 * test sets login, tip flag and notification state before seeing whether OpenNotificationActivity
 * started.
 */
package com.telririo.gospot.account

import android.app.Activity
import android.app.NotificationManager
import android.content.SharedPreferences
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.clickButton
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.common.dto.user.UserConfigDTO
import com.telririo.gospot.common.dto.user.UserInfoDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.util.NotificationUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules the account jobs rest on: the input checks of each screen, the stored session, the notification prompt. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    /**
     * Reads the text of the latest toast's tv_content view, as PushToast lays it out; null when
     * there is no toast or no such view.
     */
    private fun lastToast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    /** Fills the fields with each row's values, clicks, and expects the row's toast and no request sent. */
    private fun checks(activity: Activity, ids: List<Int>, button: String, vararg rows: List<String>) {
        for (row in rows) {
            // Row values map to the ids by index, and the expected toast is the row's last entry,
            // so each row has one more entry than there are ids.
            ids.forEachIndexed { i, id -> activity.findViewById<EditText>(id).setText(row[i]) }
            clickButton(activity, button)
            // The row itself is the failure message, so a wrong toast names the case that produced
            // it.
            assertEquals(row.toString(), row.last(), lastToast())
        }
        // An enabled code button and an unfinished screen show that no code request or submit went
        // ahead; screens without bt_code pass this part.
        assertTrue(activity.findViewById<Button?>(R.id.bt_code)?.isEnabled ?: true)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun loginChecks() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A phone of one space gets the empty-phone toast, so whitespace alone counts as missing.
        checks(login, listOf(R.id.phone_no, R.id.password), "登录",
            listOf(" ", "secret1", "请输入手机号码"), listOf("13900000000", "", "请输入密码"))
    }

    @Test
    fun registerChecks() {
        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val fields = listOf(R.id.et_phone, R.id.et_password, R.id.et_code)
        // The code button checks only the phone: empty first, then a 7-digit number as malformed.
        checks(reg, fields, "获取验证码",
            listOf("", "", "", "请输入要注册的手机号"), listOf("1390000", "", "", "请输入正确的手机号"))
        // Register checks go in field order: phone, then password (blank, then under 6
        // characters), then code (empty, then not 6 digits). Each row fails only on its own field.
        checks(reg, fields, "注册",
            listOf("", "secret1", "123456", "请输入要注册的手机号"), listOf("1390000", "secret1", "123456", "请输入正确的手机号"),
            listOf("13900000000", " ", "123456", "请输入注册的密码"), listOf("13900000000", "12345", "123456", "密码不能少于6位"),
            listOf("13900000000", "secret1", "", "请输入验证码"), listOf("13900000000", "secret1", "12345", "请输入6位验证码"))
    }

    @Test
    fun forgotPasswordChecks() {
        val forget = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        val fields = listOf(R.id.et_phone, R.id.et_password, R.id.et_code)
        checks(forget, fields, "获取验证码",
            listOf("", "", "", "请输入手机号"), listOf("1390000", "", "", "请输入正确的手机号"))
        // The same order on the reset screen, with its own wording for an empty phone and
        // password; a blank code counts as empty.
        checks(forget, fields, "提交",
            listOf("", "secret1", "123456", "请输入手机号"), listOf("1390000", "secret1", "123456", "请输入正确的手机号"),
            listOf("13900000000", "", "123456", "请输入新的密码"), listOf("13900000000", "12345", "123456", "密码不能少于6位"),
            listOf("13900000000", "secret1", " ", "请输入验证码"), listOf("13900000000", "secret1", "12345", "请输入6位验证码"))
    }

    @Test
    fun baseInfoChecks() {
        val base = Robolectric.buildActivity(BaseUserInfoActivity::class.java).setup().get()
        // A blank AKA is refused first; a filled one moves the check on to the gender, which is
        // left unset.
        checks(base, listOf(R.id.et_aka), "完成", listOf(" ", "请输入你的AKA（绰号）"), listOf("Zeta", "请设置你的性别"))
    }

    @Test
    fun sessionLoginAndLogout() {
        // A fresh install: no user, badges or interests stored yet.
        (SharedPreferencesUtils::class.java.getDeclaredField("preferences").apply { isAccessible = true }.get(null) as SharedPreferences)
            .edit().remove("userInfo").remove("badges").remove("interests").commit()
        assertNull(SharedPreferencesUtils.getUserInfo())
        assertTrue(SharedPreferencesUtils.getBadges().isEmpty() && SharedPreferencesUtils.getInterests().isEmpty())
        val badges = listOf(UserBadgeDTO(1, 7L, "集结徽章", 0, 0, 0))
        val interests = listOf(UserInterestDTO(2, 7L, 1, 3, 2015))
        // login stores the token, user info, interests, badges and config together; the user id
        // comes from the info's id, 7.
        SharedPreferencesUtils.login("tok1", UserInfoDTO(7L, aka = "Eta"), interests, badges, UserConfigDTO(7L, 1, 3))
        assertTrue(SharedPreferencesUtils.isLogin())
        assertEquals("tok1", SharedPreferencesUtils.getToken())
        assertEquals(7L, SharedPreferencesUtils.getUserId())
        assertEquals("Eta", SharedPreferencesUtils.getUserInfo()!!.aka)
        assertEquals(badges, SharedPreferencesUtils.getBadges())
        assertEquals(2015, SharedPreferencesUtils.getInterests().single().year)
        assertEquals(UserConfigDTO(7L, 1, 3), SharedPreferencesUtils.getUserConfig())
        // No lists given (a first base info): the stored ones stay; no config: none stored.
        SharedPreferencesUtils.login("tok2", UserInfoDTO(7L, aka = "Eta2"), null, null, null)
        assertEquals("tok2", SharedPreferencesUtils.getToken())
        assertEquals(badges, SharedPreferencesUtils.getBadges())
        assertEquals(1, SharedPreferencesUtils.getInterests().size)
        assertNull(SharedPreferencesUtils.getUserConfig())

        // The UUID is read before logout to show that logout keeps it while clearing the push
        // token.
        val uuid = SharedPreferencesUtils.getUUID()
        SharedPreferencesUtils.savePushToken("push1")
        SharedPreferencesUtils.logout()
        assertFalse(SharedPreferencesUtils.isLogin())
        // After logout the token reads as an empty string and the user id as 0, not as null.
        assertEquals("", SharedPreferencesUtils.getToken())
        assertEquals(0L, SharedPreferencesUtils.getUserId())
        assertTrue(SharedPreferencesUtils.getBadges().isEmpty() && SharedPreferencesUtils.getInterests().isEmpty())
        assertNull(SharedPreferencesUtils.getUserConfig())
        assertEquals("", SharedPreferencesUtils.getPushToken())
        assertEquals(uuid, SharedPreferencesUtils.getUUID())
    }

    @Test
    fun notificationPromptOnlyWhenNeeded() {
        val host = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val notifications = shadowOf(host.getSystemService(NotificationManager::class.java))
        // Each call sets all three conditions, runs the first check and reports whether it started
        // OpenNotificationActivity. nextStartedActivity consumes the intent, so no call sees
        // another call's start.
        fun opens(login: Boolean, tipShown: Boolean, enabled: Boolean): Boolean {
            if (login) SharedPreferencesUtils.login("t", UserInfoDTO(9L, aka = "Theta"), null, null, null)
            else SharedPreferencesUtils.logout()
            SharedPreferencesUtils.saveShowNotificationTips(tipShown)
            notifications.setNotificationsEnabled(enabled)
            NotificationUtils.firstCheckNotificationEnable(host)
            return shadowOf(host).nextStartedActivity?.component?.className == OpenNotificationActivity::class.java.name
        }
        // Only when the user is logged in, the tips are not yet shown and notifications are off
        // does the prompt open; changing any one of the three stops it.
        assertTrue(opens(login = true, tipShown = false, enabled = false))
        assertFalse(opens(login = false, tipShown = false, enabled = false))
        assertFalse(opens(login = true, tipShown = true, enabled = false))
        assertFalse(opens(login = true, tipShown = false, enabled = true))
    }
}
