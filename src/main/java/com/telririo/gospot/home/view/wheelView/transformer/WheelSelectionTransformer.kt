/*
 * FadingSelectionTransformer's transform returns true while its show or hide animation is still
 * running.
 */
package com.telririo.gospot.home.view.wheelView.transformer

import android.graphics.drawable.Drawable

interface WheelSelectionTransformer {
    fun init(drawable: Drawable)
    fun transform(drawable: Drawable): Boolean
    fun hide()
    fun show()
    fun isFinish(): Boolean
    fun isShow(): Boolean
}
