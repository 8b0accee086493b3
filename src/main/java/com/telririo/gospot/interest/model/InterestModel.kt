/*
 * Singleton that runs the interest calls of IUserService. Each call is subscribed on the io
 * scheduler, and its map step runs there too. On a successful add, update or delete, the map step
 * changes the interest list kept through SharedPreferencesUtils, saves it, then sends a local
 * INTEREST_CHANGE broadcast. The result then switches to the main thread and reaches the caller's
 * callback.
 */
package com.telririo.gospot.interest.model

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.telririo.gospot.App
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.http.ApiErrorModel
import com.telririo.gospot.common.http.IUserService
import com.telririo.gospot.common.http.NetResponseObserver
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.SharedPreferencesUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

// 兴趣相关逻辑
class InterestModel private constructor(){

    companion object {
        /**
         * Created lazily on first access. SYNCHRONIZED mode makes concurrent first callers share
         * one instance.
         */
        val INSTANCE: InterestModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { InterestModel() }
    }
    private val mUserService: IUserService
    private val mLocalBroadcastManager : LocalBroadcastManager
    init {
        mUserService = RetrofitManager.instance.createService(IUserService::class.java)
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.instance())
    }

    /**
     * Builds two HTML paragraphs from list1 and list2, with each entry followed by a br tag. For
     * example, list1 ["a","b"] and list2 ["c"] give "<p …>a<br>b<br></p><p …> c<br></p>". An
     * unsuccessful response maps to an empty string.
     */
    fun getInterestStat(userId : Long, type: Int, year: Int, callback: (s: String)-> Unit) {
        mUserService.getInterestStat(userId, type, year).subscribeOn(Schedulers.io())
            .map { t ->
                if (t.isSuccess) {
                    val sb = StringBuilder()
                    sb.append("<p style='line-height:21px;'>")

                    for (str: String in t.data!!.list1) {
                        sb.append(str).append("<br>")
                    }
                    sb.append("</p><p style='line-height:21px;'> ")

                    for (str: String in t.data!!.list2) {
                        sb.append(str).append("<br>")
                    }
                    sb.append("</p>").toString()
                } else {
                    ""
                }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<String?>() {
                // Blank results, including the empty string from a failed response, never reach
                // the callback.
                override fun success(data: String?) {
                    if (!data.isNullOrBlank())
                        callback.invoke(data!!)
                }

            })
    }


    /**
     * On success, the server's returned id is written into the caller's own DTO before it is
     * appended to the stored list, so the caller sees the new id too.
     */
    fun addUserInterest(interest: UserInterestDTO, callback: (Boolean, String?) -> Unit) {
        mUserService.addUserInterest(interest).subscribeOn(Schedulers.io())
            .map { t ->
                if (t.isSuccess) {
                    interest.id = t.data!!

                    // Read, modify and save happen in sequence on the io thread. The broadcast
                    // comes after the save, so receivers that reload storage see the added
                    // interest.
                    val localList = SharedPreferencesUtils.getInterests()
                    localList.add(interest)

                    SharedPreferencesUtils.saveInterests(localList)

                    val intent = Intent(BroadcastConstants.INTEREST_CHANGE)
                    mLocalBroadcastManager.sendBroadcast(intent)
                }
                // The response passes through unchanged, so the observer still gets isSuccess and
                // msg.
                t
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Int>>(){
                override fun success(data: Ret<Int>) {
                    // Reached whenever a response arrives. data.isSuccess tells whether the server
                    // accepted the interest.
                    callback.invoke(data.isSuccess, data.msg!!)
                }

                // Runs the base failure handling first, then reports false with the error message.
                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    callback.invoke(false, apiErrorModel.message)
                }
            })
    }

    /**
     * On success, replaces the first stored entry whose id matches. If none matches, nothing is
     * saved or broadcast, but the callback still gets the server's result.
     */
    fun updateUserInterest(interest: UserInterestDTO, callback: (Boolean, String?) -> Unit) {
        mUserService.updateUserInterest(interest).subscribeOn(Schedulers.io())
            .map { t ->
                if (t.isSuccess) {
                    val localList = SharedPreferencesUtils.getInterests()
                    for ((index, local) in localList.withIndex()) {
                        if (local.id == interest.id) {
                            localList[index] = interest

                            SharedPreferencesUtils.saveInterests(localList)

                            val intent = Intent(BroadcastConstants.INTEREST_CHANGE)
                            mLocalBroadcastManager.sendBroadcast(intent)
                            break
                        }
                    }
                }
                t
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Any>>(){
                override fun success(data: Ret<Any>) {
                    callback.invoke(data.isSuccess, data.msg!!)
                }

                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    callback.invoke(false, apiErrorModel.message)
                }
            })
    }

    /**
     * Returns an unsuccessful response untouched, so the stored list only changes after the server
     * confirms the delete. Otherwise it removes the first entry with this id, saves, broadcasts,
     * and breaks at once so the loop does not keep going over the shortened list.
     */
    fun deleteUserInterest(id: Int, callback: (Boolean, String?) -> Unit){
        mUserService.deleteUserInterest(id).subscribeOn(Schedulers.io())
            .map { t ->
                if (!t.isSuccess) return@map t
                val localList = SharedPreferencesUtils.getInterests()
                for ((index, local) in localList.withIndex()) {
                    if (local.id == id) {
                        localList.removeAt(index)

                        SharedPreferencesUtils.saveInterests(localList)

                        val intent = Intent(BroadcastConstants.INTEREST_CHANGE)
                        mLocalBroadcastManager.sendBroadcast(intent)
                        break
                    }
                }

                t
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Any>>(){
                override fun success(data: Ret<Any>) {
                    callback.invoke(data.isSuccess, data.msg!!)
                }

                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    callback.invoke(false, apiErrorModel.message)
                }
            })
    }
}
