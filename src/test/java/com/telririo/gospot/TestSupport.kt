package com.telririo.gospot

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.backend.Backend
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicLong

/**
 * Shared by the tests: waiting on the main looper for the app's network answers, and users made through
 * the app's own account flow against the backend replacement.
 */
object TestSupport {

    private val phones = AtomicLong(System.nanoTime() % 100_000_000L)

    /** Runs the main looper until [done] holds, giving the app's io threads time; fails after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", done())
    }

    /** Whether the app's PushToast showed this text. */
    fun toasted(text: String): Boolean = ShadowToast.showedCustomToast(text, R.id.tv_content)

    /** [root] and every view under it, depth first. */
    fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** The first view under [root] of type V that [match] accepts. */
    inline fun <reified V : View> find(root: View, match: (V) -> Boolean): V? = views(root).filterIsInstance<V>().firstOrNull(match)

    /** Clicks the activity's button with this label, as the user does. */
    fun clickButton(activity: Activity, label: String) =
        assertTrue(label, find<Button>(activity.window.decorView) { it.text == label }!!.performClick())

    /** The NumberPicker columns of the latest picker dialog. */
    fun pickerColumns(): List<NumberPicker> =
        ArrayList<NumberPicker>().also { c -> find<NumberPicker>(ShadowDialog.getLatestDialog().window!!.decorView) { c += it; false } }

    /** Turns the latest picker's columns to the given values (a number) or labels (a text), then confirms it. */
    fun pick(vararg choices: Any) {
        val columns = pickerColumns()
        choices.forEachIndexed { i, c -> columns[i].value = c as? Int ?: columns[i].displayedValues.indexOf(c) }
        assertTrue(find<Button>(ShadowDialog.getLatestDialog().window!!.decorView) { it.text == "确定" }!!.performClick())
    }

    /** Confirms the latest AlertDialog, as the user taps its positive button. */
    fun confirmDialog() =
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick())

    /** A fresh phone number of 11 digits. */
    fun newPhone(): String = "139" + (phones.incrementAndGet() % 100_000_000L).toString().padStart(8, '0')

    /**
     * Registers a user through UserModel (the SMS code from the backend's gateway stand-in) and sets the AKA and
     * gender, which stores the session: the app is then logged in as this user. Returns the phone number.
     */
    fun newUser(aka: String, gender: Int = 1, password: String = "secret1"): String {
        Backend.ensureStarted()
        val phone = newPhone()
        val model = UserModel.INSTANCE
        var step = 0
        model.getSmsCode(phone, "0") { ok, msg -> assertTrue(msg, ok); step = 1 }
        waitUntil("the SMS code") { step == 1 }
        model.register(phone, password, Backend.lastSmsCode(phone)!!) { ok, msg, _ -> assertTrue(msg, ok); step = 2 }
        waitUntil("the registration") { step == 2 }
        model.setUserBaseInfo(aka, gender) { ok, msg -> assertTrue(msg, ok); step = 3 }
        waitUntil("the base info") { step == 3 }
        return phone
    }
}
