/*
 * Holds province names alongside a nested list of city-name lists.
 */
package com.telririo.gospot.common.dto.city

data class ProvinceCityListDTO(
    val provinces:List<String>,
    val cities:List<List<String>>
)
