package com.telririo.gospot.home.view

import com.telririo.gospot.common.dto.PostDTO

/**
 * Updates the city post screen takes: more posts, a failed load ended, page reset, deletion, count.
 */
interface ICityPostView {
    fun addPost(posts: List<PostDTO>)
    fun finishLoad()
    fun resetPage()
    fun deletePost(pos: Int)
    fun setTitleCount(size: Int)
}
