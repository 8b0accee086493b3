/*
 * Prompt screen that asks the user to turn on notifications; the open button sends them to the app
 * settings page through NavUtils. Each exit (skip, open or back) first saves true through
 * saveShowNotificationTips.
 */
package com.telririo.gospot.account

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.telririo.gospot.R
import com.telririo.gospot.common.activity.IconNavBaseActivity
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils

class OpenNotificationActivity : IconNavBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_notification)
        findViewById<TextView>(R.id.tv_title).text = "打开通知"
        findViewById<TextView>(R.id.tv_sub_title).text = "在GOspot找到街头圈子"
        findViewById<Button>(R.id.btn_open).isActivated = true
        // Underline and anti-alias are set together because assigning flags replaces any flags set
        // before.
        findViewById<TextView>(R.id.tv_skip).paint.flags = Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        // The back icon is hidden, yet onBackClick still records the flag if it is reached.
        findViewById<ImageButton>(R.id.back).visibility = View.GONE
    }

    fun onSkipClick(view: View) {
        SharedPreferencesUtils.saveShowNotificationTips(true)
        finish()
    }

    fun onOpenClick(view: View) {
        SharedPreferencesUtils.saveShowNotificationTips(true)
        NavUtils.goAppSetting(this)
        finish()
    }

    override fun onBackClick(v: View?) {
        super.onBackClick(v)
        SharedPreferencesUtils.saveShowNotificationTips(true)
    }
}
