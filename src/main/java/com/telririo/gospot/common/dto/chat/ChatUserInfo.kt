/*
 * Immutable chat participant; portrait may be null and defaults to null.
 */
package com.telririo.gospot.common.dto.chat

data class ChatUserInfo(val userId: Long, val aka: String, val portrait: String?=null)
