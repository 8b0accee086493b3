/*
 * Immutable post record that links an author and an activity by id and holds content and creation
 * time.
 */
package com.telririo.gospot.common.dto

import java.util.Date

data class PostDTO(
    val id: Long,
    val activityId: Long,
    val aka: String,
    val content: String,
    val userId: Long,
    val portrait: String,
    val createTime: Date
)
