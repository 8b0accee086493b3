package com.telririo.gospot.chat

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.chat.adapter.ChatListItem
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.common.http.IChatService
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.Socket

/** The rules the chat rests on: history paging, unread counting and read marking, the conversation list, IM receipts and reconnect. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest : ChatTestBase() {

    private fun chatIntent(user: ChatUser) =
        Intent(app, ChatActivity::class.java).putExtra("userId", user.id).putExtra("aka", user.aka).putExtra("portrait", "")

    private fun send(chat: ChatActivity, text: String) {
        val input = chat.findViewById<EditText>(R.id.chat_et_input)
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    private fun pull(layout: SmartRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
    }

    private fun history(): List<ChatListItem> {
        var items: List<ChatListItem>? = null
        ChatModel.getInstance().getHistoryList { items = it }
        return items!!
    }

    @Test
    fun historyPagesOlderMessagesInOrderUntilNoneAreLeft() {
        val other = ChatUser("老王")
        val me = ChatUser("小我")
        val c = client(other)
        val first = start(ChatActivity::class.java, chatIntent(other))
        val rv = first.get().findViewById<RecyclerView>(R.id.chat_rv)
        val sent = (1..21).map { "m$it" }
        sent.forEach { c.send(me.id, it) }
        waitUntil("21 live messages") { chatRows(rv) == sent }
        send(first.get(), "好的")
        c.next("receive")
        c.send(me.id, "m22")
        waitUntil("the answer") { chatRows(rv).size == 23 }
        first.pause().stop().destroy()

        val chat = start(ChatActivity::class.java, chatIntent(other)).get()
        val rv2 = chat.findViewById<RecyclerView>(R.id.chat_rv)
        val rows = chatRows(rv2)
        assertEquals(sent.drop(3) + listOf("好的", "m22"), rows) // the newest page, oldest first
        val times = rows(rv2) { (it.findViewById<TextView>(R.id.item_chat_tv_time).visibility == View.VISIBLE).toString() }
        assertEquals(listOf("true", "false"), times.take(2))
        val refresh = chat.findViewById<SmartRefreshLayout>(R.id.chat_refresh_layout)
        pull(refresh)
        assertEquals(sent + listOf("好的", "m22"), chatRows(rv2))
        pull(refresh) // no more: refresh is off
        assertEquals(23, chatRows(rv2).size)
    }

    @Test
    fun unreadMessagesAreCountedOnceAndOpeningAChatMarksOnlyItRead() {
        val other = ChatUser("阿花")
        val third = ChatUser("阿草")
        val me = ChatUser("小我")
        client(other).apply { send(me.id, "一"); send(me.id, "二") }
        client(third).send(me.id, "三")
        assertEquals(3, unreadCount()) // taken from chat/user/unread into the store
        ChatModel.getInstance().connect() // the server pushes the same three: only acknowledged
        val service = RetrofitManager.instance.createService(IChatService::class.java)
        waitUntil("the receipts") { service.getAllUnreadMsg().blockingFirst().data!!.isEmpty() }
        assertEquals(3, unreadCount())
        val chat = start(ChatActivity::class.java, chatIntent(other)).get()
        assertEquals(listOf("一", "二"), chatRows(chat.findViewById(R.id.chat_rv)))
        assertEquals(1, unreadCount())
        assertEquals(mapOf(third.id to 1, other.id to 0), history().associate { it.from to it.unreadCount })
    }

    @Test
    fun aConversationIStartedIsListedWithTheOtherUsersName() {
        val other = ChatUser("小周")
        val me = ChatUser("小我")
        val c = client(other)
        val chat = start(ChatActivity::class.java, chatIntent(other))
        send(chat.get(), "你好")
        c.next("receive")
        chat.pause().stop().destroy()
        val list = start(ChatListActivity::class.java).get()
        waitUntil("the name from the user lookup") { listRows(list.findViewById(R.id.chatList_rv)) == listOf("小周|你好|") }
        assertEquals(other.id, history().single().from)
    }

    @Test
    fun connectsOnLoginReconnectsWhenTheNetworkReturnsAndLetsGoOnLogout() {
        val other = ChatUser("阿杰")
        val me = ChatUser("小我")
        val c = client(other)
        SharedPreferencesUtils.logout()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val home = start(HomeActivity::class.java).get()
        val badge = home.findViewById<TextView>(R.id.home_tv_count)
        UserModel.INSTANCE.login(me.phone, "secret1") { _, _ -> }
        c.send(me.id, "一")
        waitUntil("the badge after LOGIN connects") { badge.alpha == 1f && badge.text.toString() == "1" }

        // The connection drops; the message waits on the server until the network is back.
        val socket = ChatModel::class.java.getDeclaredField("mSocket").apply { isAccessible = true }
        (socket.get(ChatModel.getInstance()) as Socket).close()
        waitUntil("the drop") { socket.get(ChatModel.getInstance()) == null }
        c.send(me.id, "二")
        val network = ShadowNetwork.newInstance(7)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
        waitUntil("the badge after reconnecting") { badge.text.toString() == "2" }

        // Logged out, the app no longer takes this user's messages: their other device gets them.
        SharedPreferencesUtils.logout()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("LOGOUT"))
        waitUntil("the disconnect") { socket.get(ChatModel.getInstance()) == null }
        c.send(me.id, "三")
        assertEquals("三", client(me).next("receive").get("content").asString)
    }
}
