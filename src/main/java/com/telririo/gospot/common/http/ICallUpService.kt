/*
 * Declares Retrofit endpoints for activities and their posts: launching, cancelling, checking
 * whether launching is allowed, querying details and stats, recommending nearby ones, signing up
 * and posting. Each call returns an RxJava Observable wrapping a Ret of the result type, and
 * callers subscribe to it to get the response. The nested data classes are the request bodies sent
 * by the POST and body-carrying DELETE calls.
 */
package com.telririo.gospot.common.http

import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.callup.CallUpDTO
import com.telririo.gospot.common.dto.callup.CallUpStatDTO
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO

import io.reactivex.Observable

import java.util.Date

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ICallUpService {

    @POST("activity")
    fun callUp(@Body params: CallUpParam): Observable<Ret<Any>>

    @HTTP(method = "DELETE", path = "activity", hasBody = true)
    fun cancelCallUp(@Body params: CancelCallUpParam): Observable<Ret<Any>>

    @GET("activity/checkLaunch")
    fun checkCanCallUp(): Observable<Ret<Any>>

    @GET("activity/info")
    fun getCallUpInfo(@Query("id") id: Long): Observable<Ret<CallUpDTO>>
    @GET("activity/stat")
	fun getCallUpStat(@Query("activityId") activityId: Long): Observable<Ret<CallUpStatDTO>>
	@GET("post/list")
	fun getPostList(
		@Query("activityId") activityId: Long,
		@Query("page") page: Int
	): Observable<Ret<List<PostDTO>>>

    /**
     * The system parameter defaults to 1, so Kotlin callers may pass only the coordinates.
     */
    @GET("activity/recommend")
    fun getRecommendCallUp(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("system") system: Int = 1
    ): Observable<Ret<List<NearbyActivityDTO>>>

	@DELETE("activity/signUp/{id}")
	fun cancelSignUp(@Path("id") id: Long): Observable<Ret<Any>>
	@DELETE("post/{id}")
	fun deletePost(@Path("id") id: Long): Observable<Ret<Any>>
	@POST("activity/signUp/{id}")
	fun signUp(@Path("id") id: Long): Observable<Ret<Any>>
	@POST("post")
	fun post(@Body params: PostParams): Observable<Ret<Long>>

    data class CallUpParam(
        val address: String,
        val city: String,
        val district: String,
        val latitude: Double,
        val longitude: Double,
        val openTime: Date,
        val province: String,
        val theme: String,
        val typeId: Int
    )

    data class CancelCallUpParam(
        val id: Long
    )

	data class PostParams(
		val activityId: Long,
		val content: String
	)
}
