/*
 * Works with the app's external files directory: it returns that directory's path, builds a
 * FileProvider content URI for a file directly inside it, and copies a bundled asset into it. The
 * URI uses the fixed authority shown, which must match the provider declared for the app, or
 * FileProvider rejects the call.
 */
package com.telririo.gospot.common.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FileUtils {
    companion object {
        fun getRootDirectory(context: Context): String {
            // The !! throws if external storage is unavailable, whereas copyAssetToSdCard returns
            // quietly in that case.
            return context.getExternalFilesDir(null)!!.absolutePath
        }

        fun getFileUri(context: Context, fileName: String): Uri {
            val imagePath = "${getRootDirectory(context)}/$fileName"
            return FileProvider.getUriForFile(context, "com.telririo.gospot.fileprovider", File(imagePath))
        }

        fun copyAssetToSdCard(context: Context, asset: String) {
            try {
                // asset是个路径，将其中的/替换为_作为文件名
                val targetDir = context.getExternalFilesDir(null)
                if (targetDir == null) {
                    return
                }
                val targetName = asset.replace("/", "_")
                val targetFile = File(targetDir.absolutePath, targetName)
                // An existing copy is deleted first, so each call rewrites the file with the
                // asset's current content.
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                val inputStream = context.resources.assets.open(asset)
                targetFile.createNewFile()
                val outputStream = FileOutputStream(targetFile)
                val buffer = ByteArray(1024)
                var len = inputStream.read(buffer)
                while (len != -1) {
                    outputStream.write(buffer, 0, len)
                    len = inputStream.read(buffer)
                }
                outputStream.flush()
                outputStream.close()
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
