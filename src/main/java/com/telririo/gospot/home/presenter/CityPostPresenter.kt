/*
 * Forwards the city post screen's requests to the shared CityPostModel and turns each callback
 * into ICityPostView calls and toasts. A successful post resets the view's paging and reloads page
 * 0. A failed page load shows the error and ends the view's loading state.
 */
package com.telririo.gospot.home.presenter

import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.model.CityPostModel
import com.telririo.gospot.home.view.ICityPostView

class CityPostPresenter(private val mView: ICityPostView) {

    private val mModel = CityPostModel.instance

    fun getCityInfo(city: String) {
        mModel.getCityPostInfo(city) {
            mView.setTitleCount(it.footprintCount)
        }
    }

    fun getPostList(city: String, page: Int) {
        mModel.getCityPostList(city, page) { isSuccess, msg, posts ->
            if (isSuccess) {
                // A null list on success is passed on as empty, so the view still gets an addPost
                // call.
                mView.addPost(posts ?: listOf())
            } else {
                PushToast.INSTANCE.showError(msg)
                // Only the failure path calls finishLoad here; on success the view decides when
                // loading ends.
                mView.finishLoad()
            }
        }
    }

    /**
     * After a post the list starts again from page 0, with the new post on top.
     */
    fun post(city: String, content: String) {
        mModel.post(city, content) { isSuccess, msg ->
            if (isSuccess) {
                PushToast.INSTANCE.showInfo(msg)
                mView.resetPage()
                getPostList(city, 0)
            } else {
                PushToast.INSTANCE.showError(msg)
            }
        }
    }

    fun deletePost(id: Long, position: Int) {
        mModel.deletePost(id) { isSuccess, msg ->
            if (isSuccess) {
                mView.deletePost(position)
                PushToast.INSTANCE.showInfo(msg)
            } else {
                PushToast.INSTANCE.showError(msg)
            }
        }
    }
}
