// Stand-in for the Android phone the app runs on, under Robolectric: it starts the accessibility
// service and the activities as the system would (back stack, finish, REORDER_TO_FRONT,
// CLEAR_TASK), asks the user's leave for USB devices, and lets a person or a test read the screen
// and use it: tap, type, pick, swipe, pull to refresh. It also starts the server and base-station
// stand-ins on this machine and points the app at them.
package com.talbevio.android.host

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talbevio.android.ApiClient
import com.talbevio.android.LoginActivity
import com.talbevio.android.PinAutoFillService
import java.io.Closeable
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbManager

class DeviceHost(seed: JSONObject = JSONObject(File("stubs/seed.json").readText())) : Closeable {
    val app = RuntimeEnvironment.getApplication()!!
    val backend = BackendServer(seed).start()
    val station = BaseStation(seed.getJSONArray("base_station_tags").let { a -> List(a.length()) { a.getLong(it) } }).start()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var service: ServiceController<PinAutoFillService>? = null
    private var toastsSeen = 0

    init {
        ApiClient.baseUrl = backend.url
        ShadowUsbPermission.pending = null
    }

    val activity: Activity get() = stack.last().get()

    fun startService() {
        service = Robolectric.buildService(PinAutoFillService::class.java).create()
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    /** Opens the app from the launcher. */
    fun launch(cls: Class<out Activity> = LoginActivity::class.java): DeviceHost {
        // The intent carries only the component, with no action, category or flags. The Android
        // launcher starts an app with ACTION_MAIN, CATEGORY_LAUNCHER and FLAG_ACTIVITY_NEW_TASK.
        open(Intent(app, cls))
        return settle()
    }

    /** Closes every screen of the app, as swiping it away would; the service keeps running. */
    fun closeApp() {
        stack.reversed().forEach { it.pause().stop().destroy() }
        stack.clear()
    }

    override fun close() {
        try {
            closeApp()
            stopService()
        } finally {
            backend.close()
            station.close()
        }
    }

    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // Only CLEAR_TASK and REORDER_TO_FRONT are honoured. Android applies CLEAR_TASK only
        // together with FLAG_ACTIVITY_NEW_TASK, but here it clears the stack on its own. Other
        // flags such as CLEAR_TOP or SINGLE_TOP, and manifest launch modes, are ignored, so every
        // other start pushes a new instance.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) closeApp()
        stack.lastOrNull()?.pause()?.stop()
        val existing = stack.firstOrNull { it.get().javaClass == cls }
            ?.takeIf { intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 }
        if (existing != null) {
            stack -= existing
            stack += existing
            existing.newIntent(intent).restart().resume()
        } else {
            stack += Robolectric.buildActivity(cls, intent).setup()
        }
    }

