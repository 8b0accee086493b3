/*
 * Base activity: the back icon finishes by default; the save icon does nothing unless a subclass
 * overrides it.
 */
package com.telririo.gospot.common.activity

import android.view.View
import androidx.appcompat.app.AppCompatActivity

open class IconNavBaseActivity : AppCompatActivity() {

    // 左上 icon，用于返回上一级
    open fun onBackClick(view: View?) {
        finish()
    }

    // 右上 icon，用于保存
    open fun onSaveClick(view: View) {
    }
}
