/*
 * Login screen that passes the phone and password fields, unchecked, to LoginPresenter, which
 * reports back through showToast and close. The presenter's mView is set in onCreate, so the
 * presenter can reach this screen only after that point. The forgot-password and register links
 * start their screens and finish this one, and those screens reopen it on back.
 */
package com.telririo.gospot.account

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.telririo.gospot.R
import com.telririo.gospot.account.presenter.LoginPresenter
import com.telririo.gospot.account.view.ILoginView
import com.telririo.gospot.common.activity.IconNavBaseActivity
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.view.PushToast

class LoginActivity : IconNavBaseActivity(), ILoginView {
    private val mPresenter = LoginPresenter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.tv_privacy).text = Html.fromHtml(
            "登录将视为同意并接受<a style='text-decoration: none;'" +
                    " href='https://www.app-site.example/privacy.html'>《GOspot隐私政策》</a>各项条款", Html.FROM_HTML_MODE_LEGACY
        )
        findViewById<TextView>(R.id.tv_privacy).movementMethod = LinkMovementMethod.getInstance()
        // Setting autoLinkMask to 0 stops the TextView from turning other text into links. Only
        // the anchor from the HTML stays, and LinkMovementMethod makes it clickable.
        findViewById<TextView>(R.id.tv_privacy).autoLinkMask = 0
        findViewById<TextView>(R.id.tv_privacy).linksClickable = true

        // Assigning flags replaces every paint flag, which drops anti-aliasing, so the next line
        // sets it again.
        findViewById<TextView>(R.id.tv_register).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tv_register).paint.isAntiAlias = true
        PushToast.INSTANCE.init(this)
        mPresenter.mView = this
    }

    fun onForgetPwClick(view: View) {
        startActivity(Intent(this, ForgetPasswordActivity::class.java))
        finish()
    }

    /**
     * No blank or length check is done here, unlike on the register and reset screens; the raw
     * field text goes straight to the presenter.
     */
    fun onLoginClick(view: View) {
        val phone = findViewById<EditText>(R.id.phone_no).text.toString()
        val psw = findViewById<EditText>(R.id.password).text.toString()
        mPresenter.login(phone, psw)
    }

    fun onRegisterClick(view: View) {
        startActivity(Intent(this, RegisterActivity::class.java))
        finish()
    }

    override fun showToast(msg: String, type: Int) {
        PushToast.INSTANCE.showToast(msg, type)
    }

    /**
     * A user without an aka is not stored yet (UserModel keeps it until the aka is set), so
     * BaseUserInfoActivity opens first. This screen closes in either case.
     */
    override fun close() {
        if (!SharedPreferencesUtils.isLogin())
            startActivity(Intent(this, BaseUserInfoActivity::class.java))
        finish()
    }

}
