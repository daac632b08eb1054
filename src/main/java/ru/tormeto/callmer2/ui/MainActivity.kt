/*
 * Runs a one-screen Android client for a BLE ring. It scans, connects through BleRingManager,
 * requests sensor readings on intervals set per sensor, and shows the results. It also feeds
 * accelerometer samples to a gesture detector and exports a CSV log of every received packet.
 * Button listeners call into BleRingManager. Its callbacks update isConnecting and the sensorState
 * snapshot, then call updateUi, which rebuilds every label and enabled flag from those fields.
 * Polling runs from onConnected until onDisconnected or onDestroy, and each tick posts its
 * commands to the main looper with a gap between them. Sensor intervals and basic gesture switches
 * are kept in SharedPreferences; custom gesture templates are kept in GestureTemplateStore.
 */
package ru.tormeto.callmer2.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import ru.tormeto.callmer2.R
import ru.tormeto.callmer2.ble.BleRingManager
import ru.tormeto.callmer2.ble.ColmiR02Protocol
import ru.tormeto.callmer2.data.SensorState
import ru.tormeto.callmer2.databinding.ActivityMainBinding
import ru.tormeto.callmer2.gesture.GestureDetector
import ru.tormeto.callmer2.gesture.GestureTemplateStore

/**
 * Registers itself as the BleRingManager callback in onCreate, so ring events arrive through the
 * overrides near the end. Those overrides change the same fields as the button handlers and the
 * timer posts.
 */
class MainActivity : Activity(), BleRingManager.Callback {
    private lateinit var binding: ActivityMainBinding
    private lateinit var bleManager: BleRingManager
    private lateinit var gestureDetector: GestureDetector
    private lateinit var templateStore: GestureTemplateStore

    /**
     * Holds at most 8 timestamped event lines, newest first, for the events panel. appendEvent
     * drops from the tail and adds at the head.
     */
    private val recentEvents = ArrayDeque<String>()
    /**
     * Holds one CSV row per received packet, oldest first, capped at 5000 by dropping from the
     * head. The download button is enabled only while it has entries.
     */
    private val sensorLogEntries = ArrayDeque<String>()
    /**
     * Main-looper handler. Timer threads post here, so pollingTick and every queued BLE command
     * run on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * A compact stamp with no separators, used to make each exported file name differ down to the
     * second.
     */
    private val fileTimeFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
    /**
     * Millisecond stamp placed at the start of each CSV row.
     */
    private val logTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /**
     * Immutable snapshot that is replaced through copy() on each change. updateUi reads only this
     * object for sensor values.
     */
    private var sensorState = SensorState()
    /**
     * Set when a device is reported and read by onConnected to get the shown name. It is cleared
     * when a new scan starts or the link closes.
     */
    private var foundDevice: BluetoothDevice? = null
    /**
     * True from device discovery until onConnected, onDisconnected or onError. While true, the
     * scan and gesture buttons are disabled.
     */
    private var isConnecting = false
    private var isRecordingGesture = false
    /**
     * One-shot timer that ends gesture recording after 5 seconds. It is cancelled when recording
     * is stopped by hand and in onDestroy.
     */
    private var recordGestureTimer: Timer? = null
    /**
     * Cached result of the BLE permission check. It is refreshed in onResume, checkPermissions,
     * ensureBlePermissions and the permission result callback.
     */
    private var permissionsGranted = false
    /**
     * Set while an export waits for the storage permission, so the result callback can restart the
     * export. It is cleared on both grant and denial.
     */
    private var pendingExportAfterPermission = false
    /**
     * Lazy because getSharedPreferences needs the activity's context, which is attached after
     * field initialisers run.
     */
    private val appPrefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    /**
     * Seconds between requests for each sensor, read from preferences in onCreate and limited to
     * 0..120 by the rates dialog. A value of 0 turns that sensor's polling off.
     */
    private var hrIntervalSec = DEFAULT_HR_SEC
    private var spo2IntervalSec = DEFAULT_SPO2_SEC
    private var stepsIntervalSec = DEFAULT_STEPS_SEC
    private var tempIntervalSec = DEFAULT_TEMP_SEC
    private var batteryIntervalSec = DEFAULT_BAT_SEC
    /**
     * Has three modes: 0 means no raw stream, 1 means a continuous raw stream, and above 1 means a
     * short burst every that many seconds.
     */
    private var accelIntervalSec = DEFAULT_ACC_SEC
    /**
     * Text shown in the gesture field: a label for a basic gesture, a check mark plus the name for
     * a custom match, or -- after clearing.
     */
    private var lastGestureName: String = "--"

    companion object {
        /**
         * Separate request codes let onRequestPermissionsResult and onActivityResult tell apart
         * the BLE permission flow, the Bluetooth enable prompt and the storage permission flow.
         */
        private const val PERMISSION_REQUEST = 1001
        private const val REQUEST_ENABLE_BT = 1002
        private const val EXPORT_PERMISSION_REQUEST = 1003
        /**
         * Due times are checked once per tick. A sensor whose due time falls just after a tick
         * waits for the next one, so it can fire up to one second late.
         */
        private const val POLL_TICK_MS = 1000L
        /**
         * Gap between commands sent in one tick. For example, a forced tick in burst mode with the
         * stream still on queues seven actions, sent at 0, 250, 500 … 1500 ms.
         */
        private const val CMD_GAP_MS = 250L
        /**
         * How long a burst-mode raw stream stays on before the delayed disable.
         */
        private const val RAW_BURST_MS = 1_200L
        /**
         * Preference file and keys for the six sensor intervals.
         */
        private const val PREFS_NAME = "callmer2_settings"
        private const val PREF_HR_SEC = "hr_sec"
        private const val PREF_SPO2_SEC = "spo2_sec"
        private const val PREF_STEPS_SEC = "steps_sec"
        private const val PREF_TEMP_SEC = "temp_sec"
        private const val PREF_BAT_SEC = "battery_sec"
        private const val PREF_ACC_SEC = "acc_sec"
        /**
         * Prefixed to a basic gesture name to form its boolean key, e.g. basic_TAP.
         */
        private const val PREF_BASIC_PREFIX = "basic_"
        /**
         * Default intervals, used only when no stored value exists.
         */
        private const val DEFAULT_HR_SEC = 3
        private const val DEFAULT_SPO2_SEC = 3
        private const val DEFAULT_STEPS_SEC = 5
        private const val DEFAULT_TEMP_SEC = 10
        private const val DEFAULT_BAT_SEC = 15
        private const val DEFAULT_ACC_SEC = 1
    }

