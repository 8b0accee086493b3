/*
 * Carries one footprint from the server: its user's profile, the place and its coordinates, and a
 * map marker built on the client. Gson fills the fields by name, and the defaults stand for absent
 * values. Equality and the hash use just three fields, so two footprints with matching ids and
 * times count as one.
 */
package com.telririo.gospot.common.dto

import com.amap.api.maps.model.MarkerOptions
import java.util.Date

class FootprintDTO {
    var userId: Long = -1
    var aka = ""
    var portrait: String? = null
    var signature: String? = null
    var city: String? = null
    var gender = 0
    var age = -1
    var line = ""
    var address = ""
    var district = ""
    var detailAddress = ""
    var latitude: Double? = null
    var longitude: Double? = null
    var role = -1
    var type = -1
    var distance = 0
    var updateTime: Date? = null
    var createTime: Date? = null
    /**
     * Gson skips transient fields, so the marker is never read from or written to JSON, and equals
     * ignores it.
     */
    @Transient var marker: MarkerOptions? = null

    constructor()

    /**
     * Hash and equality use userId, updateTime and createTime, the fields HomeModel's diff keeps a
     * footprint by.
     */
    override fun hashCode(): Int {
        // A null date adds 0, so two footprints that equals accepts always get the same hash.
        return (userId.hashCode() * 31 + (updateTime?.hashCode() ?: 0)) * 31 + (createTime?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so an instance of a subclass never equals a FootprintDTO.
        if (other?.javaClass != javaClass) return false

        other as FootprintDTO

        return userId == other.userId && updateTime == other.updateTime && createTime == other.createTime
    }
}
