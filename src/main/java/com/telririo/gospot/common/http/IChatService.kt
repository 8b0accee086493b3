/*
 * Declares Retrofit endpoints for chat: uploading a push token with a brand, fetching unread
 * messages for one from id or for all, and getting a chat server string.
 */
package com.telririo.gospot.common.http

import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.chat.MessageDTO

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface IChatService {

    @POST("push/token")
    fun uploadToken(@Body params: UploadTokenParams): Observable<Ret<Any>>

    /**
     * The from id is sent as a query parameter to narrow the unread list.
     */
    @GET("chat/unread")
    fun getUserUnreadMsg(@Query("from") from: Long): Observable<Ret<List<MessageDTO>>>

    @GET("chat/server")
    fun getChatServer(): Observable<Ret<String>>

    // 获取所有未读信息
    @GET("chat/user/unread")
    fun getAllUnreadMsg(): Observable<Ret<List<MessageDTO>>>

    data class UploadTokenParams(
        val token: String,
        val brand: String
    )
}
