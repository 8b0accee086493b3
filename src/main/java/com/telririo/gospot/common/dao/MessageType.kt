/*
 * Kinds of chat message; Text is the only one.
 */
package com.telririo.gospot.common.dao

enum class MessageType {
    Text
}
