/*
 * User profile data: id is required, all other fields are nullable and default to null.
 */
package com.telririo.gospot.common.dto.user

data class UserInfoDTO(
    val id: Long,
    var portrait: String? = null,
    var aka: String? = null,
    var signature: String? = null,
    var gender: Int? = null,
    var birthday: Long? = null,
    var city: String? = null,
    var hide: Int? = null
)
