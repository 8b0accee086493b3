/*
 * Declares a Retrofit HTTP client for sign-in, registration and SMS, profile and portrait upload,
 * interest records, badges, user settings, update checks and chat user lookups. Retrofit builds
 * the implementation from these annotations, and the nested data classes are the bodies sent or
 * received. Every endpoint wraps its payload in Ret. Methods returning Observable send the request
 * only when subscribed and need an RxJava call adapter on the Retrofit instance. The two returning
 * Call send nothing until the caller executes or enqueues them. Paths have no leading slash, so
 * they resolve against the Retrofit instance's base URL.
 */
package com.telririo.gospot.common.http

import com.telririo.gospot.common.dto.AppealStatDTO
import com.telririo.gospot.common.dto.InterestStatDTO
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.TypeDTO
import com.telririo.gospot.common.dto.chat.ChatUserInfo
import com.telririo.gospot.common.dto.user.LoginDto
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.common.dto.user.UserConfigDTO
import com.telririo.gospot.common.dto.user.UserInfoDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.dto.user.UserTotalInfoDTO

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface IUserService {
    @POST("login")
    fun login(@Body params: LoginParams): Observable<Ret<LoginDto>>

    @POST("register/sms")
    fun register(@Body params: RegParams): Observable<Ret<RegResponseData>>

    @POST("sms")
    fun sendSms(@Body params: SendSmsParams): Observable<Ret<Any>>

    @PUT("password/sms")
    fun resetPassword(@Body params: ResetPasswordParams): Observable<Ret<Any>>

    /**
     * Unlike the other two user/info calls, this one sets the Authorization header from the token
     * argument, for this request only.
     */
    @POST("user/info")
    fun setUserInfo(@Body params: UserInfoDTO, @Header("Authorization") token: String): Observable<Ret<Any>>

    @POST("user/info")
    fun updateUserInfoAsy(@Body userInfo: UserInfoDTO): Observable<Ret<Any>>

    /**
     * Same endpoint as updateUserInfoAsy, but as a Call, so it can be run with execute() on the
     * calling thread.
     */
    @POST("user/info")
    fun updateUserInfo(@Body userInfo: UserInfoDTO): Call<Ret<Any>>

    @Multipart
    @POST("upload/simple")
    fun updatePortrait(@Part part: MultipartBody.Part): Call<Ret<UploadResult>>

    @GET("token/refresh")
    fun refreshToken(): Observable<Ret<RefreshToken>>

    @GET("type")
    fun getTypes(): Observable<Ret<ArrayList<TypeDTO>>>

    @POST("user/interest/save/v2")
    fun addUserInterest(@Body userInterest: UserInterestDTO): Observable<Ret<Int>>

    @DELETE("user/interest/{id}")
    fun deleteUserInterest(@Path("id") id: Int): Observable<Ret<Any>>

    /**
     * All three arguments go out as query parameters, so userId=5 and type=1 give
     * user/interest/stat?userId=5&type=1&year=...
     */
    @GET("user/interest/stat")
    fun getInterestStat(@Query("userId") userId: Long,@Query("type") type: Int,@Query("year") year: Int): Observable<Ret<InterestStatDTO>>

    @GET("user/totalInfo")
    fun getUserTotalInfo(@Query("userId") userId: Long): Observable<Ret<UserTotalInfoDTO>>

    @PUT("user/interest/update")
    fun updateUserInterest(@Body userInterest: UserInterestDTO): Observable<Ret<Any>>

    @POST("user/badge/activate")
    fun activateBadge(@Body body: ActivateBadgeParam): Observable<Ret<String>>

    @PUT("user/hide")
    fun hide(@Body body: HideParams): Observable<Ret<Any>>

    @POST("logout")
    fun logout(): Observable<Ret<Any>>

    /**
     * The Kotlin parameter currentVersion is sent under the query name build.
     */
    @GET("version")
    fun checkAppUpdate(@Query("build") currentVersion :Int,@Query("os") os:String):Observable<Ret<CheckUpdateResp>>

    @GET("user/config")
    fun getUserConfig(): Observable<Ret<UserConfigDTO>>

    @POST("user/config")
    fun saveUserConfig(@Body userConfigDTO: UserConfigDTO): Observable<Ret<Any>>

    @GET("activity/user/appeal")
    fun getUserAppealStat(@Query("userId") userId: Long): Observable<Ret<AppealStatDTO>>

    /**
     * ids travels as one query value, so the caller must join several ids into that single string.
     */
    @GET("user/chatInfo/list")
    fun getUserInfo4Chat(@Query("ids") ids: String): Observable<Ret<List<ChatUserInfo>>>

    /**
     * Because os has a default but osVersion and password after it do not, a caller can leave os
     * out only by passing the later arguments by name.
     */
    data class LoginParams(
            val account:String,
            val appVersion: String,
            val deviceId: String,
            val brand: String,
            val model: String,
            val os: Int? = 1,

            val osVersion: String,
            val password: String
    )

    data class SendSmsParams(val phoneNumber: String,val type: String)

    data class RegParams(
            val phoneNumber: String,
            val password: String,
            val smsCode: String,
            val deviceId: String,
            val brand: String,
            val model: String,
            val os: Int? = 1,

            val osVersion: String,
            val appVersion: String
    )

    data class RegResponseData(
            val userId: Long,
            val token: String,
            val types: List<UserInterestDTO>,
            val badges: List<UserBadgeDTO>
    )

    data class ResetPasswordParams(
            val phoneNumber: String,
            val newPass: String,
            val smsCode: String
    )

    data class UploadResult(val fileName: String)

    data class ActivateBadgeParam(val id: Int, val type: Byte)

    data class HideParams(val hide: Int)

    data class RefreshToken(val token: String)

    data class CheckUpdateResp(val build :Int, val description :String,val id:Int,val url:String,val version:String)

}
