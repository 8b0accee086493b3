package com.telririo.gospot.chat.model

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.orhanobut.logger.Logger
import com.telririo.gospot.App
import com.telririo.gospot.chat.adapter.ChatListItem
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.dao.Message
import com.telririo.gospot.common.dao.MessageState
import com.telririo.gospot.common.dao.MessageType
import com.telririo.gospot.common.dao.RealmManager
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.chat.ChatUserInfo
import com.telririo.gospot.common.dto.chat.MessageDTO
import com.telririo.gospot.common.http.ApiErrorModel
import com.telririo.gospot.common.http.IChatService
import com.telririo.gospot.common.http.IUserService
import com.telririo.gospot.common.http.NetResponseObserver
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.tcp.ImCmd
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedWriter
import java.io.IOException
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Chat: the IM connection, the local message store (Realm) and the chat REST calls.
 *
 * IM wire format: one JSON object per line, UTF-8,
 * {"cmd":"<ImCmd name>","data":{...}}, dates as "yyyy-MM-dd HH:mm:ss".
 *   reg {"token"} → regResult {"success"};  heartBeat {} every 30 s;
 *   send {"mid","to","type","content"} → sendResult {"mid","id","sendTime"};
 *   receive {MessageDTO: "id","mid","from","to","type","content","status","sendTime"} → receiveResult {"id"};
 *   logout {} → logoutResult {}, then the server closes;  disconnect {}, then the client closes.
 *
 * Socket work runs on one background thread (connect, writes, heartbeat) plus a reader thread;
 * the store is used on the main thread.
 */
class ChatModel private constructor() {

    companion object {
        private val INSTANCE by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ChatModel() }

        fun getInstance(): ChatModel {
            return INSTANCE
        }

        private const val HEART_BEAT_SECONDS = 30L

        /** A message more than this after the one before it gets a time label. */
        private const val TIME_LABEL_GAP = 5 * 60 * 1000L

