/*
 * Immutable chat message; value equality compares every field, including sendTime.
 */
package com.telririo.gospot.common.dto.chat

import java.util.Date

data class MessageDTO(val id: Long, val mid: Long, val from: Long, val to: Long, val type: Int,
                      val content: String, val status: Int, val sendTime: Date)