    private var pollTimer: Timer? = null
    /**
     * Whether the raw stream is taken to be on continuously. Burst enables never set it, so the
     * delayed burst disable only acts while it is false.
     */
    private var rawContinuousEnabled = false
    /**
     * Wall-clock milliseconds at which each sensor is next due. resetDueTimes sets all of them to
     * now, so the next check finds every enabled sensor due.
     */
    private var nextHrAt = 0L
    private var nextSpo2At = 0L
    private var nextStepsAt = 0L
    private var nextTempAt = 0L
    private var nextBatteryAt = 0L
    private var nextAccelAt = 0L

    /**
     * The detector must exist before its templates and basic gesture switches are loaded into it.
     * Rates must be loaded before updateUi puts them on the rates button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        bleManager = BleRingManager(this)
        bleManager.setCallback(this)
        // Both gesture callbacks go through runOnUiThread, so view updates happen on the main
        // thread whichever thread the detector calls them from.
        gestureDetector = GestureDetector(
            onGesture = { gestureName -> runOnUiThread { onBasicGestureDetected(gestureName) } },
            onCustomGestureMatch = { gestureName, _ -> runOnUiThread { onCustomGestureMatched(gestureName) } },
        )
        templateStore = GestureTemplateStore(this)
        // After this load the detector's list is the working copy. Each later edit writes the
        // detector's whole list back to the store.
        gestureDetector.setTemplates(templateStore.load())
        loadSensorRates()
        loadBasicGestureSettings()

        configureButtons()
        checkPermissions()
        appendEvent(getString(R.string.ready_state))
        updateUi()
    }

    override fun onResume() {
        super.onResume()
        // Rechecks permissions because they may have been granted in system settings while the
        // activity was paused, for example after showOpenSettingsDialog.
        permissionsGranted = hasRequiredBlePermissions()
        updateUi()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The poll and recording timers are cancelled before the link is closed, so no further
        // ticks or save dialogs come once the activity is gone.
        stopPolling()
        recordGestureTimer?.cancel()
        bleManager.disconnect()
    }

    private fun configureButtons() {
        // The scan button toggles. While a scan is running it stops it; otherwise it checks
        // permissions, then whether an adapter exists, then whether it is on, and starts scanning
        // only if all three pass.
        binding.scanButton.setOnClickListener {
            if (bleManager.isScanning) {
                bleManager.stopScan()
                appendEvent("Поиск остановлен вручную")
                updateUi()
                return@setOnClickListener
            }

            // Returns false after starting a permission request, so the user has to press scan
            // again once the permissions are granted.
            if (!ensureBlePermissions()) return@setOnClickListener

            if (!bleManager.isBluetoothAvailable()) {
                Toast.makeText(this, R.string.no_ble, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!bleManager.isBluetoothEnabled()) {
                // The scan continues in onActivityResult after the user answers the system prompt.
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
                return@setOnClickListener
            }

            doStartScan()
        }
        binding.disconnectButton.setOnClickListener {
            // This handler only logs. The connection fields are reset when onDisconnected is
            // called.
            bleManager.disconnect()
            appendEvent("Отключение вручную")
        }
        binding.refreshButton.setOnClickListener {
            // Forces a request for every sensor whose interval is above zero, whatever its due
            // time.
            requestPollingMetrics()
            appendEvent("Ручное обновление данных")
        }
        binding.sensorRatesButton.setOnClickListener {
            showSensorRatesDialog()
        }
        binding.downloadLogButton.setOnClickListener {
            exportSensorLog()
        }
        binding.recordGestureButton.setOnClickListener {
            if (isRecordingGesture) {
                stopGestureRecordingWithDialog()
            } else {
                startGestureRecording()
            }
        }
        binding.clearGesturesButton.setOnClickListener {
            showGestureManagementDialog()
        }
    }

    /**
     * Clears the previous device and connecting flag so that the next device found drives a fresh
     * connect.
     */
    private fun doStartScan() {
        appendEvent("Начинаю поиск кольца...")
        foundDevice = null
        isConnecting = false
        bleManager.startScan()
        updateUi()
    }

