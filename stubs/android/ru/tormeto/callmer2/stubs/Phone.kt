// Stand-in for the phone, the Android host: Robolectric opens MainActivity as the launcher does, with the
// stand-in ring and Downloads, and a person plays the phone's part one action a line (README, "Start").
package ru.tormeto.callmer2.stubs

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.tormeto.callmer2.ui.MainActivity

class Phone {
    val app = RuntimeEnvironment.getApplication()
    val ring = Ring(app)
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    private var enablePrompt: Intent? = null
    private var answeredRequest: ShadowActivity.PermissionsRequest? = null
    private val refusedOnce = mutableSetOf<String>()
    private var toastsSeen = 0
    private val opened = mutableListOf<String>()

    init {
        shadowOf(adapter).setEnabled(true)
        Robolectric.setupContentProvider(Downloads::class.java, "media")
    }

    fun start(): Phone {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        settle()
        return this
    }

    /** Carries out one action line; returns what it could not do, or null. */
    fun act(line: String): String? {
        val words = line.trim().split(Regex("\\s+"))
        val rest = words.drop(1)
        when (words[0]) {
            "tap" -> {
                val view = view(rest[0]) ?: return "no view ${rest[0]}"
                if (!view.isEnabled) return "${rest[0]} is disabled"
                if (dialog() != null) return "a dialog is open"
                view.performClick()
            }
            "allow", "refuse" -> answerPrompt(words[0] == "allow") ?: return "nothing asks"
            "pick", "tick" -> shadowOf(dialog() ?: return "no dialog").clickOnItem(rest[0].toInt() - 1)
            "type" -> {
                val n = rest.firstOrNull()?.toIntOrNull()
                val fields = fields(shadowOf(dialog() ?: return "no dialog").view)
                val field = fields.getOrNull((n ?: 1) - 1) ?: return "no field ${n ?: 1}"
                field.setText((if (n == null) rest else rest.drop(1)).joinToString(" "))
            }
            "ok", "cancel" -> {
                val which = if (words[0] == "ok") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE
                dialog()?.shownButton(which)?.performClick() ?: return "no ${words[0]} button"
            }
            "wait" -> pass((rest[0].toDouble() * 1000).toLong())
            "restart" -> {
                dialog()?.dismiss()
                close()
                start()
            }
            "bluetooth" -> shadowOf(adapter).setEnabled(rest[0] == "on")
            "ring" -> when (rest[0]) {
                "near", "away" -> ring.near = rest[0] == "near"
                "set" -> when (rest[1]) {
                    "battery" -> ring.battery = rest[2].toInt()
                    "steps" -> ring.steps = rest[2].toInt()
                    "temp" -> ring.temperature = rest[2].toFloat()
                    "hr" -> ring.heartRate = rest[2].toInt()
                    "spo2" -> ring.spo2 = rest[2].toInt()
                    else -> return "no reading ${rest[1]}"
                }
                "move" -> ring.move(rest.drop(1).map { it.toInt() }.chunked(3).filter { it.size == 3 }.map { Triple(it[0], it[1], it[2]) })
                else -> return "unknown ring action"
            }
            else -> return "unknown action: $line"
        }
        settle()
        return null
    }

    /** Closes the activity, as leaving the app does: its polling Timer stops. */
    fun close() {
        controller.pause().stop().destroy()
        settle()
    }

