/*
 * Keeps the view with id container as tall as the window's visible frame, so it shrinks when the
 * soft keyboard covers the bottom of the screen. A global layout listener reads the frame bottom
 * on each layout pass and, only when it differs from the last value, sets the container height,
 * requests layout and calls the optional listener.
 */
package com.telririo.gospot.common.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import com.telririo.gospot.R

class InputResizeHelper private constructor(activity: Activity, listener: (() -> Unit)?) {
    private val mContent: View = activity.findViewById(R.id.container)
    /**
     * Starts at 0, so the first layout pass with a nonzero frame bottom always resizes and fires
     * the listener.
     */
    private var mUsableHeightPrevious = 0
    private val mLayoutParams: ViewGroup.LayoutParams = mContent.layoutParams

    init {
        mContent.viewTreeObserver.addOnGlobalLayoutListener {
            if (possiblyResizeChildOfContent()) {
                listener?.invoke()
            }
        }
    }

    private fun possiblyResizeChildOfContent(): Boolean {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != this.mUsableHeightPrevious) {
            this.mLayoutParams.height = usableHeightNow
            this.mContent.requestLayout()
            this.mUsableHeightPrevious = usableHeightNow
            return true
        }
        return false
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        this.mContent.getWindowVisibleDisplayFrame(r)
        // Uses the bottom edge, not the frame height; e.g. a 1920-pixel screen with an 800-pixel
        // keyboard gives 1120, which becomes the container height.
        return r.bottom
    }

    companion object {
        fun assistActivity(activity: Activity, listener: (() -> Unit)? = null) {
            // The instance is not kept here; it stays alive through the layout listener registered
            // in init.
            InputResizeHelper(activity, listener)
        }
    }

}
