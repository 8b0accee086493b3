/*
 * Immutable pair of string lists; equality compares both lists element by element.
 */
package com.telririo.gospot.common.dto

data class InterestStatDTO(
    val list1: List<String>,
    val list2: List<String>
)