    /**
     * Rebuilds every view from the current fields and is called after each packet and each state
     * change. The status text checks permission first, then adapter off, then scanning, connected,
     * connecting, and otherwise shows ready.
     */
    private fun updateUi() {
        val connectionText = when {
            !permissionsGranted -> getString(R.string.permission_required)
            !bleManager.isBluetoothEnabled() -> getString(R.string.bt_disabled)
            bleManager.isScanning -> getString(R.string.scan_in_progress)
            sensorState.isConnected -> getString(R.string.connected) + " • " + sensorState.deviceName
            isConnecting -> getString(R.string.connecting)
            else -> getString(R.string.ready_state)
        }

        binding.statusValue.text = connectionText
        // Heart rate, SpO2, temperature and battery show -- while zero or negative, meaning no
        // reading yet. Steps show their number, including 0.
        binding.heartRateValue.text = sensorState.heartRate.takeIf { it > 0 }?.toString() ?: "--"
        binding.spo2Value.text = sensorState.spo2.takeIf { it > 0 }?.let { "$it%" } ?: "--"
        binding.stepsValue.text = sensorState.steps.toString()
        binding.temperatureValue.text = sensorState.temperature.takeIf { it > 0f }?.let {
            String.format(Locale.US, "%.1f°C", it)
        } ?: "--"
        binding.batteryValue.text = sensorState.battery.takeIf { it > 0 }?.let { "$it%" } ?: "--"
        binding.accValue.text = if (sensorState.hasAccData) {
            "X: ${sensorState.accX}   Y: ${sensorState.accY}   Z: ${sensorState.accZ}"
        } else "--"
        // With accelerometer data, the label comes from describeAccActivity. Without it, a heart
        // rate of 110 or more wins over steps; e.g. a rate of 115 with 200 steps shows the high-HR
        // text.
        binding.activityValue.text = when {
            !sensorState.isConnected -> getString(R.string.idle_activity)
            sensorState.hasAccData -> describeAccActivity()
            sensorState.heartRate >= 110 -> getString(R.string.high_hr_activity)
            sensorState.steps > 0 -> getString(R.string.active_activity)
            else -> getString(R.string.calm_activity)
        }
        binding.eventsValue.text = if (recentEvents.isEmpty()) getString(R.string.no_events) else recentEvents.joinToString("\n")
        binding.sensorRatesButton.text = getString(
            R.string.sensor_rates_button,
            hrIntervalSec,
            spo2IntervalSec,
            stepsIntervalSec,
            tempIntervalSec,
            batteryIntervalSec,
            accelIntervalSec,
        )
        binding.gestureValue.text = lastGestureName
        val templates = gestureDetector.getTemplates()
        binding.customGestureList.text = if (templates.isEmpty()) {
            getString(R.string.no_gestures)
        } else {
            templates.joinToString("\n") { "• ${it.name}" }
        }
        // Both gesture buttons need a live link and no connect in progress.
        binding.recordGestureButton.isEnabled = sensorState.isConnected && !isConnecting
        binding.recordGestureButton.text = if (isRecordingGesture) {
            getString(R.string.gesture_stop_recording)
        } else {
            getString(R.string.record_gesture)
        }
        binding.clearGesturesButton.isEnabled = sensorState.isConnected && !isConnecting
        binding.clearGesturesButton.text = getString(R.string.gesture_manage)

        binding.scanButton.text = if (bleManager.isScanning) getString(R.string.scan_stop) else getString(R.string.scan_start)
        // Scanning needs permissions and stays disabled while a connect is pending.
        binding.scanButton.isEnabled = permissionsGranted && !isConnecting
        binding.disconnectButton.isEnabled = sensorState.isConnected
        binding.refreshButton.isEnabled = sensorState.isConnected
        // Export is offered only while at least one log row is buffered.
        binding.downloadLogButton.isEnabled = sensorLogEntries.isNotEmpty()
    }

    /**
     * A heart rate of 110 or more still takes priority. Otherwise the choice between active and
     * calm comes from the detector's isMoving.
     */
    private fun describeAccActivity(): String {
        return when {
            sensorState.heartRate >= 110 -> getString(R.string.high_hr_activity)
            gestureDetector.isMoving() -> getString(R.string.active_activity)
            else -> getString(R.string.calm_activity)
        }
    }

    /**
     * Does not refresh the views, so callers run updateUi afterwards. When 8 entries are already
     * stored, the oldest is dropped first; e.g. a ninth event leaves events 2 to 9.
     */
    private fun appendEvent(message: String) {
        val formatted = "${timeFormat.format(Date(System.currentTimeMillis()))}  $message"
        if (recentEvents.size >= 8) recentEvents.removeLast()
        recentEvents.addFirst(formatted)
    }

