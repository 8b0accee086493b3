/*
 * Declares the Retrofit endpoints for location-based data: nearby content for a user, uploading a
 * footprint, footprints and studios near a point, and nearby call-ups. Each returns an Observable
 * of a Ret envelope, and Kotlin callers may omit system, which then sends 1. The query names and
 * argument order differ between calls, so positions must be passed carefully.
 */
package com.telririo.gospot.common.http

import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.NearbyDTO
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface INearbyService {

    /**
     * Takes longitude before latitude and sends them as longitude and latitude.
     */
    @GET("nearby")
    fun getNearby(@Query("userId") userId: Long,
                  @Query("longitude") lng: Double,
                  @Query("latitude") lat: Double,
                  @Query("level") level: Double,
                  @Query("system") system: Int = 1): Observable<Ret<NearbyDTO>>

    @POST("nearby/location")
    fun uploadFootprint(@Body footprint: FootprintDTO): Observable<Ret<Any>>

    /**
     * Takes latitude first but sends the short names lat and lng.
     */
    @GET("nearby/studioFoot")
    fun getNearbyFootprintAndStudio(@Query("lat") lat: Double,
                                    @Query("lng") lng: Double, @Query("system") system: Int = 1): Observable<Ret<NearbyStudioFootprintDTO>>

    /**
     * The response's activityList holds the call-ups.
     */
    @GET("nearby/activity")
    fun getNearbyCallUp(@Query("latitude") lat: Double,
                        @Query("longitude") lng: Double, @Query("userId") userId: Long, @Query("system") system: Int = 1): Observable<Ret<NearByCallUpResp>>

    /**
     * 附近召集列表
     */
    data class NearByCallUpResp(
            val activityList: List<NearbyActivityDTO>
    )

    /**
     * 附近足迹和工作室响应
     */
    data class NearbyStudioFootprintDTO(
            val footprintList: List<FootprintDTO>
    )

}