        /** Send time order; server ids order the messages sent in the same second. */
        private val BY_SEND_TIME = compareBy<Message>({ it.sendTime }, { it.id })
    }

    private val mChatService = RetrofitManager.instance.createService(IChatService::class.java)
    private val mUserService = RetrofitManager.instance.createService(IUserService::class.java)
    private val mGson = GsonBuilder().setDateFormat(DateUtils.DATE_TIME_PATTERN).create()
    private val mMainHandler = Handler(Looper.getMainLooper())
    private val mExecutor = Executors.newSingleThreadScheduledExecutor { Thread(it, "im").apply { isDaemon = true } }

    /** Ids of messages not yet acknowledged by the server: negative, so they never meet a server id. */
    private val mLocalId = AtomicLong(-System.currentTimeMillis() * 1000)

    // Used on the IM thread only.
    private var mSocket: Socket? = null
    private var mWriter: BufferedWriter? = null
    private var mHeartBeat: ScheduledFuture<*>? = null
    private var mToken: String? = null

    /** Between connect() and disconnect(): an address that arrives later is not used after a disconnect. */
    @Volatile
    private var mOnline = false

    /** Send time of the newest message handed to the open chat. */
    private var mLastTime = 0L

    val mPageSize = 20

    /** The user whose chat is open (0: none); their new messages go to mNewMessageHandler. */
    var mUserId = 0L
    var mNewMessageHandler: ((Message) -> Unit)? = null

    fun connect() {
        if (!SharedPreferencesUtils.isLogin()) return
        mOnline = true
        mChatService.getChatServer()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.from(mExecutor))
            .subscribe(object : NetResponseObserver<Ret<String>>() {
                override fun success(data: Ret<String>) {
                    open(data.data!!)
                }
            })
    }

    fun disconnect() {
        mOnline = false
        mExecutor.execute {
            val socket = mSocket ?: return@execute
            write(ImCmd.disconnect, emptyMap<String, Any>())
            close(socket)
        }
    }

    private fun open(address: String) {
        if (!mOnline) return
        val token = SharedPreferencesUtils.getToken()
        // Connected already: kept, unless registered for another login.
        mSocket?.let {
            if (token == mToken) return
            write(ImCmd.disconnect, emptyMap<String, Any>())
            close(it)
        }
        try {
            val socket = Socket(address.substringBefore(":"), address.substringAfter(":").toInt())
            mSocket = socket
            mToken = token
            mWriter = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
            write(ImCmd.reg, mapOf("token" to token))
            Thread({ read(socket) }, "im-reader").apply { isDaemon = true }.start()
            mHeartBeat = mExecutor.scheduleWithFixedDelay({ write(ImCmd.heartBeat, emptyMap<String, Any>()) },
                HEART_BEAT_SECONDS, HEART_BEAT_SECONDS, TimeUnit.SECONDS)
        } catch (e: IOException) {
            Logger.e("IM connect failed: ${e.message}")
        }
    }

    private fun close(socket: Socket) {
        if (mSocket !== socket) return
        mHeartBeat?.cancel(false)
        mHeartBeat = null
        mSocket = null
        mWriter = null
        try {
            socket.close()
        } catch (e: IOException) {
            Logger.e("IM close failed: ${e.message}")
        }
    }

    /** Writes one command line; on the IM thread. */
    private fun write(cmd: ImCmd, data: Map<String, Any?>) {
        val writer = mWriter ?: return
        try {
            writer.write(mGson.toJson(mapOf("cmd" to cmd.name, "data" to data)) + "\n")
            writer.flush()
        } catch (e: IOException) {
            Logger.e("IM write failed: ${e.message}")
            mSocket?.let { close(it) }
        }
    }

    private fun post(cmd: ImCmd, data: Map<String, Any?>) {
        mExecutor.execute { write(cmd, data) }
    }

    private fun read(socket: Socket) {
        try {
            val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
            while (true) {
                val line = reader.readLine() ?: break
                val json = JsonParser.parseString(line).asJsonObject
                val data = json.getAsJsonObject("data")
                when (ImCmd.valueOf(json.get("cmd").asString)) {
                    ImCmd.regResult -> if (!data.get("success").asBoolean) {
                        Logger.e("IM token refused")
                        break
                    }
                    ImCmd.sendResult -> mMainHandler.post { onSendResult(data) }
                    ImCmd.receive -> {
                        val dto = mGson.fromJson(data, MessageDTO::class.java)
                        mMainHandler.post { onReceive(dto) }
                    }
                    else -> Logger.d("IM $line")
                }
            }
        } catch (e: Exception) {
            Logger.e("IM read ended: ${e.message}")
        }
        mExecutor.execute { close(socket) }
    }

    private fun onSendResult(data: JsonObject) {
        val manager = RealmManager.instance
        val stored = manager.queryById(Message::class.java, data.get("mid").asLong) ?: return
        val message = stored.clone()
        message.id = data.get("id").asLong
        message.status = MessageState.Unread.ordinal
        DateUtils.parse(data.get("sendTime").asString, DateUtils.DATE_TIME_PATTERN)?.let { message.sendTime = it.time }
        val realm = manager.getLocalRealm()
        realm.beginTransaction()
        stored.deleteFromRealm()
        realm.copyToRealm(message)
        realm.commitTransaction()
    }

    private fun onReceive(dto: MessageDTO) {
        // A message of the open chat is shown at once, so it counts as read.
        val open = dto.from == mUserId
        val message = saveMessages(listOf(dto), open).firstOrNull()
        post(ImCmd.receiveResult, mapOf("id" to dto.id))
        // Already stored (taken over REST before): shown and counted already.
        if (message == null) return
        if (open) {
            mLastTime = markTimes(listOf(message), mLastTime)
            mNewMessageHandler?.invoke(message)
        }
        LocalBroadcastManager.getInstance(App.instance()).sendBroadcast(Intent(BroadcastConstants.CHAT_NEW_MESSAGE))
    }

    /**
     * Stores the server's messages not stored yet, as Unread (Read when [read]), with the sender's aka and
     * portrait as stored with their earlier messages; returns those.
     */
    private fun saveMessages(dtos: List<MessageDTO>, read: Boolean = false): List<Message> {
        val manager = RealmManager.instance
        val realm = manager.openLocalRealm()
        val messages = dtos.filter { manager.queryById(Message::class.java, it.id) == null }.map { dto ->
            val message = Message()
            message.id = dto.id
            message.from = dto.from
            message.to = dto.to
            message.type = dto.type
            message.content = dto.content
            message.sendTime = dto.sendTime.time
            message.status = (if (read) MessageState.Read else MessageState.Unread).ordinal
            realm.where(Message::class.java).equalTo("from", dto.from).findFirst()?.let {
                message.aka = it.aka
                message.portrait = it.portrait
            }
            message
        }
        manager.addModels(messages)
        return messages
    }

    /** Sets showTime on each message that comes more than TIME_LABEL_GAP after the one before; returns the last time. */
    private fun markTimes(messages: List<Message>, previousTime: Long): Long {
        var last = previousTime
        for (message in messages) {
            message.showTime = message.sendTime - last > TIME_LABEL_GAP
            last = message.sendTime
        }
        return last
    }

    /** The stored messages exchanged with [userId], oldest first. */
    private fun conversation(userId: Long): List<Message> {
        val me = SharedPreferencesUtils.getUserId()
        val realm = RealmManager.instance.openLocalRealm()
        val received = realm.where(Message::class.java).equalTo("from", userId).equalTo("to", me).findAll()
        val sent = realm.where(Message::class.java).equalTo("from", me).equalTo("to", userId).findAll()
        return (received + sent).sortedWith(BY_SEND_TIME)
    }

    fun sendText(text: String, to: Long, callback: (Message) -> Unit) {
        val userInfo = SharedPreferencesUtils.getUserInfo()!!
        val message = Message()
        message.id = mLocalId.decrementAndGet()
        message.from = userInfo.id
        message.aka = userInfo.aka ?: ""
        message.portrait = userInfo.portrait ?: ""
        message.to = to
        message.type = MessageType.Text.ordinal
        message.content = text
        message.status = MessageState.Unsend.ordinal
        message.sendTime = System.currentTimeMillis()
        RealmManager.instance.openLocalRealm()
        RealmManager.instance.addModel(message)
        post(ImCmd.send, mapOf("mid" to message.id, "to" to to, "type" to message.type, "content" to text))
        mLastTime = markTimes(listOf(message), mLastTime)
        callback(message)
    }

    /** The page of stored messages before the [offset] newest ones, oldest first. */
    fun getChatMsgList(from: Long, offset: Int, callback: (List<Message>) -> Unit) {
        val messages = conversation(from)
        val end = (messages.size - offset).coerceAtLeast(0)
        val page = messages.subList((end - mPageSize).coerceAtLeast(0), end).map { it.clone() }
        val last = markTimes(page, 0L)
        if (offset == 0) mLastTime = last
        callback(page)
    }

    /** The server's unread messages from [from], shown in the open chat, so stored as read. */
    fun getUnreadMsg(from: Long, callback: (List<Message>) -> Unit) {
        mChatService.getUserUnreadMsg(from)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<List<MessageDTO>>>() {
                override fun success(data: Ret<List<MessageDTO>>) {
                    val messages = saveMessages(data.data ?: emptyList(), true).sortedBy { it.sendTime }
                    mLastTime = markTimes(messages, mLastTime)
                    callback(messages)
                }
            })
    }

    fun setLocalMsgRead(from: Long, callback: () -> Unit) {
        val me = SharedPreferencesUtils.getUserId()
        val manager = RealmManager.instance
        val read = manager.queryAllByField(Message::class.java, "status", MessageState.Unread.ordinal)
            .filter { it.from == from && it.to == me }
            .map { it.clone().apply { status = MessageState.Read.ordinal } }
        manager.addModels(read)
        callback()
    }

    /** Unread messages to the logged-in user, after storing the server's undelivered ones. */
    fun getUnreadMsgCount(callback: (Int) -> Unit) {
        val localCount = {
            val me = SharedPreferencesUtils.getUserId()
            RealmManager.instance.queryAllByField(Message::class.java, "status", MessageState.Unread.ordinal)
                .count { it.to == me }
        }
        if (!SharedPreferencesUtils.isLogin()) {
            callback(0)
            return
        }
        mChatService.getAllUnreadMsg()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<List<MessageDTO>>>() {
                override fun success(data: Ret<List<MessageDTO>>) {
                    // Newly stored ones are announced as onReceive does: an open chat list shows them.
                    if (saveMessages(data.data ?: emptyList()).isNotEmpty())
                        LocalBroadcastManager.getInstance(App.instance()).sendBroadcast(Intent(BroadcastConstants.CHAT_NEW_MESSAGE))
                    callback(localCount())
                }

                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    callback(localCount())
                }
            })
    }

    /** One item per conversation of the logged-in user, newest first. */
    fun getHistoryList(callback: (List<ChatListItem>) -> Unit) {
        val me = SharedPreferencesUtils.getUserId()
        val realm = RealmManager.instance.openLocalRealm()
        val messages = realm.where(Message::class.java).equalTo("to", me).findAll() +
                realm.where(Message::class.java).equalTo("from", me).findAll()
        val items = messages.groupBy { if (it.from == me) it.to else it.from }.map { (userId, list) ->
            val last = list.maxWith(BY_SEND_TIME)
            val other = list.firstOrNull { it.from == userId }
            ChatListItem(userId, other?.aka ?: "", other?.portrait ?: "", last.content, last.sendTime,
                list.count { it.from == userId && it.status == MessageState.Unread.ordinal })
        }
        callback(items.sortedByDescending { it.sendTime })
    }

    /** Fills the items' aka and portrait, and those stored with the users' messages; true when any changed. */
    fun getAllUserInfo(items: List<ChatListItem>, callback: (Boolean) -> Unit) {
        if (items.isEmpty()) return
        mUserService.getUserInfo4Chat(items.joinToString(",") { it.from.toString() })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<List<ChatUserInfo>>>() {
                override fun success(data: Ret<List<ChatUserInfo>>) {
                    var changed = false
                    val realm = RealmManager.instance.openLocalRealm()
                    for (info in data.data ?: emptyList()) {
                        val portrait = info.portrait ?: ""
                        for (item in items.filter { it.from == info.userId && (it.aka != info.aka || it.portrait != portrait) }) {
                            item.aka = info.aka
                            item.portrait = portrait
                            changed = true
                        }
                        val messages = realm.where(Message::class.java).equalTo("from", info.userId).findAll()
                            .filter { it.aka != info.aka || it.portrait != portrait }
                            .map { it.clone().apply { aka = info.aka; this.portrait = portrait } }
                        RealmManager.instance.addModels(messages)
                    }
                    callback(changed)
                }
            })
    }

    fun uploadToken(token: String, brand: String) {
        mChatService.uploadToken(IChatService.UploadTokenParams(token, brand))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Any>>() {
                override fun success(data: Ret<Any>) {
                    Logger.d("push token uploaded")
                }
            })
    }
}