    /** Runs what the main thread has queued and follows the activities started or finished. */
    fun settle(): DeviceHost {
        // At most 50 start-or-finish steps are followed per call. Past that it returns even if
        // activities are still being started or finished; Android has no such cap.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            val finished = stack.filter { it.get().isFinishing }
            when {
                next != null -> open(next)
                finished.isNotEmpty() -> {
                    val wasTop = finished.last() == stack.last()
                    finished.forEach { stack -= it; it.pause().stop().destroy() }
                    if (wasTop) stack.lastOrNull()?.restart()?.resume()
                }
                else -> return this
            }
        }
        return this
    }

    /** Lets [seconds] pass, on the phone's clock and the real one, with the app running. */
    fun wait(seconds: Double): DeviceHost {
        var clock = System.currentTimeMillis()
        val end = clock + (seconds * 1000).toLong()
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            settle()
            if (now >= end) return this
            Thread.sleep(20)
        }
    }

    /** Waits, up to [seconds], until [done] holds. */
    fun waitUntil(seconds: Double = 10.0, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            wait(0.05)
        }
        return true
    }

    // ── Reading the screen ──

    val dialog get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun root(): View = dialog?.window?.decorView ?: activity.window.decorView

    private fun name(v: View) = if (v.id == View.NO_ID || v.id ushr 24 != 0x7f) null
        else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /** The views a user can see: shown, and not hidden behind a later sibling in a FrameLayout. */
    private fun views(v: View): Sequence<View> = sequence {
        if (v.visibility != View.VISIBLE) return@sequence
        yield(v)
        if (v !is ViewGroup) return@sequence
        val children = (0 until v.childCount).map(v::getChildAt)
        // A child counts as hidden only when a later, visible FrameLayout sibling with a
        // background covers its whole bounds. Partial overlap, alpha, elevation and overlap in
        // other layouts are not considered, unlike what a real screen shows.
        children.forEachIndexed { i, child ->
            val covered = v is FrameLayout && children.drop(i + 1).any { top ->
                top.visibility == View.VISIBLE && top.background != null &&
                    top.left + top.translationX <= child.left && top.right + top.translationX >= child.right &&
                    top.top <= child.top && top.bottom >= child.bottom
            }
            if (!covered) yieldAll(views(child))
        }
    }

    /** What the screen shows: texts, hints, inputs, switches, lists, the open dialog and the latest toast. */
    fun screen(): String = buildString {
        appendLine("== ${activity.javaClass.simpleName} ==")
        describe(activity.window.decorView, this)
        dialog?.let { appendLine("-- dialog --"); describe(it.window!!.decorView, this) }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            appendLine("-- toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun describe(root: View, out: StringBuilder) {
        val skip = mutableSetOf<View>()
        for (v in views(root)) {
            if (v in skip) continue
            val id = name(v)?.let { " [$it]" } ?: ""
            if (v is BottomNavigationView || v is AdapterView<*>) skip += views(v)
            val line = when (v) {
                is BottomNavigationView -> {
                    val items = (0 until v.menu.size()).map(v.menu::getItem).filter { it.isVisible }
                    "nav: " + items.joinToString(" | ") { it.title.toString() + if (it.itemId == v.selectedItemId) "*" else "" }
                }
                is Spinner -> "${name(v)}: ${v.selectedItem} ▾"
                is EditText -> "${name(v) ?: "input"}: \"${v.text}\"" + (v.hint?.let { " ($it)" } ?: "")
                is CompoundButton -> (if (v.isChecked) "[x] " else "[ ] ") + v.text + id
                is android.widget.Button -> "<${v.text}>" + id + if (v.isEnabled) "" else " (disabled)"
                is TextView -> v.text.takeIf { it.isNotEmpty() }?.toString()
                is RecyclerView -> "list: ${v.adapter?.itemCount ?: 0} items"
                is AdapterView<*> -> (0 until (v.adapter?.count ?: 0)).joinToString("\n") { "  - ${v.adapter.getItem(it)}" }
                else -> null
            }
            if (line != null) out.appendLine(line)
        }
    }

    // ── Using the screen ──

    private fun find(label: String, within: View = root()): View =
        views(within).firstOrNull { v ->
            name(v) == label || (v is TextView && v.text.toString() == label) || (v is EditText && v.hint?.toString() == label)
        } ?: error("Nothing called \"$label\" on screen:\n${screen()}")

    /** The row of a list that shows [text], scrolled into view. */
    private fun row(text: String): Pair<RecyclerView, View> {
        val list = views(root()).filterIsInstance<RecyclerView>().first()
        fun shown() = (0 until list.childCount).map(list::getChildAt)
            .firstOrNull { child -> views(child).any { (it as? TextView)?.text?.toString() == text } }
        shown()?.let { return list to it }
        while (list.canScrollVertically(-1)) list.scrollBy(0, -list.height)
        while (true) {
            shown()?.let { return list to it }
            if (!list.canScrollVertically(1)) error("No row shows \"$text\":\n${screen()}")
            list.scrollBy(0, list.height / 2)
        }
    }

    /** Taps what shows [label] (its text, hint or id name), in the list row that shows [inRow] if given. */
    fun tap(label: String, inRow: String? = null): DeviceHost {
        var v: View = find(label, inRow?.let { row(it).second } ?: root())
        while (!v.isClickable) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                parent.performItemClick(v, parent.getPositionForView(v), 0)
                return settle()
            }
            v = parent as? View ?: error("\"$label\" can't be tapped")
        }
        // performClick calls the click listener even on a disabled view. A real finger's touch on
        // a disabled view does not click it.
        v.performClick()
        return settle()
    }

    /** Replaces the input's text as a keyboard would: what the input type's filter refuses is dropped. */
    fun type(label: String, text: String): DeviceHost {
        (find(label) as EditText).text.let { it.replace(0, it.length, text) }
        return settle()
    }

    fun pick(label: String, item: String): DeviceHost {
        val spinner = find(label) as Spinner
        val position = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == item }
        spinner.setSelection(position)
        return settle()
    }

    /** A finger on the list: swiping the row that shows [text] leftwards, or just touching it. */
    fun swipe(text: String, touchOnly: Boolean = false): DeviceHost {
        val (list, row) = row(text)
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        val points = if (touchOnly) listOf(row.width / 2f) else listOf(row.width - 10f, row.width * 0.6f, row.width * 0.2f, 10f)
        fun send(action: Int, x: Float) = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0).also {
            list.dispatchTouchEvent(it)
            it.recycle()
        }
        send(MotionEvent.ACTION_DOWN, points.first())
        points.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, points.last())
        return settle()
    }

    /** Pulls the screen's list down to refresh it. */
    fun pull(): DeviceHost {
        val layout = views(activity.window.decorView).filterIsInstance<SwipeRefreshLayout>().first()
        layout.isRefreshing = true
        // The refresh listener is called directly, with no gesture. A real SwipeRefreshLayout
        // ignores a pull while it is disabled or while its list can still scroll up; here the
        // refresh runs anyway.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return settle()
    }

    /** The user answers the system's USB permission request. */
    fun answerUsbPermission(granted: Boolean): DeviceHost {
        val (device, intent) = ShadowUsbPermission.pending ?: error("No USB permission request is waiting")
        ShadowUsbPermission.pending = null
        val usb = app.getSystemService(UsbManager::class.java)
        if (granted) usb.grantPermission(device)
        intent.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        return settle()
    }

    /** Runs one command of the start's little language; see README. */
    fun command(line: String) {
        val (verb, rest) = line.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val (left, right) = rest.split(" = ", limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
        when (verb) {
            "show", "" -> {}
            "tap" -> rest.split(" in ", limit = 2).let { tap(it[0].trim(), it.getOrNull(1)?.trim()) }
            "type" -> type(left, right)
            "pick" -> pick(left, right)
            "swipe" -> swipe(rest)
            "touch" -> swipe(rest, touchOnly = true)
            "pull" -> pull()
            "restart" -> { closeApp(); launch() }
            "wait" -> wait(rest.toDouble())
            "usb" -> if (rest == "attach") station.attachUsb(app) else answerUsbPermission(rest == "allow")
            "server" -> if (rest == "expire") backend.expireAccessTokens() else backend.revokeRefreshTokens()
            "station" -> if (rest == "drop") station.dropLinks() else station.sendAppMessage(rest.removePrefix("say "))
            else -> error("Unknown command: $line")
        }
        wait(0.5)
    }
}

/** The system's USB permission dialog: the request waits for [DeviceHost.answerUsbPermission]. */
@Implements(UsbManager::class)
class ShadowUsbPermission : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // No dialog is shown: the request is only recorded, and its PendingIntent is sent only
        // when answerUsbPermission runs. A second request before an answer overwrites the first.
        pending = device to pi
    }

    companion object {
        @Volatile var pending: Pair<UsbDevice, PendingIntent>? = null
    }
}
