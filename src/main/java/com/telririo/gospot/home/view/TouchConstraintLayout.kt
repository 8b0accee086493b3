/*
 * A bottom panel the user pulls down and releases, after which it springs back or closes.
 * onInterceptTouchEvent claims vertical drags, onTouchEvent moves the panel by lowering its
 * bottomMargin, and adjustPosition then either calls mCloseListener or starts a Scroller animation
 * that computeScroll applies frame by frame. mCurrentMarginBottom is the base margin shared by
 * these steps, and the VelocityTracker collects events from both touch methods.
 */
package com.telririo.gospot.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.Scroller
import androidx.constraintlayout.widget.ConstraintLayout
import com.orhanobut.logger.Logger
import com.telririo.gospot.App
import kotlin.math.abs

class TouchConstraintLayout : ConstraintLayout {

    private var mLastMotionY = 0f
    private var mLastMotionX = 0f
    /**
     * This scroller animates the spring-back; DOWN stops it so the panel can be caught
     * mid-animation.
     */
    private val mScroller = Scroller(App.instance(), DecelerateInterpolator())
    private var mVelocityTracker: VelocityTracker? = null
    private var mStartMotionY = 0f
    private var mCurrentMarginBottom = 0
    /**
     * Must be assigned before a gesture ends, or the lateinit read on close throws.
     */
    lateinit var mCloseListener: CloseListener
    private var mOriginMarginBottom = 0
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    /**
     * Intercepts only moves past the touch slop and more vertical than horizontal relative to the
     * DOWN point, so children keep taps and sideways swipes.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev ?: return false
        var shouldIntercept = false
        val x = ev.rawX
        val y = ev.rawY

        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain()

        mVelocityTracker?.addMovement(ev)
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                shouldIntercept = abs(y - mLastMotionY) > mTouchSlop && abs(y - mLastMotionY) > abs(x - mLastMotionX)
            }
            MotionEvent.ACTION_DOWN -> {
                mLastMotionY = y
                mLastMotionX = x
                mScroller.forceFinished(true)
            }
        }
        Logger.d("TouchInterceptor:$shouldIntercept")
        return shouldIntercept
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        // Once the panel claims the gesture its events come here, not to onInterceptTouchEvent.
        mVelocityTracker?.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // Zero marks that no drag is in progress; the first claimed MOVE records the
                // start, and UP or CANCEL resets it.
                if (mStartMotionY == 0f) {
                    mStartMotionY = event.rawY
                }
                val move = mStartMotionY - event.rawY
                // The cast requires a RelativeLayout parent.
                val layoutParams = layoutParams as RelativeLayout.LayoutParams
                val destMoveMargin = mCurrentMarginBottom + move
                // Dragging down makes move negative, and the margin is clamped to at most 0, so
                // the panel only slides below its rest. Example: with a base of 0, a finger 120 px
                // lower gives a margin of -120, while dragging upward keeps it at 0.
                layoutParams.bottomMargin = (if (destMoveMargin > 0) 0f else destMoveMargin).toInt()
                setLayoutParams(layoutParams)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                mStartMotionY = 0f
                val layoutParams = layoutParams as RelativeLayout.LayoutParams
                // Saves the released margin as the new base for the next drag and for
                // adjustPosition.
                mCurrentMarginBottom = layoutParams.bottomMargin
                adjustPosition()
                mVelocityTracker?.clear()
            }
        }
        return true
    }

    private fun adjustPosition() {
        // Velocity is in pixels per second; a downward fling faster than 1400 closes the panel
        // however far it was dragged.
        mVelocityTracker!!.computeCurrentVelocity(1000)
        Logger.d("velocity:${mVelocityTracker!!.yVelocity},margin:$mCurrentMarginBottom")
        if (mVelocityTracker!!.yVelocity > 1400) {
            mCloseListener.onClose()
        } else {
            // Otherwise half the height decides: with a height of 600, a margin of -250 springs
            // back to 0 over 300 ms, while -350 closes.
            if (mCurrentMarginBottom >= (-height / 2)) {
                //回弹
                val startY = mCurrentMarginBottom
                mScroller.startScroll(0, startY, 0, -startY, 300)
                // Invalidating makes the framework call computeScroll, which then applies the
                // animation.
                postInvalidateDelayed(10)
            } else if (mCurrentMarginBottom < (-height / 2)) {
                mCloseListener.onClose()
            }
        }
    }

    override fun computeScroll() {
        // Each frame writes the scroller's current Y as both the margin and the base, then
        // invalidates again until the animation finishes.
        if (mScroller.computeScrollOffset()) {
            val layoutParams = layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = mScroller.currY
            mCurrentMarginBottom = mScroller.currY
            setLayoutParams(layoutParams)
            invalidate()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The next intercepted event creates a new tracker.
        mVelocityTracker?.recycle()
        mVelocityTracker = null
    }

    interface CloseListener {
        fun onClose()
    }
}
