/*
 * Mutable nearby-activity record with a no-arg constructor and defaults, where -1 marks an unset
 * id, user, type or age until assigned.
 */
package com.telririo.gospot.common.dto.callup

import com.amap.api.maps.model.MarkerOptions
import java.util.Date

class NearbyActivityDTO {
    var id : Long =-1
    var userId : Long = -1
    var openTime: Date? = null
    var endTime: Date? = null
    var typeId = -1
    var theme = ""
    var city:String = ""
    /**
     * Map marker options are transient, so Java serialization skips them.
     */
    @Transient var marker: MarkerOptions?=null
    var sort=0.0
    var aka = ""
    var age = -1
    var gender = 1
    var portrait = ""
    var address: String = ""
    var signUp: Int = 0
    var memberJoin: Boolean = false
    var longitude = 0.0
    var latitude=0.0
    // 满足的年龄段
    var cycleAge = -1

    constructor()

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Equality, like hashCode, looks only at id, so same-id records collide in sets.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other?.javaClass != javaClass) return false

        other as NearbyActivityDTO

        if (id != other.id) return false
        return true
    }
}
