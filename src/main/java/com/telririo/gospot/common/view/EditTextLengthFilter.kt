/*
 * Caps an EditText's content by a weighted length in which each character in the regex range costs
 * two units and any other character one. When an edit would push the total past max, the incoming
 * text is cut from its start until the budget runs out.
 */
package com.telririo.gospot.common.view

import android.text.InputFilter
import android.text.Spanned

import java.util.regex.Pattern

class EditTextLengthFilter(private val max: Int) : InputFilter {

    private val regEx = "[\\u4e00-\\u9fa5]"

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {

        // Weighted length of the text that stays (the replaced range dstart..dend left out), for
        // example "ab中" counts 3 characters plus 1 extra, giving 4.
        val kept = dest.toString().removeRange(dstart, dend)
        val destLength = kept.length + getChineseCount(kept)
        val sourceLength = source.toString().length + getChineseCount(source.toString())

        return if (destLength + sourceLength > max) {

            // Example: max 10, kept text weighing 8 and source "中中" weighing 4 leave smax 2, so
            // only the first 中 is kept; a Chinese character met with just one unit left is dropped
            // and ends the loop.
            var smax = max - destLength
            var sb = ""
            var i = 0
            // Chinese characters count as two units of the length limit
            while (smax > 0) {
                val s = source!![i]
                if (isChinese(s + "")) {
                    if (smax >= 2) {
                        sb += s
                    }
                    smax -= 2
                } else {
                    sb += s
                    smax--
                }
                i++
            }

            sb
        } else {
            source!!
        }
    }

    private fun getChineseCount(str: String): Int {
        var count = 0
        val p = Pattern.compile(regEx)
        val m = p.matcher(str)
        while (m.find()) {
            // The pattern has no groups, so groupCount is 0 and each match adds exactly one.
            for (i in 0..m.groupCount()) {
                count += 1
            }
        }
        return count
    }

    private fun isChinese(source: String): Boolean {
        return Pattern.matches(regEx, source)
    }

}
