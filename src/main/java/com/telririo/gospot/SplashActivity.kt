/*
 * Splash screen that lays out under the status bar and copies two map style data files from assets
 * on a background thread. Once both copies return, it switches to a stable fullscreen layout on
 * the UI thread, opens HomeActivity and finishes, so Back does not come here.
 */
package com.telririo.gospot

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.telririo.gospot.common.util.FileUtils
import com.telririo.gospot.home.HomeActivity

class SplashActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        )
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        setContentView(R.layout.activity_splash)

        // Copying off the main thread keeps the splash drawn during file I/O. Navigation waits for
        // both copies.
        Thread(Runnable {
            // 拷贝data文件
            FileUtils.copyAssetToSdCard(this, "mapStyle/style.data")
            FileUtils.copyAssetToSdCard(this, "mapStyle/style_extra.data")

            runOnUiThread {
                // 全屏布局
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                val decorView = window.decorView
                val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        )
                decorView.systemUiVisibility = option

                // 入口
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
                // Finishing removes the splash from the back stack.
                finish()
            }

        }).start()
    }

    /**
     * Runs on every focus gain and loss, so FLAG_FULLSCREEN stays off even if set elsewhere.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // 清除全屏标志
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }




}
