/*
 * Shows long custom toasts pinned to the top of the screen from one lazily created, synchronized
 * instance. init must supply an activity first; showToast inflates the layout from it and does
 * nothing until one is set. Each toast is kept in mToast, widened and made tappable by reflecting
 * on its window parameters, and a tap on its container cancels it.
 */
package com.telririo.gospot.common.view

import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.telririo.gospot.R

import kotlin.LazyThreadSafetyMode

class PushToast private constructor() {

    private var mActivity: AppCompatActivity? = null
    private var mToast: Toast? = null

    companion object {
        const val TYPE_INFO = 0
        const val TYPE_ERROR = 1

        //kotlin单例写法
        val INSTANCE by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { PushToast() }
    }

    fun init(activity: AppCompatActivity) {
        this.mActivity = activity
    }

    fun showError(content: String) {
        showToast(content, TYPE_ERROR)
    }

    fun showInfo(content: String) {
        showToast(content, TYPE_INFO)
    }

    fun showToast(content: String, type: Int) {
        mActivity?.let {
            val inflater = it.layoutInflater
            val view = inflater.inflate(R.layout.toast_push, null)
            val textView = view.findViewById<TextView>(R.id.tv_content)
            textView.text = content

            Toast(it).also { toast ->
                mToast = toast
                toast.view = view
                toast.duration = Toast.LENGTH_LONG
                toast.setGravity(Gravity.TOP, 0, 0)

                if (type == TYPE_ERROR) {
                    // Info toasts keep the layout's own background; only errors swap in the error
                    // drawable.
                    textView.background = it.resources.getDrawable(R.drawable.toast_bg_error, null)
                }

                // Runs after mToast is assigned, because the reflection reads the toast from that
                // field.
                reflectEnableClick()
                //点击事件
                view.findViewById<LinearLayout>(R.id.toast_container).setOnClickListener {
                    //隐藏掉toast
                    mToast!!.cancel()
                }
                toast.show()
            }
        }
    }

    private fun reflectEnableClick() {
        try {
            val mTN = getField(mToast!!, "mTN")
            if (mTN != null) {
                val mParams = getField(mTN, "mParams")
                if (mParams is WindowManager.LayoutParams) {
                    // Assigning the flags replaces the toast's defaults, dropping any that block
                    // touch so the container's click listener can fire; a missing field or other
                    // failure is printed and the toast shows with its normal parameters.
                    mParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    mParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getField(`object`: Any, fieldName: String): Any? {
        // getDeclaredField sees only fields declared on the object's own class and throws when the
        // name is absent.
        val field = `object`.javaClass.getDeclaredField(fieldName)
        if (field != null) {
            field.isAccessible = true
            return field.get(`object`)
        }
        return null
    }

}
