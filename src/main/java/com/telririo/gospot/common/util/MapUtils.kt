package com.telririo.gospot.common.util

import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.model.LatLng
import com.telririo.gospot.App

class MapUtils {

    companion object {
        fun WGSLat(lat: Double, lng: Double): Double {
            return toWGS(lat, lng).latitude
        }

        fun WGSLon(lat: Double, lng: Double): Double {
            return toWGS(lat, lng).longitude
        }

        /**
         * AMap (GCJ-02) back to WGS-84: inverts the GPS to AMap CoordinateConverter by fixed-point
         * iteration, each step moving the guess by what its conversion misses the given point.
         */
        private fun toWGS(lat: Double, lng: Double): LatLng {
            val converter = CoordinateConverter(App.instance())
            converter.from(CoordinateConverter.CoordType.GPS)
            var wgs = LatLng(lat, lng)
            repeat(5) {
                converter.coord(wgs)
                val gcj = converter.convert()
                wgs = LatLng(wgs.latitude + lat - gcj.latitude, wgs.longitude + lng - gcj.longitude)
            }
            return wgs
        }
    }
}
