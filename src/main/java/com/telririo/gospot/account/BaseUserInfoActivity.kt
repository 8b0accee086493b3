/*
 * Profile-completion screen that collects a nickname and a gender and passes both to
 * BaseUserInfoPresenter, which answers through showToast and goNext. Focusing the gender field
 * slides up a two-row wheel. The wheel's choice waits in mGenderTmp and goes to mGender and the
 * field text only on confirm. Leaving by the system back key or the nav back icon also opens
 * LoginActivity.
 */
package com.telririo.gospot.account

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.telririo.gospot.R
import com.telririo.gospot.account.presenter.BaseUserInfoPresenter
import com.telririo.gospot.account.view.IBaseUserInfoView
import com.telririo.gospot.common.activity.IconNavBaseActivity
import com.telririo.gospot.common.util.AnimationUtils
import com.telririo.gospot.common.view.PushToast

class BaseUserInfoActivity : IconNavBaseActivity(), IBaseUserInfoView {

    val mItems = ArrayList<String>()
    private val mPresenter = BaseUserInfoPresenter(this)
    // Pending gender (1 = 男, 2 = 女, the wheel's first row at start), copied into mGender only by onConfirmClick.
    private var mGenderTmp = 1
    /**
     * -1 means no gender confirmed yet, and onSubmitClick refuses to submit while it stays -1.
     */
    private var mGender = -1

    // Child views are looked up on every access
    private val tv_title: TextView get() = findViewById(R.id.tv_title)
    private val tv_sub_title: TextView get() = findViewById(R.id.tv_sub_title)
    private val et_aka: EditText get() = findViewById(R.id.et_aka)
    private val et_gender: EditText get() = findViewById(R.id.et_gender)
    private val wheel_container: View get() = findViewById(R.id.wheel_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_user_info)

        // title
        this.tv_title.text = "完善信息"
        this.tv_sub_title.text = "签上你的TAG"


        // input
        this.et_gender.inputType = InputType.TYPE_NULL

        // 性别选项
        this.mItems.add("男")
        this.mItems.add("女")

        // wheel view
        findViewById<WheelView>(R.id.wheelview).adapter = object : WheelAdapter<String> {
            // Returns the gender code, 1 or 2, for a label and 0 for anything else. It is not the
            // 0-based position that getItem takes.
            override fun indexOf(o: String?): Int {
                return when (o) {
                    "男" -> 1
                    "女" -> 2
                    else -> 0
                }
            }

            override fun getItemsCount(): Int {
                return this@BaseUserInfoActivity.mItems.size
            }

            override fun getItem(index: Int): String {
                return this@BaseUserInfoActivity.mItems[index]
            }
        }

        // wheel view 可见行数
        findViewById<WheelView>(R.id.wheelview).setItemsVisibleCount(2)

        // wheel view 非无限循环
        findViewById<WheelView>(R.id.wheelview).setCyclic(false)

        //当item改变时回调，index代表在数据中的位置，从0开始计数。
        findViewById<WheelView>(R.id.wheelview).setOnItemSelectedListener(object : OnItemSelectedListener{
            override fun onItemSelected(index: Int) {
                // index is the 0-based position in mItems; the gender code is one more.
                this@BaseUserInfoActivity.mGenderTmp = index + 1
            }
        })

        // 输入框
        findViewById<EditText>(R.id.et_gender).onFocusChangeListener = object: View.OnFocusChangeListener{
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    //隐藏系统键盘
                    val inputService =
                        this@BaseUserInfoActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Focusing an EditText would normally raise the soft keyboard, so it is hidden
                    // using the field's window token before the wheel appears.
                    inputService.hideSoftInputFromWindow(
                        v.windowToken,
                        0
                    )

                    // 显示 wheel view
                    this@BaseUserInfoActivity.showWheel()
                }
            }
        }

        // toast
        PushToast.INSTANCE.init(this)
    }

    fun onSubmitClick(view: View) {

        val aka = et_aka.text.toString()
        // isBlank also rejects input made only of whitespace.
        if (aka.isBlank()) {
            PushToast.INSTANCE.showError("请输入你的AKA（绰号）")
            return
        }

        if (mGender == -1) {
            PushToast.INSTANCE.showError("请设置你的性别")
            return
        }

        // 提交
        this.mPresenter.setUserBaseInfo(aka, mGender)

    }

    override fun onBackClick(view: View?) {
        super.onBackClick(view)

        // 跳转登录页面
        startActivity(Intent(this, LoginActivity::class.java))
    }

    override fun onBackPressed() {
        // super finishes this activity first, so the login screen replaces it instead of stacking
        // on top.
        super.onBackPressed()

        // 跳转登录页面
        startActivity(Intent(this, LoginActivity::class.java))
    }

    override fun showToast(msg: String, type: Int) {
        PushToast.INSTANCE.showToast(msg, type)
    }

    override fun goNext() {
        finish()
    }

    /**
     * 切换性别-----------------------------------------------
     */
    fun onCancelClick(view: View) {
        // 隐藏 wheel view
        this.hideWheel()
    }

    /**
     * Example: scrolling to "女" gives index 1, so mGenderTmp is 2, mGender is 2 and mItems[1] "女"
     * is shown. With no scroll, mGenderTmp keeps 1 and "男" is committed.
     */
    fun onConfirmClick(view: View) {
        this.hideWheel()
        // 记录性别
        this.mGender = this.mGenderTmp
        // 显示性别
        findViewById<EditText>(R.id.et_gender).setText(this.mItems[this.mGender - 1])
    }

    private fun showWheel() {
        // Animates the container's bottom margin from -200 to 0 with AnimationUtils over a
        // duration of 300. Each frame reassigns layoutParams so the new margin triggers a
        // relayout.
        AnimationUtils.startValAnim(
            -200,
            0,
            object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    var layoutParams: RelativeLayout.LayoutParams = wheel_container.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.bottomMargin = valueAnimator.animatedValue as Int
                    wheel_container.layoutParams = layoutParams
                }
            },
            300)
    }

    private fun hideWheel() {
        // Clearing focus lets the next tap refocus the field and fire the focus listener again,
        // which reopens the wheel.
        findViewById<EditText>(R.id.et_gender).clearFocus()

        // Slides further, to -400, than showWheel's -200 start, so the next show begins with a
        // jump from -400 to -200.
        AnimationUtils.startValAnim(
            0,
            -400,
            object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    var layoutParams: RelativeLayout.LayoutParams = wheel_container.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.bottomMargin = valueAnimator.animatedValue as Int
                    wheel_container.layoutParams = layoutParams
                }
            },
            300)
    }

}