    /** Time passes for the app: for its Timers (real threads) and its main looper alike. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }

    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        ring.serve()
        looper.idle()
        var started = shadowOf(app).nextStartedActivity
        while (started != null) {
            if (started.action == BluetoothAdapter.ACTION_REQUEST_ENABLE) enablePrompt = started
            // Started activities are only recorded for screen(), never shown: the app stays in
            // front, where a phone would bring up the prompt or settings screen.
            if (started.action != PackageManager.ACTION_REQUEST_PERMISSIONS) opened += started.action ?: started.component.toString()
            started = shadowOf(app).nextStartedActivity
        }
    }

    private fun pendingRequest() = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredRequest }

    private fun answerPrompt(allow: Boolean): Unit? {
        enablePrompt?.let { prompt ->
            enablePrompt = null
            if (allow) shadowOf(adapter).setEnabled(true)
            // The answer goes straight back as an activity result, with no system prompt screen in
            // between.
            shadowOf(activity).receiveResult(prompt, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            return Unit
        }
        val request = pendingRequest() ?: return null
        answeredRequest = request
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        if (allow) {
            shadowOf(app).grantPermissions(*request.requestedPermissions)
        } else {
            // As on Android 11 and later: the second refusal of a permission is for good.
            for (permission in request.requestedPermissions) {
                shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, refusedOnce.add(permission))
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        return Unit
    }

    fun view(id: String): View? = app.resources.getIdentifier(id, "id", app.packageName)
        .takeIf { it != 0 }?.let { activity.findViewById(it) }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun AlertDialog.shownButton(which: Int) = getButton(which)?.takeIf { it.visibility == View.VISIBLE }

    private fun fields(view: View?): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** What the phone shows: every view of the screen, the open dialog, new toasts and screens the app opened. */
    fun screen(): String = buildString {
        val content = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        for (i in 0 until content.childCount) {
            val view = content.getChildAt(i) as TextView
            val state = if (view.isEnabled) "" else " (disabled)"
            appendLine("${app.resources.getResourceEntryName(view.id)}$state: ${view.text.toString().replace("\n", "\n    ")}")
        }
        dialog()?.let { dialog ->
            val shadow = shadowOf(dialog)
            appendLine("dialog: ${shadow.title ?: ""}")
            shadow.message?.takeIf { it.isNotEmpty() }?.let { appendLine("  $it") }
            val list: ListView? = dialog.listView
            for (i in 0 until (list?.adapter?.count ?: 0)) {
                val tick = if (list!!.choiceMode == ListView.CHOICE_MODE_MULTIPLE) (if (list.isItemChecked(i)) "[x] " else "[ ] ") else ""
                appendLine("  ${i + 1}. $tick${list.adapter.getItem(i)}")
            }
            describeFields(shadow.view, fields(shadow.view))
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE to "ok", DialogInterface.BUTTON_NEGATIVE to "cancel")
                .mapNotNull { (which, word) -> dialog.shownButton(which)?.let { "$word=${it.text}" } }
            if (buttons.isNotEmpty()) appendLine("  buttons: ${buttons.joinToString("  ")}")
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            appendLine("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        pendingRequest()?.let { appendLine("asks: ${it.requestedPermissions.joinToString()}") }
        enablePrompt?.let { appendLine("asks: turn Bluetooth on") }
        opened.forEach { appendLine("opened: $it") }
        opened.clear()
    }

    private fun StringBuilder.describeFields(view: View?, fields: List<EditText>) {
        when (view) {
            is EditText -> appendLine("  field ${fields.indexOf(view) + 1}: ${view.text.ifEmpty { "(${view.hint ?: ""})" }}")
            is TextView -> appendLine("  ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { describeFields(view.getChildAt(it), fields) }
        }
    }
}

/** The start command's run: Robolectric's runner hosts it, as it hosts the tests. */
@RunWith(RobolectricTestRunner::class)
class PhoneConsole {
    @Test
    fun run() {
        val phone = Phone().start()
        print(phone.screen())
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line == "quit") break
            val refused = try {
                phone.act(line)
            } catch (e: NumberFormatException) {
                "not a number: ${e.message}"
            } catch (e: IndexOutOfBoundsException) {
                "missing a word: $line"
            }
            refused?.let { println("! $it") }
            print(phone.screen())
        }
        phone.close()
    }
}

fun main() {
    val result = JUnitCore().run(PhoneConsole::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