    /**
     * Cancels any earlier timer so a reconnect never leaves two timers running. The first timer
     * tick comes POLL_TICK_MS after the start.
     */
    private fun startPolling() {
        pollTimer?.cancel()
        resetDueTimes()
        pollTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // The timer thread only posts. pollingTick runs on the main looper, so its
                    // fields are only touched from that thread.
                    uiHandler.post { pollingTick(false) }
                }
            }, POLL_TICK_MS, POLL_TICK_MS)
        }
    }

    private fun stopPolling() {
        pollTimer?.cancel()
        pollTimer = null
    }

    /**
     * Calls pollingTick with forceAll set, so every enabled sensor is requested now and its due
     * time is pushed one interval ahead.
     */
    private fun requestPollingMetrics() {
        pollingTick(true)
    }

    /**
     * Makes every sensor, and the accelerometer burst, due on the next check.
     */
    private fun resetDueTimes() {
        val now = System.currentTimeMillis()
        nextHrAt = now
        nextSpo2At = now
        nextStepsAt = now
        nextTempAt = now
        nextBatteryAt = now
        nextAccelAt = now
    }

    /**
     * Called once a second from the poll timer, posted to the UI thread, and directly from the UI
     * thread for forced refreshes, so its state is only read and written there. Nothing is sent
     * from here. Due commands are collected in a fixed order
     * (battery, steps, temperature, heart rate, SpO2, then the raw stream) and posted to the main
     * looper. With forceAll, every sensor whose interval is above zero is queued regardless of its
     * due time.
     */
    private fun pollingTick(forceAll: Boolean) {
        // Ticks already posted before stopPolling can still run after a disconnect. This check
        // makes them do nothing.
        if (!sensorState.isConnected) return
        val now = System.currentTimeMillis()
        val actions = mutableListOf<() -> Unit>()

        // Each due time moves forward from now, not from the old due time, so a late tick shifts
        // the schedule instead of catching up. E.g. battery at 15 s, due at t and handled at t+400
        // ms, is next due at t+15400.
        if (isSensorDue(forceAll, now, batteryIntervalSec, nextBatteryAt)) {
            actions += { bleManager.requestBattery() }
            nextBatteryAt = now + batteryIntervalSec * 1_000L
        }
        if (isSensorDue(forceAll, now, stepsIntervalSec, nextStepsAt)) {
            actions += { bleManager.requestSteps() }
            nextStepsAt = now + stepsIntervalSec * 1_000L
        }
        if (isSensorDue(forceAll, now, tempIntervalSec, nextTempAt)) {
            actions += { bleManager.requestTemperature() }
            nextTempAt = now + tempIntervalSec * 1_000L
        }
        if (isSensorDue(forceAll, now, hrIntervalSec, nextHrAt)) {
            actions += { bleManager.requestHeartRate() }
            nextHrAt = now + hrIntervalSec * 1_000L
        }
        if (isSensorDue(forceAll, now, spo2IntervalSec, nextSpo2At)) {
            actions += { bleManager.requestSpo2() }
            nextSpo2At = now + spo2IntervalSec * 1_000L
        }

        // An interval of 0 switches a continuous stream off once and sends nothing after that. An
        // interval of 1 switches it on once and leaves it on.
        if (accelIntervalSec <= 0) {
            if (rawContinuousEnabled) {
                actions += { bleManager.disableRawSensor() }
                rawContinuousEnabled = false
            }
        } else if (accelIntervalSec <= 1) {
            if (!rawContinuousEnabled) {
                actions += { bleManager.enableRawSensor() }
                rawContinuousEnabled = true
            }
        } else {
            // In burst mode, a continuous stream left over from an earlier setting or from the
            // connection is switched off first, then re-enabled for one burst.
            val burstDue = forceAll || now >= nextAccelAt
            if (burstDue) {
                if (rawContinuousEnabled) {
                    actions += { bleManager.disableRawSensor() }
                    rawContinuousEnabled = false
                }
                // Enables the stream now and schedules a disable RAW_BURST_MS later. That disable
                // is skipped if, by then, the link has closed, continuous mode is on, or the
                // interval has dropped to 1 or 0.
                actions += {
                    bleManager.enableRawSensor()
                    uiHandler.postDelayed({
                        if (sensorState.isConnected && !rawContinuousEnabled && accelIntervalSec > 1) {
                            bleManager.disableRawSensor()
                        }
                    }, RAW_BURST_MS)
                }
                // Only the accelerometer burst uses nextAccelAt. For example, at 5 s a new burst
                // starts about every five seconds, each lasting 1.2 s.
                nextAccelAt = now + accelIntervalSec * 1_000L
            }
        }

        // Actions are sent in list order, CMD_GAP_MS apart; index 0 runs on a later pass of the
        // looper. Each one checks the link again when it runs, so a disconnect partway through
        // drops the rest.
        actions.forEachIndexed { index, action ->
            uiHandler.postDelayed({
                if (sensorState.isConnected) action()
            }, index * CMD_GAP_MS)
        }
    }

    private fun handleRawSensorPacket(data: ByteArray) {
        // A packet the parser rejects is ignored completely and is not logged as a change.
        val packet = ColmiR02Protocol.parseRawSensorPacket(data) ?: return
        var changed = false

        val x = packet.accX
        val y = packet.accY
        val z = packet.accZ
        // Axes are used only when all three are present. Each such sample goes to the gesture
        // detector even if it equals the previous one, because the detector works on the stream of
        // samples.
        if (x != null && y != null && z != null) {
            sensorState = sensorState.copy(
                accX = x,
                accY = y,
                accZ = z,
                hasAccData = true,
            )
            gestureDetector.addSample(x, y, z)
            changed = true
        }

        val rawHeartRate = packet.heartRate
        // A heart rate from the raw stream replaces the polled value whenever it differs.
        if (rawHeartRate != null && rawHeartRate != sensorState.heartRate) {
            sensorState = sensorState.copy(heartRate = rawHeartRate)
            changed = true
        }
        // A positive PPG sample is not stored, but it still counts as a change. lastUpdate keeps
        // advancing while the optical sensor produces data.
        val ppg = packet.ppgRaw ?: 0
        if (ppg > 0) {
            changed = true
        }
        val rawSpo2 = packet.spO2Raw
        // SpO2 from the raw stream is accepted only in 70..100. E.g. 65 or 0 is ignored and the
        // earlier value kept.
        if (rawSpo2 != null && rawSpo2 in 70..100 && rawSpo2 != sensorState.spo2) {
            sensorState = sensorState.copy(spo2 = rawSpo2)
            changed = true
        }
        if (changed) {
            sensorState = sensorState.copy(lastUpdate = System.currentTimeMillis())
        }
    }

    /**
     * Sends a response to the parser that matches its command byte. A null parse, or a value equal
     * to the stored one, changes nothing.
     */
    private fun handlePollingResponse(cmd: Byte, data: ByteArray) {
        var changed = false
        when (cmd) {
            ColmiR02Protocol.CMD_BATTERY -> {
                val battery = ColmiR02Protocol.parseBattery(data)
                if (battery != null && battery != sensorState.battery) {
                    sensorState = sensorState.copy(battery = battery)
                    changed = true
                }
            }
            ColmiR02Protocol.CMD_HEART_RATE -> {
                val heartRate = ColmiR02Protocol.parseHeartRate(data)
                if (heartRate != null && heartRate != sensorState.heartRate) {
                    sensorState = sensorState.copy(heartRate = heartRate)
                    changed = true
                }
            }
            ColmiR02Protocol.CMD_SPO2 -> {
                val spo2 = ColmiR02Protocol.parseSpO2Polling(data)
                if (spo2 != null && spo2 != sensorState.spo2) {
                    sensorState = sensorState.copy(spo2 = spo2)
                    changed = true
                }
            }
            ColmiR02Protocol.CMD_STEPS -> {
                val steps = ColmiR02Protocol.parseSteps(data)
                if (steps != null && steps != sensorState.steps) {
                    sensorState = sensorState.copy(steps = steps)
                    changed = true
                }
            }
            ColmiR02Protocol.CMD_TEMPERATURE -> {
                val temp = ColmiR02Protocol.parseTemperature(data)
                if (temp != null && temp != sensorState.temperature) {
                    sensorState = sensorState.copy(temperature = temp)
                    changed = true
                }
            }
            ColmiR02Protocol.CMD_HEARTBEAT -> {
                // Packets shorter than 11 bytes are ignored. Example: data[3] = 0 and data[4] = 72
                // gives byte4 = 72, which is in range, so the heart rate becomes 72.
                if (data.size >= 11) {
                    // Пульс в диапазоне 30..220 ищем в byte4 (младший байт) или в паре BE.
                    val mergedValue = (toU(data[3]) shl 8) or toU(data[4])
                    val byte4 = toU(data[4])
                    // The single byte is tried before the big-endian pair. If neither is in
                    // 30..220, e.g. data[3] = 1 and data[4] = 0 giving 0 and 256, nothing is
                    // stored.
                    val hr = when {
                        byte4 in 30..220 -> byte4
                        mergedValue in 30..220 -> mergedValue
                        else -> null
                    }
                    if (hr != null && hr != sensorState.heartRate) {
                        sensorState = sensorState.copy(heartRate = hr)
                        changed = true
                    }
                }
            }
            else -> {
                // Any other command byte is tried with both the heart-rate and battery parsers.
                // Each parser decides on its own whether the bytes fit.
                val heartRate = ColmiR02Protocol.parseHeartRate(data)
                if (heartRate != null && heartRate != sensorState.heartRate) {
                    sensorState = sensorState.copy(heartRate = heartRate)
                    changed = true
                }
                val battery = ColmiR02Protocol.parseBattery(data)
                if (battery != null && battery != sensorState.battery) {
                    sensorState = sensorState.copy(battery = battery)
                    changed = true
                }
            }
        }
        // lastUpdate moves only when some value differs from the stored one. Repeating the same
        // reading leaves it unchanged.
        if (changed) {
            sensorState = sensorState.copy(lastUpdate = System.currentTimeMillis())
        }
    }

    /**
     * Runs after the packet has been applied, so each row pairs the raw bytes with the state as it
     * is after that packet. Readings not yet received appear as their stored zeros.
     */
    private fun appendSensorLog(cmd: Byte, data: ByteArray) {
        val timestamp = logTimeFormat.format(Date())
        // Each byte becomes two uppercase hex digits separated by spaces, e.g. bytes 1 and -1
        // become 01 FF. The field is quoted so it stays one CSV column.
        val rawHex = data.joinToString(" ") { b -> "%02X".format(b.toInt() and 0xFF) }
        val temp = String.format(Locale.US, "%.1f", sensorState.temperature)
        val line = buildString {
            append(timestamp)
            append(',')
            append(sensorState.heartRate)
            append(',')
            append(sensorState.spo2)
            append(',')
            append(sensorState.steps)
            append(',')
            append(temp)
            append(',')
            append(sensorState.battery)
            append(',')
            append(sensorState.accX)
            append(',')
            append(sensorState.accY)
            append(',')
            append(sensorState.accZ)
            append(',')
            // The command byte is written as an unsigned decimal, e.g. -1 becomes 255.
            append(toU(cmd))
            append(',')
            append('"')
            append(rawHex)
            append('"')
        }
        // Keeps the newest 5000 rows; the 5001st row pushes out the oldest.
        if (sensorLogEntries.size >= 5000) {
            sensorLogEntries.removeFirst()
        }
        sensorLogEntries.addLast(line)
    }

    /**
     * Writes the header and all buffered rows to a CSV file in Downloads. The buffer is kept after
     * export, so a later export contains these rows again.
     */
    private fun exportSensorLog() {
        if (sensorLogEntries.isEmpty()) {
            Toast.makeText(this, R.string.export_log_empty, Toast.LENGTH_SHORT).show()
            return
        }

        // On Android 9 and below without write permission, the export waits for
        // onRequestPermissionsResult to call this method again.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingExportAfterPermission = true
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                EXPORT_PERMISSION_REQUEST,
            )
            return
        }

        // The name carries the time down to the second, so two exports within one second get the
        // same name.
        val fileName = "callmer2-sensor-log-${fileTimeFormat.format(Date())}.csv"
        val header = "timestamp,heart_rate,spo2,steps,temperature,battery,accX,accY,accZ,cmd,raw_hex\n"
        val body = buildString {
            append(header)
            sensorLogEntries.forEach { entry ->
                append(entry)
                append('\n')
            }
        }

        try {
            // On Android 10 and later, a MediaStore Downloads row is inserted under a subfolder,
            // then the text is written through the row's URI. A null insert throws into the catch
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/CallMeR2")
                }
                val resolver = contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Не удалось создать файл в Downloads")
                resolver.openOutputStream(uri)?.use { output ->
                    output.bufferedWriter(Charsets.UTF_8).use { writer ->
                        writer.write(body)
                    }
                }
            } else {
                // On older versions the file is written straight to the public Downloads folder,
                // which is created if missing. A media-scanner broadcast then makes the file show
                // up in other apps.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                val outputFile = File(downloadsDir, fileName)
                outputFile.writeText(body, Charsets.UTF_8)
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)))
            }
            appendEvent("Лог сохранён: $fileName")
            Toast.makeText(this, getString(R.string.export_log_success, fileName), Toast.LENGTH_LONG).show()
        } catch (error: Exception) {
            appendEvent("Ошибка экспорта: ${error.message ?: "unknown"}")
            Toast.makeText(this, getString(R.string.export_log_failed, error.message ?: "unknown"), Toast.LENGTH_LONG).show()
        }
        updateUi()
    }

    /**
     * Asks for any missing BLE permissions when the activity starts. The answer comes back in
     * onRequestPermissionsResult under PERMISSION_REQUEST.
     */
    private fun checkPermissions() {
        permissionsGranted = hasRequiredBlePermissions()
        if (!permissionsGranted) {
            ActivityCompat.requestPermissions(
                this,
                requiredBlePermissions().toTypedArray(),
                PERMISSION_REQUEST,
            )
        }
        updateUi()
    }

    private fun ensureBlePermissions(): Boolean {
        if (hasRequiredBlePermissions()) {
            permissionsGranted = true
            return true
        }
        ActivityCompat.requestPermissions(
            this,
            requiredBlePermissions().toTypedArray(),
            PERMISSION_REQUEST,
        )
        appendEvent("Запрос разрешений Bluetooth")
        return false
    }

    private fun hasRequiredBlePermissions(): Boolean {
        // True only when every permission in the list is granted. Missing even one counts as not
        // granted.
        return requiredBlePermissions().all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requiredBlePermissions(): List<String> {
        // Android 12 and later need the runtime Bluetooth scan and connect permissions. Older
        // versions need fine location for BLE scanning.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Storage result: a grant restarts the waiting export. A denial, or an empty result from
        // an interrupted request, clears the pending flag and shows a toast.
        if (requestCode == EXPORT_PERMISSION_REQUEST) {
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (granted && pendingExportAfterPermission) {
                pendingExportAfterPermission = false
                exportSensorLog()
            } else {
                pendingExportAfterPermission = false
                Toast.makeText(this, R.string.export_log_permission_denied, Toast.LENGTH_LONG).show()
            }
            return
        }
        if (requestCode == PERMISSION_REQUEST) {
            // An empty result array, which comes from an interrupted request, counts as denied.
            permissionsGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (!permissionsGranted) {
                Toast.makeText(this, R.string.permission_required, Toast.LENGTH_LONG).show()
                appendEvent("Разрешения не выданы")
                // Если хотя бы одно разрешение запрещено навсегда — предложить открыть настройки
                for (p in permissions) {
                    // A permission that is still denied and has no rationale to show is taken as
                    // permanently denied.
                    if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, p)
                    ) {
                        // break keeps it to one settings dialog even when several permissions
                        // qualify.
                        showOpenSettingsDialog()
                        break
                    }
                }
            }
            updateUi()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Bluetooth enable prompt is handled here. Accepting it starts the scan the
        // button could not start.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                appendEvent("Блютуз включён, стартую поиск")
                doStartScan()
            } else {
                appendEvent("Блютуз не включён — поиск невозможен")
                Toast.makeText(this, R.string.bt_disabled, Toast.LENGTH_LONG).show()
            }
            updateUi()
        }
    }

    /**
     * Opens this app's system details page through a package URI built from packageName. Coming
     * back triggers onResume, which checks the permissions again.
     */
    private fun showOpenSettingsDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.perm_denied_permanently))
            .setPositiveButton(getString(R.string.perm_open_settings)) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Stops the scan and starts a connect at once for the device reported here.
     */
    override fun onDeviceFound(device: BluetoothDevice, rssi: Int) {
        foundDevice = device
        bleManager.stopScan()
        isConnecting = true
        appendEvent("Найдено устройство ${device.name ?: "R02"}, RSSI $rssi")
        bleManager.connect(device)
        updateUi()
    }

    override fun onConnected() {
        isConnecting = false
        // deviceName falls back to a fixed default when the device reports no name.
        sensorState = sensorState.copy(isConnected = true, deviceName = foundDevice?.name ?: "R02")
        // BleRingManager switches the raw stream on before it reports a connection, so each new
        // link starts with the stream on, whatever the old link left behind.
        rawContinuousEnabled = true
        appendEvent("Кольцо подключено — запускаю сенсорный поток")
        // startPolling resets the due times. The forced tick that follows requests everything at
        // once and pushes each due time one interval ahead, so the first timer tick does not
        // repeat those requests.
        startPolling()
        requestPollingMetrics()
        updateUi()
    }

    /**
     * Keeps the last readings in sensorState and only clears isConnected. updateUi then shows the
     * idle activity and disables the buttons that need a link.
     */
    override fun onDisconnected() {
        isConnecting = false
        foundDevice = null
        sensorState = sensorState.copy(isConnected = false)
        appendEvent("Соединение закрыто")
        stopPolling()
        updateUi()
    }

    override fun onDataReceived(cmd: Byte, data: ByteArray) {
        // 0xA1 — пакет сырых данных сенсоров
        if (cmd == ColmiR02Protocol.RAW_PACKET_HEADER) {
            // Every packet, raw or polled, is applied, then logged, then rendered, in that order.
            handleRawSensorPacket(data)
        } else {
            handlePollingResponse(cmd, data)
        }
        appendSensorLog(cmd, data)
        updateUi()
    }

    /**
     * Clears isConnecting so the scan button works again after a failed connect.
     */
    override fun onError(message: String) {
        isConnecting = false
        appendEvent(message)
        // Messages over 120 characters get a fixed short toast, while the full text still goes to
        // the event list.
        val short = if (message.length > 120) {
            "Ошибка BLE. Подробности в разделе «Последние события»"
        } else {
            message
        }
        Toast.makeText(this, short, Toast.LENGTH_SHORT).show()
        updateUi()
    }

    private fun onBasicGestureDetected(gestureName: String) {
        // Known detector names get localized labels; any other name is shown as it is.
        val label = when (gestureName) {
            "TILT_DOWN" -> getString(R.string.gesture_tilt_down)
            "TILT_UP" -> getString(R.string.gesture_tilt_up)
            "FLIP_UP" -> getString(R.string.gesture_flip_up)
            "TAP" -> getString(R.string.gesture_tap)
            "SHAKE" -> getString(R.string.gesture_shake)
            "FLIP_DOWN" -> getString(R.string.gesture_flip_down)
            else -> gestureName
        }
        lastGestureName = label
        appendEvent("Жест: $label")
        updateUi()
    }

    private fun onCustomGestureMatched(templateName: String) {
        // The check mark prefix marks a custom template match apart from a basic gesture.
        lastGestureName = "✓ $templateName"
        appendEvent("Жест «$templateName» распознан")
        updateUi()
    }

    private fun startGestureRecording() {
        // Does nothing without a link, which also matches the record button being disabled then.
        if (!sensorState.isConnected) return
        isRecordingGesture = true
        gestureDetector.startRecording()
        appendEvent(getString(R.string.gesture_recording_started))
        updateUi()
        // Автоматически останавливаем через 5 секунд
        recordGestureTimer?.cancel()
        // The timer fires on a background thread and moves to the UI thread to finish. Starting
        // again cancels any earlier timer so only one stop is pending.
        recordGestureTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread { stopGestureRecordingWithDialog() }
                }
            }, 5_000L)
        }
    }

    private fun stopGestureRecordingWithDialog() {
        // Cancels the automatic stop first, so a manual stop does not lead to a second dialog.
        // isRecordingGesture is cleared before the dialog so the button reads "record" again.
        recordGestureTimer?.cancel()
        isRecordingGesture = false
        updateUi()
        val count = gestureDetector.recordingSampleCount()
        // Fewer than 3 samples ends the recording as cancelled, with no dialog.
        if (count < 3) {
            gestureDetector.stopRecording("cancelled")
            appendEvent(getString(R.string.gesture_too_short))
            updateUi()
            return
        }
        val input = EditText(this)
        input.hint = getString(R.string.gesture_name_hint)
        input.inputType = InputType.TYPE_CLASS_TEXT
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gesture_save_title))
            .setMessage(getString(R.string.gesture_save_message, count))
            .setView(input)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                val name = input.text.toString().trim().ifEmpty { "Жест ${gestureDetector.getTemplates().size + 1}" }
                // A null result from stopRecording means the detector kept no template, so nothing
                // is stored.
                val saved = gestureDetector.stopRecording(name)
                if (saved != null) {
                    gestureDetector.addTemplate(saved)
                    // The whole template list is written to the store after each change.
                    templateStore.save(gestureDetector.getTemplates())
                    appendEvent("Жест «$name» сохранён ($count сэмплов)")
                } else {
                    appendEvent(getString(R.string.gesture_too_short))
                }
                updateUi()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                gestureDetector.stopRecording("cancelled")
                appendEvent(getString(R.string.gesture_recording_cancelled))
                updateUi()
            }
            .show()
    }

    /**
     * Clears both the detector's templates and the stored list, then resets the gesture field.
     */
    private fun clearGestureTemplates() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.gesture_clear_confirm))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                gestureDetector.setTemplates(emptyList())
                templateStore.save(emptyList())
                lastGestureName = "--"
                appendEvent(getString(R.string.gesture_templates_cleared))
                updateUi()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * On save each field is parsed on its own, so a bad entry keeps only that sensor's old value.
     * Resetting the due times and forcing a tick applies the new intervals at once, including a
     * change of raw-stream mode.
     */
    private fun showSensorRatesDialog() {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 24, 40, 0)
        }
        val hrInput = makeRateField(container, getString(R.string.rate_hr_sec), hrIntervalSec)
        val spo2Input = makeRateField(container, getString(R.string.rate_spo2_sec), spo2IntervalSec)
        val stepsInput = makeRateField(container, getString(R.string.rate_steps_sec), stepsIntervalSec)
        val tempInput = makeRateField(container, getString(R.string.rate_temp_sec), tempIntervalSec)
        val batInput = makeRateField(container, getString(R.string.rate_battery_sec), batteryIntervalSec)
        val accelInput = makeRateField(container, getString(R.string.rate_acc_sec), accelIntervalSec)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sensor_rates_title))
            .setView(container)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                hrIntervalSec = parseInterval(hrIntervalSec, hrInput)
                spo2IntervalSec = parseInterval(spo2IntervalSec, spo2Input)
                stepsIntervalSec = parseInterval(stepsIntervalSec, stepsInput)
                tempIntervalSec = parseInterval(tempIntervalSec, tempInput)
                batteryIntervalSec = parseInterval(batteryIntervalSec, batInput)
                accelIntervalSec = parseInterval(accelIntervalSec, accelInput)
                saveSensorRates()
                resetDueTimes()
                requestPollingMetrics()
                appendEvent(getString(R.string.sensor_rates_saved))
                updateUi()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Adds a caption and a numeric field to the container and returns the field so the save
     * handler can read it.
     */
    private fun makeRateField(container: LinearLayout, hint: String, value: Int): EditText {
        container.addView(TextView(this).apply { text = hint })
        return EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(value.toString())
            container.addView(this)
        }
    }

    /**
     * Blank or non-numeric input keeps the current value. Numbers are clamped to 0..120; e.g. 500
     * becomes 120.
     */
    private fun parseInterval(current: Int, input: EditText, min: Int = 0, max: Int = 120): Int {
        val v = input.text.toString().trim().toIntOrNull()
        return (v ?: current).coerceIn(min, max)
    }

    /**
     * Stored values are used without clamping. The defaults apply only when a key is missing.
     */
    private fun loadSensorRates() {
        hrIntervalSec = appPrefs.getInt(PREF_HR_SEC, DEFAULT_HR_SEC)
        spo2IntervalSec = appPrefs.getInt(PREF_SPO2_SEC, DEFAULT_SPO2_SEC)
        stepsIntervalSec = appPrefs.getInt(PREF_STEPS_SEC, DEFAULT_STEPS_SEC)
        tempIntervalSec = appPrefs.getInt(PREF_TEMP_SEC, DEFAULT_TEMP_SEC)
        batteryIntervalSec = appPrefs.getInt(PREF_BAT_SEC, DEFAULT_BAT_SEC)
        accelIntervalSec = appPrefs.getInt(PREF_ACC_SEC, DEFAULT_ACC_SEC)
    }

    private fun saveSensorRates() {
        appPrefs.edit()
            .putInt(PREF_HR_SEC, hrIntervalSec)
            .putInt(PREF_SPO2_SEC, spo2IntervalSec)
            .putInt(PREF_STEPS_SEC, stepsIntervalSec)
            .putInt(PREF_TEMP_SEC, tempIntervalSec)
            .putInt(PREF_BAT_SEC, batteryIntervalSec)
            .putInt(PREF_ACC_SEC, accelIntervalSec)
            .apply()
    }

    /**
     * The detector's current state for each gesture is the default when no flag is stored.
     */
    private fun loadBasicGestureSettings() {
        gestureDetector.getBasicGestureStates().forEach { (gesture, defaultEnabled) ->
            val enabled = appPrefs.getBoolean("$PREF_BASIC_PREFIX$gesture", defaultEnabled)
            gestureDetector.setBasicGestureEnabled(gesture, enabled)
        }
    }

    /**
     * Writes the current on/off state of every basic gesture in one batch.
     */
    private fun saveBasicGestureSettings() {
        appPrefs.edit().apply {
            gestureDetector.getBasicGestureStates().forEach { (gesture, enabled) ->
                putBoolean("$PREF_BASIC_PREFIX$gesture", enabled)
            }
            apply()
        }
    }

    /**
     * The option indices handled below must stay in line with the order of this array.
     */
    private fun showGestureManagementDialog() {
        val options = arrayOf(
            getString(R.string.gesture_manage_toggle_basic),
            getString(R.string.gesture_manage_rename_custom),
            getString(R.string.gesture_manage_delete_custom),
            getString(R.string.gesture_manage_clear_custom),
            getString(R.string.gesture_manage_disable_all),
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gesture_manage_title))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showBasicGesturesToggleDialog()
                    1 -> showRenameCustomGestureDialog()
                    2 -> showDeleteCustomGestureDialog()
                    3 -> clearGestureTemplates()
                    // Turns off every basic gesture and removes every custom template, saving
                    // both.
                    4 -> {
                        gestureDetector.setAllBasicGesturesEnabled(false)
                        gestureDetector.setTemplates(emptyList())
                        templateStore.save(emptyList())
                        saveBasicGestureSettings()
                        lastGestureName = "--"
                        appendEvent(getString(R.string.gesture_disabled_all))
                        updateUi()
                    }
                }
            }
            .show()
    }

    /**
     * Labels and checked flags are built in the same key order, so which indexes gestures
     * directly.
     */
    private fun showBasicGesturesToggleDialog() {
        val states = gestureDetector.getBasicGestureStates()
        val gestures = states.keys.toList()
        val labels = gestures.map { gesture ->
            when (gesture) {
                "TILT_DOWN" -> getString(R.string.gesture_tilt_down)
                "TILT_UP" -> getString(R.string.gesture_tilt_up)
                "FLIP_UP" -> getString(R.string.gesture_flip_up)
                "TAP" -> getString(R.string.gesture_tap)
                "SHAKE" -> getString(R.string.gesture_shake)
                "FLIP_DOWN" -> getString(R.string.gesture_flip_down)
                else -> gesture
            }
        }.toTypedArray()
        val checked = gestures.map { states[it] == true }.toBooleanArray()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gesture_manage_toggle_basic))
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                gestureDetector.setBasicGestureEnabled(gestures[which], isChecked)
            }
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                saveBasicGestureSettings()
                appendEvent(getString(R.string.gesture_basic_updated))
                updateUi()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Does nothing but show a toast when there are no templates. A blank or unchanged new name is
     * ignored.
     */
    private fun showRenameCustomGestureDialog() {
        val templates = gestureDetector.getTemplates()
        if (templates.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_gestures), Toast.LENGTH_SHORT).show()
            return
        }
        val names = templates.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gesture_manage_rename_custom))
            .setItems(names) { _, which ->
                val oldName = names[which]
                val input = EditText(this).apply {
                    setText(oldName)
                    // Puts the cursor at the end of the old name so it can be edited.
                    setSelection(oldName.length)
                }
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.gesture_rename_title))
                    .setView(input)
                    .setPositiveButton(getString(R.string.save)) { _, _ ->
                        val newName = input.text.toString().trim()
                        if (newName.isNotEmpty() && newName != oldName) {
                            val renamed = gestureDetector.renameTemplate(oldName, newName)
                            // Nothing is saved or logged when renameTemplate returns false.
                            if (renamed) {
                                templateStore.save(gestureDetector.getTemplates())
                                appendEvent(getString(R.string.gesture_renamed, oldName, newName))
                                updateUi()
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .show()
    }

    /**
     * Asks for confirmation, then removes the template by name and saves the remaining list.
     */
    private fun showDeleteCustomGestureDialog() {
        val templates = gestureDetector.getTemplates()
        if (templates.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_gestures), Toast.LENGTH_SHORT).show()
            return
        }
        val names = templates.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gesture_manage_delete_custom))
            .setItems(names) { _, which ->
                val name = names[which]
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.gesture_delete_confirm, name))
                    .setPositiveButton(getString(R.string.yes)) { _, _ ->
                        gestureDetector.removeTemplate(name)
                        templateStore.save(gestureDetector.getTemplates())
                        appendEvent(getString(R.string.gesture_deleted, name))
                        updateUi()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .show()
    }

    private fun isSensorDue(forceAll: Boolean, now: Long, intervalSec: Int, nextAt: Long): Boolean {
        // An interval of zero or below turns a sensor off, even on forced ticks.
        if (intervalSec <= 0) return false
        return forceAll || now >= nextAt
    }

    /**
     * Unsigned value of a byte, e.g. -1 becomes 255.
     */
    private fun toU(b: Byte): Int = b.toInt() and 0xFF
}
