/*
 * Animates a selection highlight with a Scroller whose x carries the highlight radius and whose y
 * carries its alpha. init resets to an enlarged, invisible state. show shrinks the highlight to
 * its natural size while fading it to opaque, and hide grows it back while fading out, each over
 * 500 ms. The caller keeps calling transform, which applies the current values to the drawable,
 * until it returns false.
 */
package com.telririo.gospot.home.view.wheelView.transformer

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import com.orhanobut.logger.Logger
import com.telririo.gospot.App

class FadingSelectionTransformer : WheelSelectionTransformer {
    private val mScroller: Scroller = Scroller(App.instance(), DecelerateInterpolator())
    private var radius: Int = 0// 当前圆的半径
    private var alpha: Int = 0
    private var originWidth: Int = 0
    private val scale: Double = 1.3
    private var initFinish: Boolean = false
    private var shown: Boolean = false

    override fun init(drawable: Drawable) {
        mScroller.forceFinished(true)
        // Only the first drawable's width is kept; later init calls reuse it.
        if (originWidth == 0) {
            originWidth = drawable.bounds.width()
        }
        // With originWidth 100, half is 50 by integer division, and times 1.3 gives radius 65.
        radius = (originWidth / 2 * scale).toInt()
        Logger.d("FadingSelectionTransformer, init radius:$radius,alpha:$alpha")
        initFinish = true
        alpha = 0
        shown = false
    }

    override fun transform(drawable: Drawable): Boolean {
        var continueTrans = false

        if (mScroller.computeScrollOffset()) {
            radius = mScroller.currX
            alpha = mScroller.currY
            continueTrans = true
        }

        // Grows each side by w so the width becomes twice the radius: width 100 and radius 65 give
        // w 15 and width 130.
        val w = radius - drawable.bounds.width() / 2
        val bounds: Rect = drawable.bounds
        drawable.setBounds(bounds.left - w, bounds.top - w, bounds.right + w, bounds.bottom + w)
        drawable.alpha = alpha

        return continueTrans
    }

    override fun hide() {
        Logger.d("FadingSelectionTransformer, hide radius:$radius,alpha:$alpha")
        mScroller.forceFinished(true)
        val max = (originWidth / 2 * scale).toInt()
        mScroller.startScroll(radius, alpha, max - radius, -alpha, 500)
        shown = false
    }

    override fun show() {
        // Does nothing before init or while already shown, so repeated calls don't restart the
        // animation.
        if (initFinish) {
            if (!shown) {
                mScroller.forceFinished(true)
                val dx = originWidth / 2 - radius
                val dy = 255 - alpha

                Logger.d("FadingSelectionTransformer, show radius:$radius,alpha:$alpha")
                mScroller.startScroll(
                    radius, alpha,
                    dx, dy, 500
                )
                shown = true
            }
        }
    }

    override fun isFinish(): Boolean {
        return mScroller.isFinished
    }

    override fun isShow(): Boolean {
        return shown
    }
}
