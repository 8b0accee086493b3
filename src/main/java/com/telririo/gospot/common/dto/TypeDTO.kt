/*
 * Immutable type entry with an integer key, two names and two text lines.
 */
package com.telririo.gospot.common.dto

data class TypeDTO(
    val key: Int,
    val name: String,
    val en: String,
    val youngLine: String,
    val ogLine: String
)
