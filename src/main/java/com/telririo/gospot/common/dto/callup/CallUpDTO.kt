/*
 * Immutable call-up record; omitted signUp becomes 0 and isJoin false.
 */
package com.telririo.gospot.common.dto.callup

data class CallUpDTO(val id: Long, val theme: String, val address: String, val label: String, val typeId: Int, val userId: Long,
                val signUp: Int=0, val isJoin: Boolean =false)
