package com.telririo.gospot.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telririo.gospot.AppLifecycleManager
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport
import com.telririo.gospot.backend.Backend
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.common.util.SharedPreferencesUtils
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.Closeable
import java.io.IOException
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/** A user registered through the app (TestSupport.newUser), with the id and token the app stored. */
class ChatUser(val aka: String) {
    val phone = TestSupport.newUser(aka)
    val id = SharedPreferencesUtils.getUserId()
    val token = SharedPreferencesUtils.getToken()!!
}

/** The other user's device: a plain-socket client of the IM wire format (CONTRACTS.md), registered with the token. */
class ImClient(token: String) : Closeable {
    private val socket = Socket("127.0.0.1", 18081)
    private val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
    private val lines = LinkedBlockingQueue<JsonObject>()

    init {
        thread(isDaemon = true) {
            try {
                socket.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { lines += JsonParser.parseString(it).asJsonObject }
            } catch (e: IOException) {
            }
        }
        write("reg", mapOf("token" to token))
        assertTrue(next("regResult").get("success").asBoolean)
    }

    fun write(cmd: String, data: Map<String, Any>) {
        writer.write(Gson().toJson(mapOf("cmd" to cmd, "data" to data)) + "\n")
        writer.flush()
    }

    /** Sends a text and waits for its sendResult. */
    fun send(to: Long, content: String) {
        write("send", mapOf("mid" to 1, "to" to to, "type" to 0, "content" to content))
        next("sendResult")
    }

    /** The data of the next command named [cmd] (others are skipped), while the app's main looper runs. */
    fun next(cmd: String): JsonObject {
        var found: JsonObject? = null
        TestSupport.waitUntil(cmd) {
            while (found == null) {
                val line = lines.poll() ?: break
                if (line.get("cmd").asString == cmd) found = line.getAsJsonObject("data")
            }
            found != null
        }
        return found!!
    }

    override fun close() = socket.close()
}

/** Starts the backend, brings the app's lifecycle count and IM connection to "nothing open", and closes what a test opened. */
abstract class ChatTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<*>>()
    protected val clients = ArrayList<ImClient>()

    @Before
    fun startClean() {
        Backend.ensureStarted()
        // Static across tests in this JVM: activities other test classes left started would count.
        AppLifecycleManager::class.java.getDeclaredField("activityStartCount").apply { isAccessible = true }
            .setInt(AppLifecycleManager.getInstance(), 0)
    }

    @After
    fun closeAll() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        clients.forEach { it.close() }
        ChatModel.getInstance().disconnect()
    }

    protected fun client(user: ChatUser) = ImClient(user.token).also { clients += it }

    protected fun <T : Activity> start(clazz: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(clazz, intent).also { controllers += it }.setup()

    /** Lays the list out and returns the given text of each shown row. */
    protected fun rows(rv: RecyclerView, text: (View) -> String): List<String> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 2000)
        return (0 until rv.childCount).map { text(rv.getChildAt(it)) }
    }

    protected fun chatRows(rv: RecyclerView) = rows(rv) { it.findViewById<TextView>(R.id.item_chat_tv_content).text.toString() }

    /** aka|last message|unread count (blank when hidden) of each conversation row. */
    protected fun listRows(rv: RecyclerView) = rows(rv) { row ->
        val unread = row.findViewById<TextView>(R.id.item_chat_list_tv_unread)
        listOf(R.id.item_chat_list_tv_aka, R.id.item_chat_list_tv_content).joinToString("|") {
            row.findViewById<TextView>(it).text
        } + "|" + (if (unread.visibility == View.VISIBLE) unread.text else "")
    }

    protected fun unreadCount(): Int {
        var count = -1
        ChatModel.getInstance().getUnreadMsgCount { count = it }
        TestSupport.waitUntil("the unread count") { count >= 0 }
        return count
    }
}
