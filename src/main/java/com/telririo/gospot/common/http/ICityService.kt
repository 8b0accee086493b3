/*
 * Declares the Retrofit endpoints for city data and city posts: the province and city list,
 * per-city activity, ambient rank and info, plus listing, creating and deleting posts. Most calls
 * return an RxJava Observable of a Ret envelope, which NetResponseObserver can consume. The nested
 * data classes are the info response and the post request body.
 */
package com.telririo.gospot.common.http

import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.city.CityAmbienDTO
import com.telririo.gospot.common.dto.city.CityDataDTO
import com.telririo.gospot.common.dto.city.ProvinceCityListDTO

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ICityService {

    @GET("city/list")
    fun getProvinceCityList(): Observable<Ret<ProvinceCityListDTO>>

    @GET("city/activity/studio")
    fun getCityData(@Query("city") city: String): Observable<Ret<CityDataDTO>>

    /**
     * Unlike its neighbours, this returns a Retrofit Call, so the caller runs it with execute or
     * enqueue instead of subscribing.
     */
    @GET("city/ambient/rank")
    fun getCityAmbientData(@Query("city") city: String): Call<Ret<CityAmbienDTO>>

    @GET("city/info")
    fun getCityInfo(@Query("city") city: String): Observable<Ret<CityInfo>>

    @POST("post/city")
    fun post(@Body params: PostParams): Observable<Ret<Any>>

    @GET("post/city/list")
    fun getPostList(@Query("city") city: String, @Query("page") page: Int): Observable<Ret<List<PostDTO>>>

    @DELETE("post/{id}")
    fun deletePost(@Path("id") id: Long): Observable<Ret<Any>>

    data class CityInfo(val footprintCount: Int)

    /**
     * Sent as the body of the post endpoint.
     */
    data class PostParams(val city: String, val content: String)

}
