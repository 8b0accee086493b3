/*
 * Shows a full-screen popup offering take-picture, select-picture and cancel buttons. Each button
 * dismisses the popup first; camera and select then forward the same click to the listener the
 * caller passed in. The window is focusable, with a transparent background and clipping turned
 * off, so it covers the whole screen while the inflated layout places its content. Releasing a
 * touch above that content also dismisses it.
 */
package com.telririo.gospot.account.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.telririo.gospot.R

class PhotoPopupWindow(context: Context, private val selectListener: View.OnClickListener, private val captureListener: View.OnClickListener) : PopupWindow(context){
    val context = context
    var mView: View = LayoutInflater.from(context).inflate(R.layout.pop_take_pic, null)
    init {
        mView.findViewById<Button>(R.id.portrait_btn_camera).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                // Dismissal comes before forwarding, so the caller's listener runs after the popup
                // has already been told to close.
                captureListener.onClick(view)
            }
        })
        mView.findViewById<Button>(R.id.portrait_btn_select).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                selectListener.onClick(view)
            }
        })
        mView.findViewById<Button>(R.id.portrait_btn_cancel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
        setContentView(mView)
        animationStyle = R.style.popwin_anim_style
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isFocusable = true
        val dw = ColorDrawable(0x00000000)
        // With clipping off, the window may extend past the screen's normal bounds, so the
        // match-parent size can fill the full display.
        isClippingEnabled = false
        setBackgroundDrawable(dw)
        // Dismiss when the touch is released above the popup content
        mView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // This is ll_pop's top in mView's coordinates. event.y uses the same origin, so y
                // < contentTop means the release was above the content.
                val contentTop = mView.findViewById<LinearLayout>(R.id.ll_pop).top
                val y = event.y.toInt()
                if (event.action == MotionEvent.ACTION_UP) {
                    if (y < contentTop) {
                        dismiss()
                    }
                }
                // Returning true consumes every touch that reaches mView itself, so touches
                // outside the buttons neither pass through nor dismiss unless they are releases
                // above the content.
                return true
            }
        })
    }
}
