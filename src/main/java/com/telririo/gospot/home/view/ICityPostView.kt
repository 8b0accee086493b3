package com.telririo.gospot.home.view

import com.telririo.gospot.common.dto.PostDTO

/**
 * Updates the city post screen takes: more posts, page reset, deletion, count.
 */
interface ICityPostView {
    fun addPost(posts: List<PostDTO>)
    fun resetPage()
    fun deletePost(pos: Int)
    fun setTitleCount(size: Int)
}
