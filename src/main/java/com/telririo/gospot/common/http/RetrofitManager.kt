package com.telririo.gospot.common.http

import com.google.gson.GsonBuilder
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit of the app, on the server_base_url setting. A request that names no
 * Authorization header gets the stored token there.
 */
class RetrofitManager private constructor() {

    private val mRetrofit = Retrofit.Builder()
        .baseUrl(App.instance().getString(R.string.server_base_url))
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val token = SharedPreferencesUtils.getToken()
            // IUserService.setUserInfo names the header itself: the token is not stored yet then.
            if (request.header("Authorization") != null || token.isNullOrBlank()) {
                chain.proceed(request)
            } else {
                chain.proceed(request.newBuilder().header("Authorization", token).build())
            }
        }.build())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat(DateUtils.DATE_TIME_PATTERN).create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    fun <T> createService(clazz: Class<T>): T {
        return mRetrofit.create(clazz)
    }

    companion object {
        val instance: RetrofitManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RetrofitManager() }
    }
}
