package com.telririo.gospot

import com.orhanobut.logger.Logger

/**
 * Logs a crash, then hands it on to the handler that was in place before this one, so the
 * platform still ends the app.
 */
class MyUncaughtExceptionHandler : Thread.UncaughtExceptionHandler {

    private val mDefaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        Logger.e(e, "uncaught exception in thread ${t.name}")
        mDefaultHandler?.uncaughtException(t, e)
    }
}
