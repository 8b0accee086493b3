/*
 * Measures the pixel width of a string's tight drawn bounds at a given text size and typeface,
 * building a fresh Paint on every call.
 */
package com.telririo.gospot.common.util

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

class StringUtils {

    companion object {

        fun getTextLength(text: String, textSize: Float, typeface: Typeface): Int {
            val paint = Paint()
            paint.textSize = textSize
            paint.typeface = typeface
            val result = Rect()
            paint.getTextBounds(text, 0, text.length, result)
            return result.width()
        }

    }

}
