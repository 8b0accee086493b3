// The backend replacement's IM server (a stand-in for the app's chat server) on 127.0.0.1:18081: one JSON
// object per line, {"cmd":"<ImCmd name>","data":{...}}, as CONTRACTS.md gives it. Messages are stored in
// Backend's Store, pushed to the recipient's connections, and stay undelivered until a receiveResult.
package com.telririo.gospot.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telririo.gospot.common.dto.chat.MessageDTO
import com.telririo.gospot.common.tcp.ImCmd
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

internal object ImServer {
    private const val PORT = 18081
    private val sessions = CopyOnWriteArrayList<Session>()

    private class Session(val socket: Socket) {
        @Volatile
        var userId: Long? = null
        private val out = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)

        @Synchronized
        fun send(cmd: ImCmd, data: Any) = try {
            out.write(Backend.gson.toJson(mapOf("cmd" to cmd.name, "data" to data)) + "\n")
            out.flush()
        } catch (e: IOException) {
            socket.close() // its reader ends the session
        }
    }

    fun start() {
        val server = ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "im-accept") {
            while (true) {
                val session = Session(server.accept())
                sessions += session
                thread(isDaemon = true, name = "im-session") { serve(session) }
            }
        }
    }

    fun closeAll() = sessions.forEach { it.socket.close() }

    private fun serve(s: Session) {
        try {
            s.socket.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                if (line.isNotBlank()) handle(s, JsonParser.parseString(line).asJsonObject)
            }
        } catch (e: IOException) {
            // the client went away
        } finally {
            sessions -= s
            s.socket.close()
        }
    }

    private fun handle(s: Session, message: JsonObject) {
        val data = message.getAsJsonObject("data") ?: JsonObject()
        when (message.get("cmd")?.asString) {
            ImCmd.reg.name -> {
                val userId = synchronized(Store) { Store.tokens[data.get("token")?.asString] }
                s.userId = userId
                s.send(ImCmd.regResult, mapOf("success" to (userId != null)))
                if (userId != null) synchronized(Store) { Store.undelivered(userId) }.forEach { s.send(ImCmd.receive, it) }
            }
            ImCmd.send.name -> {
                val from = s.userId ?: return
                val mid = data.get("mid").asLong
                val stored = synchronized(Store) {
                    MessageDTO(Store.nextId(), mid, from, data.get("to").asLong, data.get("type")?.asInt ?: 0,
                        data.get("content")?.asString ?: "", 0, Date()).also { Store.messages += it }
                }
                s.send(ImCmd.sendResult, mapOf("mid" to mid, "id" to stored.id, "sendTime" to stored.sendTime))
                sessions.filter { it.userId == stored.to }.forEach { it.send(ImCmd.receive, stored) }
            }
            ImCmd.receiveResult.name -> {
                val userId = s.userId ?: return
                val id = data.get("id").asLong
                synchronized(Store) { if (Store.messages.any { it.id == id && it.to == userId }) Store.delivered += id }
            }
            ImCmd.logout.name -> {
                s.send(ImCmd.logoutResult, emptyMap<String, Any>())
                s.socket.close()
            }
            ImCmd.disconnect.name -> s.socket.close()
            // heartBeat: nothing to do
        }
    }
}
