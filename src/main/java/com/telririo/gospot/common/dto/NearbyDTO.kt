/*
 * Mutable container of three nearby result lists (footprints, activities and studios), each
 * reassignable after construction.
 */
package com.telririo.gospot.common.dto

import com.telririo.gospot.common.dto.callup.NearbyActivityDTO

data class NearbyDTO(
    var nearbyList: List<FootprintDTO>,
    var activityList: List<NearbyActivityDTO>,
    var studioList: List<NearbyStudioDto>
)
