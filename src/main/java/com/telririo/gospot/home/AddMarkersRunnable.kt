/*
 * Reveals one map marker: unless it was already removed, it starts the marker's animation, fetches
 * a downloaded icon only for footprint markers, then makes the marker visible.
 */
package com.telririo.gospot.home

import com.amap.api.maps.model.Marker
import com.telririo.gospot.common.util.ImageUtils
import com.telririo.gospot.home.model.MarkerData
import com.telririo.gospot.home.view.MarkerType

class AddMarkersRunnable(
    private val marker: Marker,
    private val data: MarkerData
) : Runnable {
    override fun run() {
        // marker已被移除则不执行
        if (marker.isRemoved) return
        marker.startAnimation()
        when (data.type) {
            MarkerType.FOOTPRINT -> ImageUtils.downloadMarkerIcon(data) { marker.setIcon(it) }
            else -> {}
        }
        marker.isVisible = true
    }
}
