/*
 * Registers a Logger adapter with pretty formatting, thread info and four stack-method lines. Its
 * isLoggable returns false for every priority, so this adapter prints nothing, and each init call
 * adds another adapter.
 */
package com.telririo.gospot.common.util

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

class LogUtils {

    companion object {

        fun init() {
            val formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)
                    .methodCount(4)
                    .build()
            Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
                override fun isLoggable(priority: Int, tag: String?): Boolean {
                    return false
                }
            })
        }

    }

}
