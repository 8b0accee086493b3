/*
 * Wraps the city service's network calls for city info, paged post lists, deleting posts and
 * creating posts. Each call runs on the IO scheduler and delivers its result on the Android main
 * thread to a Kotlin callback. The responses arrive wrapped in Ret, and the callbacks receive its
 * success flag, its message (an empty string when absent) and its payload. One shared instance,
 * built on first access, holds the service created by RetrofitManager. Each method subscribes on
 * its own, so no call order is needed.
 */
package com.telririo.gospot.home.model

import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.http.ApiErrorModel
import com.telririo.gospot.common.http.ICityService
import com.telririo.gospot.common.http.NetResponseObserver
import com.telririo.gospot.common.http.RetrofitManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CityPostModel private constructor() {

    private val mCityService: ICityService =
        RetrofitManager.instance.createService(ICityService::class.java)

    companion object {
        // Synchronized lazy init means concurrent first accesses still construct one model, and so
        // one service.
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CityPostModel()
        }
    }

    fun getCityPostInfo(city: String, callback: (ICityService.CityInfo) -> Unit) {
        mCityService.getCityInfo(city)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<ICityService.CityInfo>>() {
                // Only success is overridden here, so on a network or API error this callback is
                // not invoked from this class.
                override fun success(data: Ret<ICityService.CityInfo>) {
                    callback.invoke(data.data!!)
                }

            })
    }

    /**
     * The page number goes straight to the service; no paging state is kept here.
     */
    fun getCityPostList(city: String, page: Int, callback: (Boolean, String, List<PostDTO>?) -> Unit) {
        mCityService.getPostList(city, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<List<PostDTO>>>() {
                override fun success(data: Ret<List<PostDTO>>) {
                    callback.invoke(data.isSuccess, data.msg ?: "", data.data)
                }

                // Overriding failure makes the list callback fire on errors too, with false, the
                // error message and a null list, so a paging caller always hears back.
                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    callback.invoke(false, apiErrorModel.message, null)
                }
            })
    }

    fun deletePost(id: Long, callback: (Boolean, String) -> Unit) {
        mCityService.deletePost(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Any>>() {
                override fun success(data: Ret<Any>) {
                    callback.invoke(data.isSuccess, data.msg ?: "")
                }

            })
    }

    fun post(city: String, content: String, callback: (Boolean, String) -> Unit) {
        mCityService.post(ICityService.PostParams(city, content))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Any>>() {
                override fun success(data: Ret<Any>) {
                    callback.invoke(data.isSuccess, data.msg ?: "")
                }

            })
    }
}
