/*
 * Connects the call-up post screen to the shared CallUpPostModel. Each method starts a model
 * request and, in the main-thread callback, tells the view what changed and shows a toast. The
 * view reads the posts through getPostList(), which returns the model's own list. The model
 * changes that list before calling back, so view notifications match its contents.
 */
package com.telririo.gospot.callup.presenter

import com.telririo.gospot.callup.model.CallUpPostModel
import com.telririo.gospot.callup.view.ICallUpPostView
import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.view.PushToast

class CallUpPostPresenter(val view: ICallUpPostView) {

    private var mModel = CallUpPostModel.instance

    fun getCallUpInfo(id: Long) {
        mModel.getCallUpInfo(id) {
            view.setGoState(it.isJoin)
            view.setSignUpCount(it.signUp)
        }
    }

    /**
     * Returns the model's list object itself, so the adapter sees later inserts and removals.
     */
    fun getPostList(): List<PostDTO> = mModel.mPostList

    fun getPostList(id: Long, page: Int) {
        mModel.getPostList(id, page) { success, msg, hasMore ->
            if (success) {
                view.reloadData(hasMore)
            } else {
                PushToast.INSTANCE.showError(msg)
                // Ends the refresh or load-more indicator; the model passes hasMore true here.
                view.reloadData(hasMore)
            }
        }
    }

    fun post(id: Long, content: String) {
        mModel.post(id, content) { success, msg, index ->
            if (success) {
                PushToast.INSTANCE.showInfo(msg)
                // index is always 0 from the model: the new post is at the top.
                view.notifyInsertAt(index)
            } else {
                PushToast.INSTANCE.showError(msg)
            }
        }
    }

    fun deletePost(position: Int) {
        mModel.deletePost(position) { success, msg ->
            if (success) {
                // Notified after the model has removed the item at the same position.
                view.notifyDeleteAt(position)
                PushToast.INSTANCE.showInfo(msg)
            } else {
                PushToast.INSTANCE.showError(msg)
            }
        }
    }

    fun signUp(id: Long) {
        // Failures produce no callback, so the view keeps its current state.
        mModel.signUp(id) { success, msg, go, count ->
            if (success) {
                PushToast.INSTANCE.showInfo(msg)
                view.setGoState(go)
                view.setSignUpCount(count)
            }
        }
    }
}
