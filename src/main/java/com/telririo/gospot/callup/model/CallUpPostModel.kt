/*
 * Singleton model behind the call-up detail and message screen. Each request runs on an IO thread
 * and delivers its result on the Android main thread, where local state is changed before the
 * caller's callback runs. mPostList caches the loaded posts and changes only after a successful
 * response, so a list adapter reading it can refresh from the callback. mGo and mCount mirror the
 * user's join state and the sign-up count. getCallUpInfo seeds both and signUp toggles them, so
 * getCallUpInfo should complete before signUp is used.
 */
package com.telririo.gospot.callup.model

import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.callup.CallUpDTO
import com.telririo.gospot.common.http.ApiErrorModel
import com.telririo.gospot.common.http.ICallUpService
import com.telririo.gospot.common.http.NetResponseObserver
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.SharedPreferencesUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

import kotlin.LazyThreadSafetyMode

class CallUpPostModel private constructor() {
    companion object {
        /**
         * Built once on first access under a lock, so every presenter shares the same list, join
         * flag and count.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CallUpPostModel() }
    }

    private val mCallUpService = RetrofitManager.instance.createService(ICallUpService::class.java)


    /**
     * True when the current user has joined; signUp reads it to choose between cancelling and
     * signing up.
     */
    var mGo = false


    /**
     * 留言列表
     */
    val mPostList = arrayListOf<PostDTO>()

    fun getCallUpInfo(id: Long, callback: (CallUpDTO) -> Unit) {
        // Cleared before the request so a previous call-up's join state is not reused; if the
        // request fails it stays false.
        mGo = false
        // The callback runs on the main thread, and only when isSuccess is true.
        mCallUpService.getCallUpInfo(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : NetResponseObserver<Ret<CallUpDTO>>() {
            override fun success(data: Ret<CallUpDTO>) {
                if (data.isSuccess!!) {
                    // These non-null assertions throw if the server omits isJoin or signUp.
                    mGo = data.data!!.isJoin!!
                    mCount = data.data!!.signUp!!
                    callback.invoke(data.data!!)
                }
            }
        })
    }


    /**
     * The third callback value is the insert position, always 0 because the new post is placed at
     * the top.
     */
    fun post(id: Long, content: String, callback: (Boolean, String, Int) -> Unit) {
        val params = ICallUpService.PostParams(id, content)
        mCallUpService.post(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<Long>>() {
                    override fun success(data: Ret<Long>) {
                        if (data.isSuccess!!) {
                            val userInfo = SharedPreferencesUtils.getUserInfo()!!
                            // Built locally from the stored user profile, the server-returned post
                            // id and the current time, so the list shows the post without a
                            // reload; a missing portrait becomes an empty string.
                            val newItem = PostDTO(data.data!!, id, userInfo.aka!!, content, userInfo.id!!, userInfo.portrait?:"", Date())
                            mPostList.add(0, newItem)
                        }

                        // Also reached when the server reports failure, passing isSuccess false
                        // with the server message.
                        callback.invoke(data.isSuccess!!, data.msg ?: "", 0)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback.invoke(false, apiErrorModel.message, 0)
                    }
                })
    }


    /**
     * position indexes mPostList, and the same index is removed once the server confirms the
     * delete.
     */
    fun deletePost(position: Int, callback: (Boolean, String) -> Unit) {
        mCallUpService.deletePost(mPostList[position].id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<Any>>() {
                    override fun success(data: Ret<Any>) {
                        if (data.isSuccess!!) {
                            mPostList.removeAt(position)
                        }
                        callback.invoke(data.isSuccess!!, data.msg ?: "")
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback.invoke(false, apiErrorModel.message)
                    }
                })
    }

    fun getPostList(id: Long, page: Int, callback: (Boolean, String, Boolean) -> Unit) {
        mCallUpService.getPostList(id, page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<List<PostDTO>>>() {
                    override fun success(data: Ret<List<PostDTO>>) {
                        if (data.isSuccess!!) {
                            // Page 0 replaces the cache; later pages append to it.
                            if (page == 0) mPostList.clear()
                            mPostList.addAll(data.data!!)
                        }

                        // A full page of 10 means more may follow: 10 items gives true and 7 gives
                        // false.
                        callback.invoke(data.isSuccess!!, data.msg ?: "", (data.data!!.size == 10))
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)

                        callback.invoke(false, apiErrorModel.message, true)
                    }
                })
    }

    /**
     * Sign-up count shown on the screen, seeded by getCallUpInfo and moved by one on each signUp.
     */
    var mCount = 0

    /**
     * Toggles participation. A joined user with a count of 5 cancels, leaving mGo false and the
     * count at 4; signing up again gives true and 5. The callback runs only on success.
     */
    fun signUp(id: Long, callback: (Boolean, String, Boolean, Int) -> Unit) {
        if (mGo) {
            mCallUpService.cancelSignUp(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : NetResponseObserver<Ret<Any>>() {
                        override fun success(data: Ret<Any>) {
                            if (data.isSuccess!!) {
                                mGo = false
                                mCount--
                                callback.invoke(data.isSuccess!!, data.msg ?: "", mGo, mCount)
                            }
                        }
                    })

        } else {
            mCallUpService.signUp(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : NetResponseObserver<Ret<Any>>() {
                        override fun success(data: Ret<Any>) {
                            if (data.isSuccess!!) {
                                mGo = true
                                mCount++
                                callback.invoke(data.isSuccess!!, data.msg ?: "", mGo, mCount)
                            }
                        }
                    })

        }


    }

}
