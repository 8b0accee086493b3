/*
 * Builds the custom info window for a map marker from JSON stored in the marker's snippet.
 * getInfoWindow parses the snippet into MarkerData, converts its data to a footprint or call-up
 * DTO by type, and writes the signature or theme, split by breakMarkerTitle, into one shared view.
 */
package com.telririo.gospot.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO
import com.telririo.gospot.home.model.MarkerData
import com.telririo.gospot.home.view.MarkerType

class MarkerInfoWindowAdapter : AMap.InfoWindowAdapter {
    /**
     * Inflated once from the application context and returned for every marker, so each call
     * overwrites the text left by the previous one.
     */
    private val infoWindow =
        LayoutInflater.from(App.instance()).inflate(R.layout.custom_info_window, null)

    override fun getInfoContents(marker: Marker?): View? {
        TODO("not implemented")
    }

    override fun getInfoWindow(marker: Marker?): View? {
        val text: String = marker?.options!!.snippet
        // A blank snippet returns null, so that marker gets no custom window.
        if (text.isBlank()) {
            return null
        }
        val markerData = JSON.parseObject(text, MarkerData::class.java)
        when (markerData.type) {
            MarkerType.FOOTPRINT -> {
                val foot =
                    JSON.toJavaObject(markerData.data!! as JSONObject, FootprintDTO::class.java)
                val textView = infoWindow.findViewById<TextView>(R.id.snippet)
                textView.text = breakMarkerTitle(foot.signature ?: "")
            }
            MarkerType.CALLUP -> {
                val nearbyActivity = JSON.toJavaObject(
                    markerData.data!! as JSONObject,
                    NearbyActivityDTO::class.java
                )
                val textView = infoWindow.findViewById<TextView>(R.id.snippet)
                textView.text = breakMarkerTitle(nearbyActivity.theme)
            }
            else -> {}
        }
        return infoWindow
    }

    private fun breakMarkerTitle(title: String): String {
        // Length is counted in bytes, not characters; with UTF-8 a Chinese character counts as 3,
        // so six such characters (18 bytes) stay on one line while seven (21 bytes) split at
        // character index 3.
        if (title.toByteArray().size <= 18) {
            return title
        }
        val str = StringBuilder(title)
        str.insert(title.length / 2, "\n")
        return str.toString()
    }
}
