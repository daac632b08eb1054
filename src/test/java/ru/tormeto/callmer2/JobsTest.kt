/*
 * Runs the app's jobs end to end under Robolectric: each test gets a fresh Phone before it and
 * closes it after, drives MainActivity through action lines such as "tap scanButton" or "ring move
 * x y z", then reads view texts, toasts, dialogs and opened screens. Time moves in two ways:
 * idleFor advances only the main looper's clock, while phone.pass also lets real time go by so the
 * app's Timers run. Several tests "restart" to check what a new activity still has, such as saved
 * rates and gestures.
 */
package ru.tormeto.callmer2

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.tormeto.callmer2.ble.ColmiR02Protocol
import ru.tormeto.callmer2.gesture.GestureTemplateStore
import ru.tormeto.callmer2.stubs.Downloads
import ru.tormeto.callmer2.stubs.Phone

/** The jobs of the app, each done as a user does it: through MainActivity, the phone and the stand-in ring. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * A new directory for each test; the export tests point Downloads.root at it, or at a plain
     * file made in it, so written logs land there.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var phone: Phone

    @Before
    fun open() {
        phone = Phone().start()
    }

    @After
    fun close() {
        phone.close()
    }

    private fun text(id: String) = (phone.view(id) as TextView).text.toString()
    private fun string(id: Int, vararg args: Any) = phone.app.getString(id, *args)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Runs work posted on the main looper with a delay up to the given time; unlike phone.pass, no
     * real time goes by.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each line must be carried out: Phone.act returns null on success, and otherwise the failing
     * line is the assertion message.
     */
    private fun act(vararg lines: String) = lines.forEach { assertNull(it, phone.act(it)) }

    private fun connect() {
        // Unchecked, unlike the lines after it: when no prompt is pending, act returns a refusal
        // here that is simply ignored.
        phone.act("allow")
        act("tap scanButton")
        // Two seconds on the looper clock are what the tests allow for the scan and connection
        // before they read the connected state.
        idleFor(2_000)
    }

    private fun recordWave(name: String) {
        act("tap recordGestureButton", "ring move $WAVE", "tap recordGestureButton", "type $name", "ok")
    }

    @Test
    fun opensItsScreenAndAsksForBluetoothPermissions() {
        assertEquals(string(R.string.permission_required), text("statusValue"))
        listOf("heartRateValue", "spo2Value", "temperatureValue", "batteryValue", "accValue").forEach { assertEquals("--", text(it)) }
        // Six default rates fill the button's format string: 3, 3, 5, 10, 15 and 1, the last being
        // the accelerometer stream switch tested below.
        assertEquals(string(R.string.sensor_rates_button, 3, 3, 5, 10, 15, 1), text("sensorRatesButton"))
        assertEquals(string(R.string.no_gestures), text("customGestureList"))
        assertTrue(text("eventsValue").endsWith(string(R.string.ready_state)))
        assertFalse(phone.view("scanButton")!!.isEnabled)
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(phone.activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun grantedPermissionsMakeItReadyToScan() {
        act("allow")
        assertEquals(string(R.string.ready_state), text("statusValue"))
        assertTrue(phone.view("scanButton")!!.isEnabled)
    }

    @Test
    fun refusedPermissionsAreToldAndRefusedForGoodOfferTheSettings() {
        // A first refusal only gives a toast and a log line; the Phone stub makes a permission's
        // second refusal final, which here comes after the restart and brings up a dialog whose OK
        // opens the app's system settings.
        act("refuse")
        assertEquals(string(R.string.permission_required), toast())
        assertTrue(text("eventsValue").contains("Разрешения не выданы"))
        assertNull(phone.dialog())

        act("restart", "refuse")
        assertEquals(string(R.string.perm_denied_permanently), shadowOf(phone.dialog()).message)
        act("ok")
        assertTrue(phone.screen().contains("opened: android.settings.APPLICATION_DETAILS_SETTINGS"))
    }

    @Test
    fun findsAndConnectsTheRing() {
        connect()
        assertEquals(string(R.string.connected) + " • Smart Ring", text("statusValue"))
        assertTrue(phone.view("disconnectButton")!!.isEnabled)
        assertTrue(phone.view("recordGestureButton")!!.isEnabled)
    }

    @Test
    fun bluetoothOffIsTurnedOnThroughTheSystemPrompt() {
        // This "refuse" answers the Bluetooth enable prompt, not a permission request, because a
        // pending enable prompt is answered first.
        act("allow", "bluetooth off", "tap scanButton", "refuse")
        assertEquals(string(R.string.bt_disabled), toast())
        assertTrue(text("eventsValue").contains("Блютуз не включён"))

        act("tap scanButton", "allow")
        idleFor(2_000)
        assertEquals(string(R.string.connected) + " • Smart Ring", text("statusValue"))
    }

    @Test
    fun aScanStopsOnASecondTapAndGivesUpAfter15Seconds() {
        // With the ring away nothing answers, so a second tap can stop the scan and a third can
        // let the 15-second limit run out.
        act("allow", "ring away", "tap scanButton")
        assertEquals(string(R.string.scan_in_progress), text("statusValue"))
        act("tap scanButton")
        assertEquals(string(R.string.ready_state), text("statusValue"))

        act("tap scanButton")
        idleFor(15_000)
        assertEquals("Кольцо не найдено. Поднесите его ближе и попробуйте снова", toast())
        assertTrue(text("eventsValue").contains(toast()))
        assertEquals(string(R.string.scan_start), text("scanButton"))
    }

    @Test
    fun aScanKnowsTheRingByItsNameAndPassesOverOtherDevices() {
        act("allow", "ring away", "tap scanButton")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Hands one scan result with this address and name to every callback registered on the
        // shadow LE scanner, then runs what that posted.
        fun advertise(address: String, name: String) {
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, ScanResult(device, null, -70, 0)) }
            idleFor(0)
        }
        advertise("00:11:22:33:44:55", "Headphones")
        assertEquals(string(R.string.scan_in_progress), text("statusValue"))
        // Only a name starting with the protocol's device prefix moves the status to connecting;
        // the headphones left it scanning.
        advertise("00:11:22:33:44:66", ColmiR02Protocol.DEVICE_NAME_PREFIX + "_66")
        assertEquals(string(R.string.connecting), text("statusValue"))
    }

    @Test
    fun showsPolledReadingsAndTheRawStream() {
        phone.ring.apply { heartRate = 64; spo2 = 97; temperature = 36.8f; steps = 4321; battery = 55 }
        connect()
        assertEquals(listOf("64", "97%", "36.8°C", "4321", "55%"),
            listOf("heartRateValue", "spo2Value", "temperatureValue", "stepsValue", "batteryValue").map { text(it) })

        // A small movement reads as calm and 500 on each axis as active; the three numbers show as
        // X, Y and Z.
        act("ring move 10 -20 30")
        assertEquals("X: 10   Y: -20   Z: 30", text("accValue"))
        assertEquals(string(R.string.calm_activity), text("activityValue"))
        act("ring move 500 500 500")
        assertEquals(string(R.string.active_activity), text("activityValue"))

        phone.ring.heartRate = 115
        // Real time must pass for the polling Timer to fetch the new heart rate; 115 also switches
        // the activity to the high-heart-rate state.
        phone.pass(4_500)
        assertEquals("115", text("heartRateValue"))
        assertEquals(string(R.string.high_hr_activity), text("activityValue"))
    }

    @Test
    fun theRawStreamAloneGivesHeartRateAndSpo2() {
        // Fields 1 and 2 of the rates dialog are set to 0 before connecting, yet heart rate 72 and
        // SpO2 98% still arrive.
        act("allow", "tap sensorRatesButton", "type 1 0", "type 2 0", "ok")
        connect()
        assertEquals(listOf("72", "98%"), listOf("heartRateValue", "spo2Value").map { text(it) })
    }

    @Test
    fun refreshAsksForEveryReadingAtOnce() {
        connect()
        phone.ring.apply { battery = 33; steps = 99; temperature = 37.2f }
        act("tap refreshButton")
        idleFor(2_000)
        assertEquals(listOf("33%", "99", "37.2°C"), listOf("batteryValue", "stepsValue", "temperatureValue").map { text(it) })
    }

    @Test
    fun sensorRatesAreCheckedSavedAndKeptAndTheAccelerometerOnePicksTheStream() {
        connect()
        // Worked example: field 1 becomes 0, "abc" leaves field 2 at 3, 300 in field 3 is held at
        // 120, and 0 in field 6 turns the accelerometer stream off, so the button reads 0, 3, 120,
        // 10, 15, 0 and moves leave the axes at "--".
        act("tap sensorRatesButton", "type 1 0", "type 2 abc", "type 3 300", "type 6 0", "ok")
        idleFor(1_500)
        val rates = string(R.string.sensor_rates_button, 0, 3, 120, 10, 15, 0)
        assertEquals(rates, text("sensorRatesButton"))
        act("ring move 5 5 5")
        assertEquals("--", text("accValue"))

        act("tap sensorRatesButton", "type 6 1", "ok")
        idleFor(1_500)
        act("ring move 5 5 5")
        assertEquals("X: 5   Y: 5   Z: 5", text("accValue"))

        act("restart")
        assertEquals(string(R.string.sensor_rates_button, 0, 3, 120, 10, 15, 1), text("sensorRatesButton"))

        act("tap sensorRatesButton", "type 6 0", "ok")
        connect()
        act("ring move 6 6 6")
        assertEquals("--", text("accValue"))
    }

    @Test
    fun disconnectClosesTheLinkAndKeepsTheReadings() {
        connect()
        act("tap disconnectButton")
        assertEquals(string(R.string.ready_state), text("statusValue"))
        assertFalse(phone.view("disconnectButton")!!.isEnabled)
        assertFalse(phone.view("refreshButton")!!.isEnabled)
        assertEquals("72", text("heartRateValue"))
        assertTrue(text("eventsValue").contains("Соединение закрыто"))

        connect()
        assertEquals(string(R.string.connected) + " • Smart Ring", text("statusValue"))
    }

    @Test
    fun exportsTheSensorLogToDownloads() {
        // With nothing logged yet the export only toasts that the log is empty; the button is
        // clicked directly, skipping act's enabled and dialog checks.
        Downloads.root = folder.root
        phone.view("downloadLogButton")!!.performClick()
        assertEquals(string(R.string.export_log_empty), toast())

        connect()
        act("tap downloadLogButton")
        val file = File(folder.root, "Download/CallMeR2").listFiles()!!.single()
        assertTrue(file.name, file.name.matches(Regex("callmer2-sensor-log-\\d{8}-\\d{6}\\.csv")))
        assertEquals(string(R.string.export_log_success, file.name), toast())
        val rows = file.readLines()
        assertEquals("timestamp,heart_rate,spo2,steps,temperature,battery,accX,accY,accZ,cmd,raw_hex", rows[0])
        // A logged battery reply, command 3: heart rate 72, SpO2 98, battery 85 (0x55), and a
        // 16-byte raw packet whose last byte 0x58 is 0x03 plus 0x55.
        assertTrue(rows.any { it.endsWith(",72,98,0,0.0,85,0,0,0,3,\"03 55 00 00 00 00 00 00 00 00 00 00 00 00 00 58\"") })
    }

    @Test
    fun aFailedExportIsReported() {
        // A plain file as the storage root means the export directory cannot be made under it, so
        // the log file cannot be written.
        Downloads.root = folder.newFile()
        connect()
        act("tap downloadLogButton")
        // Formatting the failure text with an empty argument gives its fixed prefix; the rest of
        // the toast varies with the error.
        assertTrue(toast(), toast().startsWith(string(R.string.export_log_failed, "")))
        assertTrue(text("eventsValue").contains("Ошибка экспорта"))
    }

    @Test
    fun showsBasicGestures() {
        connect()
        act("ring move 0 0 1000 0 0 1000 0 0 1000 0 0 -1000")
        assertEquals(string(R.string.gesture_flip_down), text("gestureValue"))
        assertTrue(text("eventsValue").contains("Жест: " + string(R.string.gesture_flip_down)))
    }

    @Test
    fun recordsANamedGestureAndKeepsIt() {
        connect()
        act("tap recordGestureButton", "ring move $WAVE", "tap recordGestureButton")
        // WAVE holds five X/Y/Z samples, and the save dialog states that count.
        assertEquals(string(R.string.gesture_save_message, 5), shadowOf(phone.dialog()).message)
        act("type Wave", "ok")
        assertEquals("• Wave", text("customGestureList"))

        act("restart")
        assertEquals("• Wave", text("customGestureList"))
    }

    @Test
    fun shortCancelledAndUnnamedRecordings() {
        connect()
        act("tap recordGestureButton", "ring move 1 2 3", "tap recordGestureButton")
        assertNull(phone.dialog())
        assertTrue(text("eventsValue").contains(string(R.string.gesture_too_short)))

        act("tap recordGestureButton", "ring move $WAVE", "tap recordGestureButton", "cancel")
        assertTrue(text("eventsValue").contains(string(R.string.gesture_recording_cancelled)))
        assertEquals(string(R.string.no_gestures), text("customGestureList"))

        act("tap recordGestureButton", "ring move $WAVE")
        // Left alone for 5.3 seconds the recording ends by itself and the save dialog appears;
        // left unnamed, the gesture gets a numbered default name.
        phone.pass(5_300)
        act("ok")
        assertEquals("• Жест 1", text("customGestureList"))

        // A restart while recording drops it, so no save dialog turns up after the same wait.
        act("tap recordGestureButton", "ring move $WAVE", "restart")
        phone.pass(5_300)
        assertNull(phone.dialog())
    }

    @Test
    fun recognisesASavedGesture() {
        connect()
        recordWave("Wave")
        act("ring move $WAVE")
        assertEquals("✓ Wave", text("gestureValue"))
        assertTrue(text("eventsValue").contains("Жест «Wave» распознан"))
    }

    @Test
    fun basicGesturesAreSwitchedSavedOnSaveAndAllCanBeDisabled() {
        connect()
        // Menu item 1 lists the basic gestures with ticks; unticking the third and confirming
        // stops the flip-down motion below from being reported.
        act("tap clearGesturesButton", "pick 1", "tick 3", "ok")
        act("ring move 0 0 1000 0 0 1000 0 0 1000 0 0 -1000")
        assertEquals("--", text("gestureValue"))

        act("restart")
        connect()
        act("tap clearGesturesButton", "pick 1")
        // The ticks saved before the restart come back: the third still off, the fourth still on.
        assertFalse(phone.dialog()!!.listView.isItemChecked(2))
        assertTrue(phone.dialog()!!.listView.isItemChecked(3))
        act("cancel")

        recordWave("Wave")
        // Item 5 removes the custom gestures and also unticks every basic one.
        act("tap clearGesturesButton", "pick 5")
        assertEquals(string(R.string.no_gestures), text("customGestureList"))
        act("tap clearGesturesButton", "pick 1")
        assertEquals(0, phone.dialog()!!.listView.checkedItemCount)
    }

    @Test
    fun customGesturesAreRenamedDeletedAndClearedOnConfirmation() {
        connect()
        recordWave("Wave")
        // Item 2 renames: pick the gesture, type the new name, confirm.
        act("tap clearGesturesButton", "pick 2", "pick 1", "type Hello", "ok")
        assertEquals("• Hello", text("customGestureList"))

        // Item 3 deletes only after a confirmation that names the gesture.
        act("tap clearGesturesButton", "pick 3", "pick 1")
        assertEquals(string(R.string.gesture_delete_confirm, "Hello"), shadowOf(phone.dialog()).message)
        act("cancel")
        assertEquals("• Hello", text("customGestureList"))
        act("tap clearGesturesButton", "pick 3", "pick 1", "ok")
        assertEquals(string(R.string.no_gestures), text("customGestureList"))

        recordWave("One")
        recordWave("Two")
        // Item 4 clears all custom gestures once confirmed, and the restart shows that this was
        // saved.
        act("tap clearGesturesButton", "pick 4", "ok")
        assertEquals(string(R.string.no_gestures), text("customGestureList"))
        act("restart")
        assertEquals(string(R.string.no_gestures), text("customGestureList"))
    }

    @Test
    fun pollingRepliesAreRoutedByTheirCommand() {
        connect()
        fun reply(vararg bytes: Int) = phone.activity.onDataReceived(bytes[0].toByte(), ColmiR02Protocol.buildCommand(*bytes))
        reply(0x73, 0, 0, 0, 80)
        assertEquals("80", text("heartRateValue"))
        // A bare five-byte packet, without a built command's padding and checksum, leaves the
        // heart rate as it was.
        phone.activity.onDataReceived(0x73, byteArrayOf(0x73, 0, 0, 0, 90))
        assertEquals("80", text("heartRateValue"))
        // Command 0x10 carries its heart rate at byte 6, where 0x73 has it at byte 4.
        reply(0x10, 0, 0, 0, 0, 0, 150)
        assertEquals("150", text("heartRateValue"))
    }

    @Test
    fun aMalformedTemplateListLoadsAsEmpty() {
        // One stored template lacking the fields a full one has makes the whole list load as empty
        // rather than fail.
        phone.app.getSharedPreferences("gesture_templates", 0).edit().putString("templates", "[{\"name\":\"x\"}]").commit()
        assertTrue(GestureTemplateStore(phone.app).load().isEmpty())
    }

    private companion object {
        /**
         * Five X/Y/Z samples: rest, a push along each axis in turn, then along all three at once.
         */
        const val WAVE = "0 0 0 1500 0 0 0 1500 0 0 0 1500 1500 1500 1500"
    }
}
