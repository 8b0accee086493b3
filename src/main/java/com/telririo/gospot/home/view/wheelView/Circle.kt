package com.telririo.gospot.home.view.wheelView

import android.graphics.Rect

/**
 * The wheel's circle. Angles are in degrees, counter-clockwise on screen from the positive x axis.
 */
class Circle(val centerX: Float, val centerY: Float, val radius: Float) {

    val boundingRect = Rect(
        (centerX - radius).toInt(),
        (centerY - radius).toInt(),
        (centerX + radius).toInt(),
        (centerY + radius).toInt()
    )

    fun contains(x: Float, y: Float): Boolean {
        val dx = x - centerX
        val dy = y - centerY
        return dx * dx + dy * dy <= radius * radius
    }

    fun angleToDegree(x: Float, y: Float): Float {
        return Math.toDegrees(Math.atan2((centerY - y).toDouble(), (x - centerX).toDouble())).toFloat()
    }

    companion object {
        /**
         * The turn from angle b to angle a the short way round, in (-180, 180].
         */
        fun shortestAngle(a: Float, b: Float): Float {
            var diff = (a - b) % 360f
            if (diff > 180f) diff -= 360f
            if (diff <= -180f) diff += 360f
            return diff
        }

        /**
         * A raw position of a repeating wheel as an adapter position in [0, count).
         */
        fun wrap(position: Int, count: Int): Int {
            return (position % count + count) % count
        }
    }
}
