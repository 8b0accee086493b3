/*
 * Registration screen that checks the phone, password and code fields locally. RegisterPresenter
 * then sends the code request or the registration and answers through the IRegisterView callbacks.
 * A code request disables the button. startCountDown then runs a 59-second countdown kept in
 * mTimer, while enableCodeBtn lets the presenter turn the button back on. Success opens
 * BaseUserInfoActivity, and both back paths return to LoginActivity.
 */
package com.telririo.gospot.account

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.telririo.gospot.R
import com.telririo.gospot.account.presenter.RegisterPresenter
import com.telririo.gospot.account.view.IRegisterView
import com.telririo.gospot.common.activity.IconNavBaseActivity
import com.telririo.gospot.common.view.PushToast

class RegisterActivity : IconNavBaseActivity(), IRegisterView {
    private val mPresenter = RegisterPresenter()
    private var mTimer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.tv_title).text = "注册"
        findViewById<TextView>(R.id.tv_sub_title).text = ""
        PushToast.INSTANCE.init(this)
        // The presenter reaches this screen only through mView, so this assignment must come
        // before any click calls it.
        mPresenter.mView = this
    }

    /**
     * Does not call super; it opens LoginActivity and finishes this screen itself.
     */
    override fun onBackClick(v: View?) {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * System back is routed through onBackClick so it also lands on LoginActivity.
     */
    override fun onBackPressed() {
        onBackClick(null)
    }

    fun onRegisterClick(view: View) {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isBlank()) {
            PushToast.INSTANCE.showToast("请输入要注册的手机号", PushToast.TYPE_ERROR)
            return
        }
        // Only length counts: exactly 11 characters passes, while 10 or 12 gets the error toast.
        if (phone.length != 11) {
            PushToast.INSTANCE.showToast("请输入正确的手机号", PushToast.TYPE_ERROR)
            return
        }
        val psw = findViewById<EditText>(R.id.et_password).text.toString()
        if (psw.isBlank()) {
            PushToast.INSTANCE.showToast("请输入注册的密码", PushToast.TYPE_ERROR)
            return
        }
        if (psw.length < 6) {
            PushToast.INSTANCE.showToast("密码不能少于6位", PushToast.TYPE_ERROR)
            return
        }
        val code = findViewById<EditText>(R.id.et_code).text.toString()
        if (code.isBlank()) {
            PushToast.INSTANCE.showToast("请输入验证码", PushToast.TYPE_ERROR)
            return
        }
        // Each check returns on the first failure, so a tap shows at most one toast. For example,
        // a blank code with a 4-character password reports only the password.
        if (code.length != 6) {
            PushToast.INSTANCE.showToast("请输入6位验证码", PushToast.TYPE_ERROR)
            return
        }

        mPresenter.register(phone, psw, code)
    }

    fun onGetCodeClick(view: View) {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isBlank()) {
            PushToast.INSTANCE.showToast("请输入要注册的手机号", PushToast.TYPE_ERROR)
            return
        }
        if (phone.length != 11) {
            PushToast.INSTANCE.showToast("请输入正确的手机号", PushToast.TYPE_ERROR)
            return
        }
        (view as Button).isEnabled = false
        mPresenter.getCode(phone)
    }

    override fun startCountDown() {
        findViewById<Button>(R.id.bt_code).isEnabled = false
        // Starts at 59 to match the 59000 ms timer; each 1000 ms tick decrements the counter and
        // shows it.
        var time = 59
        findViewById<Button>(R.id.bt_code).text = time.toString()
        val timer = object : CountDownTimer(59000, 1000) {
            override fun onFinish() {
                findViewById<Button>(R.id.bt_code).setText("获取验证码")
                findViewById<Button>(R.id.bt_code).isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                findViewById<Button>(R.id.bt_code).text = (--time).toString()
            }
        }
        mTimer = timer.start()
    }

    override fun showToast(msg: String, type: Int) {
        PushToast.INSTANCE.showToast(msg, type)
    }

    override fun goNext(userId: Long, token: String) {
        startActivity(Intent(this, BaseUserInfoActivity::class.java))
        finish()
    }

    override fun enableCodeBtn(enable: Boolean) {
        findViewById<Button>(R.id.bt_code).isEnabled = enable
    }

    /**
     * Cancelling the timer keeps its ticks from reaching the button after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTimer?.cancel()
    }
}
