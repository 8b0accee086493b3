/*
 * Mutable studio record whose fields start at defaults: -1 ids, empty strings, null dates and zero
 * coordinates.
 */
package com.telririo.gospot.common.dto

import com.amap.api.maps.model.MarkerOptions

import java.util.Date

class NearbyStudioDto {
    var id: Long = -1
    var name = ""
    var masterId: Long = -1
    var portrait = ""
    var intro = ""
    var foundingTime: Date? = null
    var city = ""
    var typeId = -1
    var typeName = ""
    var location = ""
    var address = ""
    var lng = 0.0
    var lat = 0.0
    var updateTime: Date? = null
    var sort = 0.0
    /**
     * The JVM field is marked transient, so Java serialization skips the map marker.
     */
    @Transient var marker: MarkerOptions? = null

    /**
     * Only id is compared, so two instances still at the default id of -1 are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as NearbyStudioDto
        return id == that.id
    }

    /**
     * Hashes id alone to match equals, so hash sets keep one studio per id.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
