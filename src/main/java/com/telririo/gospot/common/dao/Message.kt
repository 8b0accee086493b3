/*
 * Realm-stored chat message holding sender, recipient, content, type and status, where -1 marks an
 * id, user or time not yet set.
 */
package com.telririo.gospot.common.dao

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Message : RealmObject() {

    @PrimaryKey
    var id = -1L

    var from = -1L
    var portrait = ""
    var aka = ""

    var to = -1L
    var type = 0
    var content = ""
    var status = 0
    var sendTime = -1L

    /**
     * Realm does not persist this flag, so it exists only in memory.
     */
    @Ignore
    var showTime = false

    /**
     * Copies every persisted field into a new unmanaged instance; showTime is not copied and stays
     * false.
     */
    fun clone(): Message {
        val newMessage = Message()
        newMessage.id = this.id
        newMessage.from = this.from
        newMessage.portrait = this.portrait
        newMessage.aka = this.aka
        newMessage.to = this.to
        newMessage.type = this.type
        newMessage.content = this.content
        newMessage.status = this.status
        newMessage.sendTime = this.sendTime
        return newMessage
    }
}
