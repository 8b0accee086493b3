/*
 * Builder gathers the apk URL, the content lines, the force flag and the title. Each setter
 * returns the same builder so the calls chain, and only build() shows anything. build() first
 * checks the day of the last showing, then shows the AlertDialog and stores the current time for
 * the next check.
 */
package com.telririo.gospot.common.view.appUpdate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import java.util.Date

/**
 * The update prompt: a dialog with the title and the content lines, whose update button opens the
 * apk URL. It is shown at most once a day; a forced update cannot be dismissed.
 */
class AppUpdateManager {

    class Builder(private val activity: Activity) {
        private var mApkUrl = ""
        private var mUpdateContent = arrayOf<String>()
        private var mUpdateForce = false
        private var mTitle = ""

        fun apkUrl(apkUrl: String): Builder {
            mApkUrl = apkUrl
            return this
        }

        fun updateContent(updateContent: Array<String>): Builder {
            mUpdateContent = updateContent
            return this
        }

        fun updateForce(updateForce: Boolean): Builder {
            mUpdateForce = updateForce
            return this
        }

        fun title(title: String): Builder {
            mTitle = title
            return this
        }

        fun build() {
            // Compares the stored show time and now as DateUtils.format renders them by default.
            // When the two strings match, build() returns without a dialog and without touching
            // the stored time.
            if (DateUtils.format(Date(SharedPreferencesUtils.getLastShowUpdateTime())) == DateUtils.format(Date())) {
                return
            }
            // For a forced update, setCancelable(false) blocks the back key and outside taps. The
            // update button still opens the apk URL in whichever app handles ACTION_VIEW.
            val builder = AlertDialog.Builder(activity)
                .setTitle(mTitle)
                .setMessage(mUpdateContent.joinToString("\n"))
                .setCancelable(!mUpdateForce)
                .setPositiveButton("立即更新") { _, _ ->
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mApkUrl)))
                }
            if (!mUpdateForce) {
                // Only an optional update gets this button; its listener is empty because the
                // dialog closes itself.
                builder.setNegativeButton("以后再说") { _, _ -> }
            }
            builder.create().show()
            // Stored only after show(), so a dialog counts as shown today even if it is dismissed
            // at once.
            SharedPreferencesUtils.saveLastShowUpdateTime(System.currentTimeMillis())
        }
    }
}
