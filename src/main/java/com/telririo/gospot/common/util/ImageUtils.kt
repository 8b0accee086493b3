/*
 * Builds portrait URLs and turns downloaded images into round bitmaps and map marker icons.
 * downloadMarkerIcon and downloadRoundImage both fetch a file through Glide on an io thread,
 * decode it, crop it with toRoundBitmap and hand the result to the callback on the main thread.
 * The marker path also centers the circle on a gender-specific pin background with merge2Bitmap.
 * The two pin backgrounds and the portrait base URL are loaded from App resources when the
 * companion is first used, so the App instance must exist by then.
 */
package com.telririo.gospot.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.bumptech.glide.Glide
import com.orhanobut.logger.Logger
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.home.model.HomeModel
import com.telririo.gospot.home.model.MarkerData

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

/**
 * 图片操作工具类
 */
class ImageUtils {

    companion object {
        /**
         * Decoded once and reused as the bottom layer of every marker icon; merge2Bitmap draws
         * into a new bitmap and leaves these unchanged.
         */
        private val markerBoySelectedBg = BitmapFactory.decodeResource(App.instance().resources, R.mipmap.map_pin_boy_selected)
        private val markerGirlSelectedBg = BitmapFactory.decodeResource(App.instance().resources, R.mipmap.map_pin_girl_selected)
        private val portraitDomain = App.instance().getString(R.string.portrait_base_url)
        fun getPortraitUrl(name: String, width: Int, height: Int): String {
            // For name "a.jpg" with 92 and 92 this yields the base URL followed by
            // "a.jpg?x-oss-process=image/resize,m_lfit,h_92,w_92".
            return portraitDomain + name + "?x-oss-process=image/resize,m_lfit,h_" + height + ",w_" + width
        }

        fun merge2Bitmap(bottom: Bitmap, top: Bitmap): Bitmap {
            // The result takes bottom's size and config, so any part of top beyond bottom's bounds
            // is clipped; top is centered, e.g. a 92x92 top on a 120x150 bottom is drawn at (14,
            // 29).
            val result = Bitmap.createBitmap(bottom.width, bottom.height, bottom.config)
            val canvas = Canvas(result)
            canvas.drawBitmap(bottom, Matrix(), null)
            canvas.drawBitmap(top, (bottom.width - top.width) / 2f, (bottom.height - top.height) / 2f, null)
            return result
        }

        fun toRoundBitmap(bitmap: Bitmap): Bitmap {
            val roundBitmap: Bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(roundBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The circle is centered with radius width / 2, so a 92x92 image becomes a disc of
            // radius 46; for a non-square image the radius follows the width alone.
            canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, bitmap.width / 2f, paint)
            paint.reset()
            // SRC_IN keeps bitmap pixels only where the circle was drawn, leaving the rest
            // transparent in the ARGB_8888 result.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            return roundBitmap
        }

        fun downloadMarkerIcon(markerData: MarkerData, callback: (BitmapDescriptor) -> Unit) {
            Observable.create(ObservableOnSubscribe<File> {
                // Any exception here, such as data being null or not a JSONObject, or a failed
                // download in get(), reaches the error consumer and is only logged.
                val marker = markerData.data!! as JSONObject
                val footprintDTO = JSON.toJavaObject(marker, FootprintDTO::class.java)
                if (footprintDTO.portrait.isNullOrBlank()) {
                    Logger.d("portrait is null")
                    // With no portrait, gender 1 gets the default boy descriptor and any other
                    // value the girl one; the callback is called directly and nothing is emitted,
                    // so map and subscribe never run for this marker.
                    if (footprintDTO.gender == 1) {
                        callback(HomeModel.mDefaultBoyFt)
                    } else {
                        callback(HomeModel.mDefaultGirlFt)
                    }
                    return@ObservableOnSubscribe
                }
                val portrait = getPortraitUrl(footprintDTO.portrait!!, 92, 92)
                // Int.MIN_VALUE is Glide's original-size value, and get() blocks this io thread
                // until the image is in Glide's disk cache, then emits that file.
                it.onNext(Glide.with(App.instance()).downloadOnly().load(portrait).submit(Int.MIN_VALUE, Int.MIN_VALUE).get())
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map {
                        // The DTO is parsed again from the same data to pick the background:
                        // gender 2 uses the girl pin, every other value the boy pin.
                        val marker = markerData.data!! as JSONObject
                        val footprintDTO = JSON.toJavaObject(marker, FootprintDTO::class.java)
                        // A file that fails to decode gives null here, which fails toRoundBitmap's
                        // non-null parameter and ends in the error consumer.
                        val bitmap = BitmapFactory.decodeFile(it.absolutePath)
                        val round = toRoundBitmap(bitmap)
                        var merge = markerBoySelectedBg
                        if (footprintDTO.gender == 2) {
                            merge = markerGirlSelectedBg
                        }
                        return@map BitmapDescriptorFactory.fromBitmap(merge2Bitmap(merge, round))
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        if (it != null) callback(it)
                    }, Consumer {
                        // A failed download leaves the marker's default icon.
                        Logger.e(it, "marker icon download failed")
                    })
        }

        fun downloadRoundImage(url: String, callback: (Bitmap) -> Unit) {
            Observable.create(ObservableOnSubscribe<File> {
                // Same blocking original-size Glide download as the marker path, without any DTO
                // parsing.
                it.onNext(Glide.with(App.instance()).downloadOnly().load(url).submit(Int.MIN_VALUE, Int.MIN_VALUE).get())
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map {
                        val bitmap = BitmapFactory.decodeFile(it.absolutePath)
                        return@map toRoundBitmap(bitmap)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        callback(it)
                    }, Consumer {
                        // A failed download leaves the image as it was.
                        Logger.e(it, "image download failed")
                    })
        }

    }

}
