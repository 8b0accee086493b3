/*
 * Runs a form for starting a street call-up with theme, type, meeting time, a number field and an
 * address prefilled from the "building" intent extra. Theme and number are typed in; type and time
 * accept no keyboard input and instead open pickers from PopupWindowUtils when focused, storing
 * the picked type code in mType and the date string in mDate. Each change re-runs checkCanSave to
 * set the save button's activated look. onSaveClick checks theme, mType and mDate itself before
 * passing all four values to CallUpPresenter.call. close finishes the activity.
 */
package com.telririo.gospot.callup

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.telririo.gospot.R
import com.telririo.gospot.callup.presenter.CallUpPresenter
import com.telririo.gospot.callup.view.ICallUpView
import com.telririo.gospot.common.activity.IconNavBaseActivity
import com.telririo.gospot.common.util.PopupWindowUtils
import com.telririo.gospot.common.util.SystemUtils
import com.telririo.gospot.common.view.EditTextLengthFilter
import com.telririo.gospot.common.view.PushToast

class CallUpActivity : IconNavBaseActivity(), ICallUpView {

    private val mPresenter = CallUpPresenter(this)

    /**
     * -1 means no type has been picked yet; only the type picker callback changes it, and
     * onSaveClick refuses to save while it stays -1.
     */
    private var mType = -1
    /**
     * Empty until the time picker returns a date string; onSaveClick checks this value, not the
     * visible time text.
     */
    private var mDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_call_up)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) // 设置statusBar 字体为黑
        initUI()
    }

    private fun initUI() {
        findViewById<TextView>(R.id.tv_title).text = "街头召集"
        findViewById<TextView>(R.id.tv_sub_title).text = "设置召集信息，看看我们能做些什么"
        findViewById<TextView>(R.id.tv_sub_title).setTextColor(resources.getColor(R.color.text_gray_dark, null))
        findViewById<TextView>(R.id.tv_sub_title).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.tv_sub_title).textSize = 10f
        findViewById<ImageButton>(R.id.ib_head).setImageResource(R.mipmap.callup_icon)
        findViewById<Button>(R.id.nav_bt_save).visibility = View.VISIBLE

        // building
        val building = intent.getStringExtra("building")
        // getStringExtra returns null when the extra is absent, which leaves the field empty, yet
        // the address label below is still activated.
        findViewById<EditText>(R.id.callUp_et_address).setText(building)
        findViewById<TextView>(R.id.callUp_tv_address).isActivated = true

        //theme
        findViewById<EditText>(R.id.callUp_et_theme).filters = arrayOf<InputFilter>(EditTextLengthFilter(36))
        //no
        findViewById<EditText>(R.id.callUp_et_no).filters = arrayOf<InputFilter>(EditTextLengthFilter(24))

        // theme
        findViewById<EditText>(R.id.callUp_et_theme).onFocusChangeListener = object: View.OnFocusChangeListener{
            // Label and save state are refreshed only when focus is lost, for example when
            // onTouchEvent clears focus after a tap on empty space, not on every keystroke.
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    findViewById<TextView>(R.id.callUp_tv_theme).isActivated =
                            !findViewById<EditText>(R.id.callUp_et_theme).text.toString().isBlank()
                    checkCanSave()
                }
            }
        }

        findViewById<EditText>(R.id.callUp_et_no).onFocusChangeListener = object: View.OnFocusChangeListener{
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    findViewById<TextView>(R.id.callUp_tv_building).isActivated =
                            !findViewById<EditText>(R.id.callUp_et_no).text.toString().isBlank()
                    checkCanSave()
                }
            }
        }

        // type
        findViewById<EditText>(R.id.callUp_et_type).inputType = InputType.TYPE_NULL
        findViewById<EditText>(R.id.callUp_et_type).onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    // The callback sets both the shown label and mType, then re-checks whether
                    // saving is allowed.
                    PopupWindowUtils.showTypePicker(this@CallUpActivity) { type, text ->
                        findViewById<EditText>(R.id.callUp_et_type).setText(text)
                        mType = type
                        checkCanSave()
                        findViewById<TextView>(R.id.callUp_tv_type).isActivated = true
                    }
                    // Hides any keyboard the focus change raised while the picker is showing.
                    SystemUtils.hideInput(view)
                }
            }
        }
        // time
        findViewById<EditText>(R.id.callUp_et_time).inputType = InputType.TYPE_NULL
        findViewById<EditText>(R.id.callUp_et_time).onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    // Here the callback gives the display text first and the date string second;
                    // only the date string is kept for the request.
                    PopupWindowUtils.showTimePicker(this@CallUpActivity) {text, date ->
                        findViewById<EditText>(R.id.callUp_et_time).setText(text)
                        checkCanSave()
                        findViewById<TextView>(R.id.callUp_tv_time).isActivated = true
                        mDate = date
                    }
                    SystemUtils.hideInput(view)
                }
            }
        }
    }


    /**
     * Only releases that no view consumed reach this handler. Clearing focus from the two typed
     * fields fires their focus-loss listeners, which update the labels and the save button.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if(event?.action == MotionEvent.ACTION_UP){
            findViewById<EditText>(R.id.callUp_et_theme).clearFocus()
            findViewById<EditText>(R.id.callUp_et_no).clearFocus()
            SystemUtils.hideInput(findViewById<EditText>(R.id.callUp_et_no))
            return true
        }
        return false
    }

    /**
     * Returns false if any of the three required fields' visible text is blank, and sets the
     * button's activated state to match. Example: theme "Run", type filled, time empty gives false
     * and an inactive button. The number field is never required.
     */
    fun checkCanSave(): Boolean {
        return if (
            findViewById<EditText>(R.id.callUp_et_theme).text.toString().isBlank()
            || findViewById<EditText>(R.id.callUp_et_type).text.toString().isBlank()
            || findViewById<EditText>(R.id.callUp_et_time).text.toString().isBlank()
        ) {
            findViewById<Button>(R.id.nav_bt_save).isActivated = false
            false
        } else {
            findViewById<Button>(R.id.nav_bt_save).isActivated = true
            true
        }
    }

    /**
     * Checks theme, then type, then time, and shows only the first failing message; the number may
     * be blank and is sent as typed.
     */
    override fun onSaveClick(view: View) {
        val theme = findViewById<EditText>(R.id.callUp_et_theme).text.toString()
        if (theme.isBlank()) {
            PushToast.INSTANCE.showError("请输入召集主题")
            return
        }
        if (mType == -1) {
            PushToast.INSTANCE.showError("请选择召集类型")
            return
        }
        if (mDate.isBlank()) {
            PushToast.INSTANCE.showError("请选择集合时间")
            return
        }

        // 发起请求
        val no = findViewById<EditText>(R.id.callUp_et_no).text.toString()
        mPresenter.call(theme, mType, mDate, no)
    }

    override fun close() {
        finish()
    }
}
