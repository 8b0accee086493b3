/*
 * Drives the account screens end to end under Robolectric, through real activities, typed fields
 * and button clicks against the Backend. Results are read from toasts, the stored session, started
 * intents and broadcasts. setUp starts the Backend, clears the session and registers one receiver
 * for three actions, so each test sees only the broadcasts it caused. tearDown destroys every map
 * activity built through home() and unregisters that receiver. The opened helpers take started
 * intents off the application's queue, so each lookup consumes every intent up to the one it
 * matches.
 */
package com.telririo.gospot.account

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.contrarywind.view.WheelView
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.clickButton
import com.telririo.gospot.TestSupport.find
import com.telririo.gospot.TestSupport.newPhone
import com.telririo.gospot.TestSupport.newUser
import com.telririo.gospot.TestSupport.pick
import com.telririo.gospot.TestSupport.toasted
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.backend.Backend
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.home.HomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.time.Duration

/** The account screens run as a user does, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp") // a phone screen tall enough for the card's fields
class AccountJobsTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Collects, in arrival order, every intent for the three actions registered in setUp; tests
     * check it for a single LOGIN or wait on a change action.
     */
    private val broadcasts = ArrayList<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
    }

    @Before
    fun setUp() {
        Backend.ensureStarted()
        // Logging out first means each test begins with no stored session, whatever the previous
        // test left behind.
        SharedPreferencesUtils.logout()
        // All three actions share one receiver, so they all land in the same broadcasts list.
        listOf("LOGIN", "USER_INFO_CHANGE", "PORTRAIT_CHANGE").forEach {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(it))
        }
    }

    /**
     * Each HomeActivity controller built by home() is kept here so tearDown can close every one of
     * them.
     */
    private val homes = ArrayList<ActivityController<HomeActivity>>()

    /** The map screen; destroyed after the test, so that its receivers leave with it. */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).also { homes += it }.setup().visible().get()

    @After
    fun tearDown() {
        // Each controller goes through pause, stop and destroy in that order, the normal end of an
        // activity's lifecycle.
        homes.forEach { it.pause().stop().destroy() }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    /**
     * Builds and sets up whatever activity class the intent's component names, with the intent as
     * its launch intent. The cast to T is unchecked, so a wrong type parameter fails only where
     * the result is used as T.
     */
    private fun <T : Activity> start(intent: Intent): T =
        @Suppress("UNCHECKED_CAST") (Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get() as T)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Asserts that the click reached a listener, since performClick returns false when the view
     * has none.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun Activity.clickText(label: String) = clickButton(this, label)
    /** The started intent that [match] accepts, the others started since dropped. */
    private fun opened(match: (Intent) -> Boolean): Intent? =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull(match)
    /**
     * Matches on the component's class name and returns null when no start of that class is left
     * in the queue.
     */
    private fun opened(activity: Class<*>) = opened { it.component?.className == activity.name }

    /** Registers a user and sets no AKA (the app's registration step alone); returns phone and token. */
    private fun registerWithoutAka(password: String): Pair<String, String> {
        val phone = newPhone()
        // token doubles as a step marker: null before the SMS code, empty after it, and the real
        // token after registration.
        var token: String? = null
        // A failed SMS request leaves token null, so the wait below runs until its timeout.
        UserModel.INSTANCE.getSmsCode(phone, "0") { ok, _ -> if (ok) token = "" }
        waitUntil("the SMS code") { token != null }
        UserModel.INSTANCE.register(phone, password, Backend.lastSmsCode(phone)!!) { _, _, data -> token = data!!.token }
        // Only the register callback replaces the empty string, and it reads data with !!, so this
        // step needs a successful registration.
        waitUntil("the registration") { token != "" }
        return phone to token!!
    }

    @Test
    fun login() {
        val phone = newUser("Alpha", password = "secret1")
        // newUser leaves the app logged in, so the session is cleared to make the login screen do
        // the work.
        SharedPreferencesUtils.logout()
        val home = home()
        // With no session, the head button starts LoginActivity, and the test builds that activity
        // from the started intent.
        home.click(R.id.head)
        val login = start<LoginActivity>(opened(LoginActivity::class.java)!!)
        login.type(R.id.phone_no, phone)
        // The phone is filled but the password is empty, so the local check fails and its toast is
        // asserted at once, with no wait.
        login.clickText("登录")
        assertTrue(toasted("请输入密码"))
        login.type(R.id.password, "wrong12")
        login.clickText("登录")
        // A wrong password is refused by the server, so the test waits for the toast and then
        // finds no session stored.
        waitUntil("the server's refusal") { toasted("手机号或密码错误") }
        assertFalse(SharedPreferencesUtils.isLogin())
        login.type(R.id.password, "secret1")
        login.clickText("登录")
        waitUntil("the login") { login.isFinishing }
        assertTrue(toasted("登录成功"))
        assertTrue(SharedPreferencesUtils.isLogin())
        assertEquals("Alpha", SharedPreferencesUtils.getUserInfo()!!.aka)
        assertTrue(SharedPreferencesUtils.getToken()!!.isNotBlank())
        // The login stores exactly one badge, an empty interest list and a config whose userId
        // equals the stored user id.
        assertEquals("集结徽章", SharedPreferencesUtils.getBadges().single().name)
        assertTrue(SharedPreferencesUtils.getInterests().isEmpty())
        assertEquals(SharedPreferencesUtils.getUserId(), SharedPreferencesUtils.getUserConfig()!!.userId)
        // single() holds only if no USER_INFO_CHANGE or PORTRAIT_CHANGE came either, since all
        // three actions fill the same list.
        assertEquals("LOGIN", broadcasts.single().action)
        // A user who already has an AKA is not sent on to the base info screen.
        assertNull(opened(BaseUserInfoActivity::class.java))

        // A user who never set an AKA goes on to the base info screen; nothing is stored yet.
        val (noAka, _) = registerWithoutAka("secret2")
        // Cleared again so the assertion at the end sees whether this login itself stored a
        // session.
        SharedPreferencesUtils.logout()
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        again.type(R.id.phone_no, noAka)
        again.type(R.id.password, "secret2")
        again.clickText("登录")
        waitUntil("the login") { again.isFinishing }
        assertNotNull(opened(BaseUserInfoActivity::class.java))
        // The login screen finishes yet stores no session; baseInfo below shows the session
        // appearing once the base info is saved.
        assertFalse(SharedPreferencesUtils.isLogin())
    }

    @Test
    fun register() {
        val phone = newPhone()
        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        reg.type(R.id.et_phone, phone)
        reg.click(R.id.bt_code)
        waitUntil("the code") { toasted("验证码已发送") }
        val button = reg.findViewById<Button>(R.id.bt_code)
        // Right after sending, the button is disabled and shows a count of seconds between 50 and
        // 59, which leaves room for the time spent waiting.
        assertTrue(button.text.toString().toInt() in 50..59 && !button.isEnabled)
        // Moving the main looper's clock on 59 seconds runs the countdown out, which restores the
        // label and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertTrue(button.text == "获取验证码" && button.isEnabled)
        val code = Backend.lastSmsCode(phone)!!
        reg.type(R.id.et_password, "secret1")
        // Any six digits that differ from the sent code: the choice flips to 111111 when the real
        // code is 000000.
        reg.type(R.id.et_code, if (code == "000000") "111111" else "000000")
        reg.clickText("注册")
        waitUntil("the wrong code refused") { toasted("验证码错误") }
        reg.type(R.id.et_code, code)
        reg.clickText("注册")
        waitUntil("the registration") { reg.isFinishing }
        assertTrue(toasted("成功注册，开启你的街头生涯"))
        // A successful registration goes on to the base info screen.
        assertNotNull(opened(BaseUserInfoActivity::class.java))
    }

    @Test
    fun forgotPassword() {
        val phone = newUser("Beta", password = "oldpass1")
        SharedPreferencesUtils.logout()
        val forget = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        forget.type(R.id.et_phone, phone)
        forget.click(R.id.bt_code)
        waitUntil("the code") { toasted("验证码已发送") }
        forget.type(R.id.et_password, "new1")
        forget.type(R.id.et_code, Backend.lastSmsCode(phone)!!)
        forget.clickText("提交")
        // Checked without waiting: a password of 4 characters fails the length rule before any
        // request is sent.
        assertTrue(toasted("密码不能少于6位"))
        forget.type(R.id.et_password, "newpass1")
        forget.clickText("提交")
        waitUntil("the reset") { forget.isFinishing }
        assertTrue(toasted("设置密码成功"))

        // After the reset the screen starts LoginActivity, which is built here from that intent.
        val login = start<LoginActivity>(opened(LoginActivity::class.java)!!)
        login.type(R.id.phone_no, phone)
        login.type(R.id.password, "oldpass1")
        login.clickText("登录")
        // The old password is refused and the new one accepted, which shows the reset reached the
        // server.
        waitUntil("the old password refused") { toasted("手机号或密码错误") }
        login.type(R.id.password, "newpass1")
        login.clickText("登录")
        waitUntil("the login") { login.isFinishing }
        assertTrue(SharedPreferencesUtils.isLogin())
    }

    @Test
    fun baseInfo() {
        // The token from registration is kept to show that finishing base info stores that same
        // token.
        val (phone, token) = registerWithoutAka("secret1")
        val base = Robolectric.buildActivity(BaseUserInfoActivity::class.java).setup().visible().get()
        base.type(R.id.et_aka, "Gamma")
        base.clickText("完成")
        // With an AKA typed but no gender chosen, the local check asks for the gender.
        assertTrue(toasted("请设置你的性别"))
        // The gender field opens the wheel; tap the row below the selected one (女) and confirm.
        assertTrue(base.findViewById<EditText>(R.id.et_gender).requestFocus())
        val wheel = base.findViewById<WheelView>(R.id.wheelview)
        // The touch point is 36sp below the wheel's vertical centre, which is where the test
        // expects the next row to be.
        val y = wheel.height / 2f + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36f, base.resources.displayMetrics)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, count as a tap rather than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, y, 0))
        base.clickText("确定")
        assertEquals("女", base.findViewById<EditText>(R.id.et_gender).text.toString())
        base.clickText("完成")
        waitUntil("the base info saved") { base.isFinishing }
        assertTrue(SharedPreferencesUtils.isLogin())
        assertEquals(token, SharedPreferencesUtils.getToken())
        assertEquals("Gamma", SharedPreferencesUtils.getUserInfo()!!.aka)
        // The 女 choice is stored as gender 2.
        assertEquals(2, SharedPreferencesUtils.getUserInfo()!!.gender)
        // The server has them too: a login returns the AKA.
        var aka: String? = null
        SharedPreferencesUtils.logout()
        // The session is cleared first, so the AKA read in the callback is the one the server just
        // returned.
        UserModel.INSTANCE.login(phone, "secret1") { ok, _ -> if (ok) aka = SharedPreferencesUtils.getUserInfo()!!.aka }
        waitUntil("the login") { aka != null }
        assertEquals("Gamma", aka)
    }

    @Test
    fun editCard() {
        newUser("Delta")
        // From the map: the head opens the MINE wheel, dragged up it shows the menu with "编辑名片".
        val home = home()
        // Waits until the city list is stored, before the city picker is used later in this test.
        waitUntil("the city list") { SharedPreferencesUtils.getCities() != null }
        home.click(R.id.head)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sheet = home.findViewById<View>(R.id.bottomView)
        val t = SystemClock.uptimeMillis()
        // Drags the bottom sheet up from y 600 to 200, with events 400 ms apart: at 0, 400, 800
        // and 1200 ms.
        listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_MOVE to 200f,
            MotionEvent.ACTION_UP to 200f).forEachIndexed { i, (action, y) ->
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 400L * i, action, 100f, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val menu = home.findViewById<ListView>(R.id.home_lv_menu)
        // With a null view, performItemClick just calls the list's item click listener for that
        // position.
        menu.performItemClick(null, 0, 0) // the "···" row unfolds the menu
        // The test does not fix the menu item's index: it inflates each row and looks for a
        // TextView with that label.
        val item = (0 until menu.adapter.count).first { menu.adapter.getView(it, null, menu).let { v ->
            find<TextView>(v) { tv -> tv.text == "编辑名片" } != null } }
        menu.performItemClick(null, item, 0)
        val edit = start<EditUserInfoActivity>(opened(EditUserInfoActivity::class.java)!!)

        // An empty AKA is refused locally before anything is saved.
        edit.type(R.id.et_aka, "")
        edit.click(R.id.nav_bt_save)
        assertTrue(toasted("请输入你的绰号（AKA）"))
        edit.type(R.id.et_aka, "Delta2")
        edit.type(R.id.et_signature, "街头见")
        edit.findViewById<EditText>(R.id.et_birthday).requestFocus()
        // Birthday columns take raw values; month 4 comes out as 05 in the field below, so that
        // column counts months from 0.
        pick(2000, 4, 20)
        assertTrue(edit.findViewById<EditText>(R.id.et_city).requestFocus())
        // The city columns are set by label: each label is looked up in its column's displayed
        // values.
        pick("广东省", "深圳市")
        assertEquals("2000-05-20", edit.findViewById<EditText>(R.id.et_birthday).text.toString())
        // The field shows the city name without the trailing 市 that the picker's label has.
        assertEquals("深圳", edit.findViewById<EditText>(R.id.et_city).text.toString())
        edit.click(R.id.nav_bt_save)
        // Saving counts as done when USER_INFO_CHANGE arrives; after that the stored info holds
        // all three fields.
        waitUntil("the card saved") { broadcasts.any { it.action == "USER_INFO_CHANGE" } }
        val info = SharedPreferencesUtils.getUserInfo()!!
        assertEquals(listOf("Delta2", "街头见", "深圳"), listOf(info.aka, info.signature, info.city))
        // The birthday is stored in seconds: local midnight of that date, in milliseconds, divided
        // by 1000.
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd").parse("2000-05-20")!!.time / 1000, info.birthday)

        // Portrait: the gallery answers with a PNG, the crop activity with its output file, then the upload.
        val picked = File(app.cacheDir, "picked.png")
        // An 8×8 solid red PNG in the cache directory is used as the picked image.
        picked.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        val gallery = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // Registering an activity for the pick intent lets the app find something to start for it.
        shadowOf(app.packageManager).addResolveInfoForIntent(gallery,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "gallery.Pick" } })
        shadowOf(edit.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val head = edit.findViewById<ImageButton>(R.id.ib_head)
        val defaultHead = head.drawable
        edit.click(R.id.ib_head)
        assertTrue(shadowOf(edit.application).latestPopupWindow.contentView.findViewById<View>(R.id.portrait_btn_select).performClick())
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Answering the pick with the file's URI makes the screen start a crop request for that
        // image next.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(edit).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        // The test carries out the crop itself: it decodes the source the crop intent points at,
        // scales it to outputX by outputY and writes the PNG to the EXTRA_OUTPUT file.
        val source = edit.contentResolver.openInputStream(crop.intent.data!!)!!.use { BitmapFactory.decodeStream(it) }
        val out = crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(out.path!!).outputStream().use {
            Bitmap.createScaledBitmap(source, crop.intent.getIntExtra("outputX", 0), crop.intent.getIntExtra("outputY", 0), true)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The crop result comes with no data, so the screen reads the cropped image from its own
        // output file.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, null)
        waitUntil("the portrait uploaded") { toasted("设置头像成功") && broadcasts.any { it.action == "PORTRAIT_CHANGE" } }
        val fileName = broadcasts.first { it.action == "PORTRAIT_CHANGE" }.getStringExtra("portrait")!!
        assertEquals(fileName, SharedPreferencesUtils.getUserInfo()!!.portrait)
        // The head now holds a new drawable, and its bitmap width matches the cropped file.
        assertTrue(head.drawable !== defaultHead)
        assertEquals(BitmapFactory.decodeFile(out.path).width, (head.drawable as BitmapDrawable).bitmap.width)
        // The portrait is fetched from the portrait base URL plus the broadcast's file name and
        // must match the cropped file byte for byte.
        val served = URL(app.getString(R.string.portrait_base_url) + fileName).readBytes()
        assertArrayEquals(File(out.path!!).readBytes(), served)
    }

    @Test
    fun openNotification() {
        newUser("Epsilon")
        // With the tips not yet shown and notifications off, opening the map screen starts the
        // prompt.
        SharedPreferencesUtils.saveShowNotificationTips(false)
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        home()
        val prompt = opened(OpenNotificationActivity::class.java)!!
        // The same prompt intent is built twice, once for each button.
        val skip = start<OpenNotificationActivity>(prompt)
        skip.click(R.id.tv_skip)
        assertTrue(skip.isFinishing)
        assertTrue(SharedPreferencesUtils.getShowNotificationTips())

        // Reset so that the second run starts from the same state as the first.
        SharedPreferencesUtils.saveShowNotificationTips(false)
        val open = start<OpenNotificationActivity>(prompt)
        open.click(R.id.btn_open)
        assertTrue(open.isFinishing)
        assertTrue(SharedPreferencesUtils.getShowNotificationTips())
        // The open button goes to this app's details page in the system settings.
        assertNotNull(opened { it.action == "android.settings.APPLICATION_DETAILS_SETTINGS" && it.dataString == "package:com.telririo.gospot" })
    }
}
