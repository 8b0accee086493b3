package com.telririo.gospot.chat

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.huawei.hms.push.HmsMessaging
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.find
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.backend.Store
import com.telririo.gospot.common.http.IChatService
import com.telririo.gospot.common.http.IChatService.UploadTokenParams
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.push.HWMessageService
import com.telririo.gospot.common.push.OppoCallback
import com.telririo.gospot.common.push.XMPushReceiver
import com.telririo.gospot.common.util.NotificationUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.home.HomeActivity
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

/** Chat: the app as one user, an IM socket client as the other. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest : ChatTestBase() {

    @Test
    fun chatListFromTheMessageButton() {
        val a = ChatUser("阿远")
        val b = ChatUser("北北")
        val me = ChatUser("小我")
        val ca = client(a)
        ca.send(me.id, "今晚去滑板吗")
        ca.send(me.id, "老地方见")
        Thread.sleep(1100)
        client(b).send(me.id, "借我一个板")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val home = start(HomeActivity::class.java).get()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        home.findViewById<View>(R.id.msg).performClick()
        val list = start(ChatListActivity::class.java, shadowOf(home).nextStartedActivity).get()
        val dialog = ShadowDialog.getLatestDialog() // notifications are off
        assertTrue(dialog.isShowing && find<TextView>(dialog.window!!.decorView) { it.text == "应用通知权限未打开" } != null)
        val rv = list.findViewById<RecyclerView>(R.id.chatList_rv)
        waitUntil("both conversations, newest first") { listRows(rv) == listOf("北北|借我一个板|1", "阿远|老地方见|2") }
        Thread.sleep(1100)
        ca.send(me.id, "到了吗")
        waitUntil("the list to reload") { listRows(rv) == listOf("阿远|到了吗|3", "北北|借我一个板|1") }
        rv.getChildAt(0).performClick()
        val chat = shadowOf(list).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf(a.id, "阿远", ""), listOf(chat.getLongExtra("userId", 0), chat.getStringExtra("aka"), chat.getStringExtra("portrait")))
    }

    @Test
    fun chatWithAnotherUser() {
        val other = ChatUser("小林")
        val me = ChatUser("小我")
        val c = client(other)
        c.send(me.id, "在吗") // while the app is closed
        val intent = Intent(app, ChatActivity::class.java).putExtra("userId", other.id).putExtra("aka", "小林").putExtra("portrait", "")
        val chat = start(ChatActivity::class.java, intent).get()
        val rv = chat.findViewById<RecyclerView>(R.id.chat_rv)
        waitUntil("the unread message, once") { chatRows(rv) == listOf("在吗") }
        c.send(me.id, "人呢")
        waitUntil("the live message") { chatRows(rv) == listOf("在吗", "人呢") }
        val input = chat.findViewById<EditText>(R.id.chat_et_input)
        input.setText("   ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals(listOf("在吗", "人呢"), chatRows(rv)) // blank: not sent
        input.setText("马上到")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals(listOf("在吗", "人呢", "马上到"), chatRows(rv))
        assertEquals("", input.text.toString())
        val received = c.next("receive")
        assertEquals(listOf("马上到", me.id, other.id), listOf(received.get("content").asString, received.get("from").asLong, received.get("to").asLong))
        assertEquals(0, unreadCount()) // both shown in the open chat
        val unnamed = start(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("userId", other.id)).get() // a row tapped before its user info loaded
        assertEquals("", unnamed.findViewById<TextView>(R.id.nav_tv_title).text.toString())
    }

    @Test
    fun connectInFrontDisconnectInBackground() {
        ShadowBuild.setBrand(NotificationUtils.BRAND_XM)
        val other = ChatUser("阿杰")
        val me = ChatUser("小我")
        val c = client(other)
        val controller = start(ChatListActivity::class.java)
        val rv = controller.get().findViewById<RecyclerView>(R.id.chatList_rv)
        c.send(me.id, "第一条")
        waitUntil("the live message") { listRows(rv) == listOf("阿杰|第一条|1") }
        controller.pause().stop() // the last activity stops: the app is in the background
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil("the launcher badge") { notifications.getNotification(NotificationUtils.NOTIFY_ID)?.number == 1 }
        Thread.sleep(300)
        c.send(me.id, "第二条")
        Thread.sleep(300)
        val unread = RetrofitManager.instance.createService(IChatService::class.java).getAllUnreadMsg().blockingFirst().data!!
        assertEquals(listOf("第二条"), unread.map { it.content }) // not delivered while away
        controller.restart().resume() // back to the front
        waitUntil("the message sent while away") { listRows(rv) == listOf("阿杰|第二条|2") }
    }

    @Test
    fun pushTokens() {
        ShadowBuild.setBrand(NotificationUtils.BRAND_HW)
        NotificationUtils.initPush() // what App.onCreate does for this brand
        assertTrue(HmsMessaging.getInstance(app).isAutoInitEnabled)
        val me = ChatUser("推送")
        SharedPreferencesUtils.logout()
        start(HomeActivity::class.java)
        Robolectric.setupService(HWMessageService::class.java).onNewToken("hw-token")
        Thread.sleep(300)
        assertEquals("hw-token", SharedPreferencesUtils.getPushToken())
        assertNull(pushToken(me)) // logged out: kept for LOGIN
        UserModel.INSTANCE.login(me.phone, "secret1") { ok, msg -> assertTrue(msg, ok) }
        waitUntil("LOGIN to upload the token") { pushToken(me) == UploadTokenParams("hw-token", "HUAWEI") }
        XMPushReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", listOf("xm-failed"), 70000001))
        XMPushReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", listOf("xm-id"), 0))
        waitUntil("the Xiaomi id") { pushToken(me) == UploadTokenParams("xm-id", "HUAWEI") }
        assertEquals("xm-id", SharedPreferencesUtils.getPushToken())
        OppoCallback().onRegister(0, "oppo-id")
        waitUntil("the OPPO id") { pushToken(me) == UploadTokenParams("oppo-id", "HUAWEI") }
    }

    private fun pushToken(user: ChatUser) = synchronized(Store) { Store.users[user.id]!!.pushToken }
}
