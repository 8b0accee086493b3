/*
 * Holds an error's numeric status and its message as one mutable value.
 */
package com.telririo.gospot.common.http

data class ApiErrorModel(var status: Int, var message: String)
