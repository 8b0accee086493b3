/*
 * Runs a one-off integer animation from fromValue to toValue over duration milliseconds, slowing
 * toward the end, and passes each intermediate value to the caller's listener.
 */
package com.telririo.gospot.common.util

import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator

class AnimationUtils {
    companion object {
        fun startValAnim(fromValue: Int, toValue: Int, listener: ValueAnimator.AnimatorUpdateListener, duration: Long) {
            val valAnim = ValueAnimator.ofInt(fromValue, toValue)
            valAnim.duration = duration
            valAnim.interpolator = DecelerateInterpolator()
            valAnim.addUpdateListener(listener)
            valAnim.start()
        }
    }
}
