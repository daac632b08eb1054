package ru.tormeto.callmer2.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.UUID

@SuppressLint("MissingPermission")
class BleRingManager(private val context: Context) {

    companion object {
        private const val TAG = "BleRingManager"
        private const val SCAN_TIMEOUT_MS = 15_000L
        private const val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"
    }

    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    private var rxtxWriteChar: BluetoothGattCharacteristic? = null
    private var mainWriteChar: BluetoothGattCharacteristic? = null

    /** Characteristics awaiting CCCD notify subscription (written one-at-a-time) */
    private val remainingNotifyChars = mutableListOf<BluetoothGattCharacteristic>()

    private val handler = Handler(Looper.getMainLooper())

    var isScanning = false
        private set

    private var callback: Callback? = null

    interface Callback {
        fun onDeviceFound(device: BluetoothDevice, rssi: Int)
        fun onConnected()
        fun onDisconnected()
        fun onDataReceived(cmd: Byte, data: ByteArray)
        fun onError(message: String)
    }

    fun setCallback(cb: Callback) { callback = cb }

    fun isBluetoothAvailable(): Boolean = bluetoothAdapter != null

    fun isBluetoothEnabled(): Boolean =
        try {
            bluetoothAdapter?.isEnabled == true
        } catch (_: SecurityException) {
            false
        }

    private fun requiresRuntimePermissions(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    private fun hasRequiredPermissions(): Boolean {
        val required = if (requiresRuntimePermissions()) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return required.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    // ── Scanning ──────────────────────────────────────────────────────────────

    fun startScan() {
        if (isScanning) return
        if (!hasRequiredPermissions()) {
            callback?.onError("Bluetooth permissions not granted")
            return
        }
        scanner = bluetoothAdapter?.bluetoothLeScanner ?: run {
            callback?.onError("BLE scanner unavailable"); return
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        isScanning = true
        try {
            scanner?.startScan(null, settings, scanCallback)
        } catch (_: SecurityException) {
            isScanning = false
            callback?.onError("BLE scan permission denied")
            return
        }
        handler.removeCallbacks(scanTimeoutRunnable)
        handler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT_MS)
    }

    private val scanTimeoutRunnable = Runnable {
        if (isScanning) {
            stopScan()
            callback?.onError("Кольцо не найдено. Поднесите его ближе и попробуйте снова")
        }
    }

    fun stopScan() {
        if (!isScanning) return
        isScanning = false
        handler.removeCallbacks(scanTimeoutRunnable)
        scanner?.stopScan(scanCallback)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!matchesRing(result)) return
            handler.post { callback?.onDeviceFound(result.device, result.rssi) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.firstOrNull { matchesRing(it) }?.let { result ->
                handler.post { callback?.onDeviceFound(result.device, result.rssi) }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            isScanning = false
            handler.removeCallbacks(scanTimeoutRunnable)
            handler.post { callback?.onError("BLE scan failed: code $errorCode") }
        }
    }

    // ── Connection ────────────────────────────────────────────────────────────

    fun connect(device: BluetoothDevice) {
        if (!hasRequiredPermissions()) {
            callback?.onError("Bluetooth permissions not granted")
            return
        }
        stopScan()
        try {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (_: SecurityException) {
            callback?.onError("Bluetooth connect permission denied")
        }
    }

    fun disconnect() {
        disableRawSensor()
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: SecurityException) {
        }
        gatt = null
        rxtxWriteChar = null
        mainWriteChar = null
        remainingNotifyChars.clear()
    }

    // ── GATT callbacks ────────────────────────────────────────────────────────

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "Connected — discovering services")
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    handler.post { callback?.onDisconnected() }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handler.post { callback?.onError("Service discovery failed (status $status)") }
                return
            }

            val profile = dumpGattProfile(g)
            Log.d(TAG, "Services: $profile")

            // ── Phase 1: find characteristic references ──
            val mainSvc = g.getService(UUID.fromString(ColmiR02Protocol.MAIN_SERVICE_UUID))
            val mainNotify = mainSvc?.getCharacteristic(UUID.fromString(ColmiR02Protocol.MAIN_NOTIFY_UUID))
                ?: mainSvc?.characteristics?.firstOrNull { isNotifiable(it) }
            val mainWrite = mainSvc?.getCharacteristic(UUID.fromString(ColmiR02Protocol.MAIN_WRITE_UUID))
                ?: mainSvc?.characteristics?.firstOrNull { isWritable(it) }
            mainWriteChar = mainWrite

            val uartSvc = g.getService(UUID.fromString(ColmiR02Protocol.RXTX_SERVICE_UUID))
            val uartNotify = uartSvc?.getCharacteristic(UUID.fromString(ColmiR02Protocol.RXTX_NOTIFY_UUID))
                ?: uartSvc?.getCharacteristic(UUID.fromString(ColmiR02Protocol.LEGACY_NOTIFY_UUID))
                ?: uartSvc?.characteristics?.firstOrNull { isNotifiable(it) }
            val uartWrite = uartSvc?.getCharacteristic(UUID.fromString(ColmiR02Protocol.RXTX_WRITE_UUID))
                ?: uartSvc?.getCharacteristic(UUID.fromString(ColmiR02Protocol.LEGACY_WRITE_UUID))
                ?: uartSvc?.characteristics?.firstOrNull { isWritable(it) }
            rxtxWriteChar = uartWrite

            if (rxtxWriteChar == null && mainWriteChar == null) {
                rxtxWriteChar = g.services.asSequence()
                    .flatMap { it.characteristics.asSequence() }
                    .firstOrNull { isWritable(it) }
            }

            if (rxtxWriteChar == null && mainWriteChar == null) {
                handler.post { callback?.onError("Write characteristic not found.\n$profile") }
                return
            }

            // ── Phase 2: queue CCCD subscriptions sequentially ──
            // Descriptor writes are issued one at a time; the next one starts from onDescriptorWrite.
            remainingNotifyChars.clear()
            if (mainNotify != null) remainingNotifyChars.add(mainNotify)
            if (uartNotify != null) remainingNotifyChars.add(uartNotify)

            if (remainingNotifyChars.isEmpty()) {
                // No notifiable characteristics found; proceed anyway
                Log.w(TAG, "No notifiable characteristics found, proceeding without notifications")
                onAllNotificationsReady()
            } else {
                subscribeNextNotify(g)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                val charUuid = descriptor.characteristic?.uuid
                Log.w(TAG, "CCCD write failed for $charUuid, status $status — continuing anyway")
                // Don't abort: still try the next characteristic.
            }
            subscribeNextNotify(g)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val data = characteristic.value ?: return
            if (data.isEmpty()) return
            val charUuid = characteristic.uuid
            val hexPacket = data.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
            Log.d(TAG, "RX $charUuid: $hexPacket")

            val cmd = data[0]
            handler.post { callback?.onDataReceived(cmd, data) }
        }
    }

    // ── Commands ──────────────────────────────────────────────────────────────

    fun sendCommand(data: ByteArray) {
        if (!hasRequiredPermissions()) {
            callback?.onError("Bluetooth permissions not granted")
            return
        }
        val ch = rxtxWriteChar ?: mainWriteChar ?: return
        @Suppress("DEPRECATION")
        ch.value = data
        if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
            ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        try {
            gatt?.writeCharacteristic(ch)
        } catch (_: SecurityException) {
            callback?.onError("Bluetooth write permission denied")
        }
    }

    fun enableRawSensor() = sendCommand(ColmiR02Protocol.buildEnableRawSensor())
    fun disableRawSensor() = sendCommand(ColmiR02Protocol.buildDisableRawSensor())
    fun requestBattery() = sendCommand(ColmiR02Protocol.buildGetBattery())
    fun requestSteps() = sendCommand(ColmiR02Protocol.buildGetSteps())
    fun requestTemperature() = sendCommand(ColmiR02Protocol.buildGetTemperature())
    fun requestHeartRate() = sendCommand(ColmiR02Protocol.buildGetHeartRate())
    fun requestSpo2() = sendCommand(ColmiR02Protocol.buildGetSpO2())

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun isWritable(ch: BluetoothGattCharacteristic): Boolean {
        val p = ch.properties
        return (p and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
               (p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    }

    private fun isNotifiable(ch: BluetoothGattCharacteristic): Boolean {
        val p = ch.properties
        return (p and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
               (p and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
    }

    private fun dumpGattProfile(g: BluetoothGatt): String =
        g.services.joinToString(" | ") { service ->
            val chars = service.characteristics.joinToString(",") { ch ->
                "${ch.uuid}(${ch.properties})"
            }
            "${service.uuid}:[$chars]"
        }

    private fun extractAdvertisedName(result: ScanResult): String? = try {
        result.device.name ?: result.scanRecord?.deviceName
    } catch (_: SecurityException) {
        result.scanRecord?.deviceName
    }

    private fun matchesRing(result: ScanResult): Boolean {
        val name = extractAdvertisedName(result)
        if (!name.isNullOrBlank()) {
            if (name.contains(ColmiR02Protocol.DEVICE_NAME_PREFIX, ignoreCase = true) ||
                name.contains(ColmiR02Protocol.DEVICE_NAME_ALT, ignoreCase = true)
            ) return true
        }

        val uuids = result.scanRecord?.serviceUuids ?: return false
        return uuids.contains(ParcelUuid(UUID.fromString(ColmiR02Protocol.MAIN_SERVICE_UUID))) ||
            uuids.contains(ParcelUuid(UUID.fromString(ColmiR02Protocol.RXTX_SERVICE_UUID)))
    }

    // ── Notification queue ────────────────────────────────────────────────────

    /**
     * Enable notifications on [characteristic] and write its CCCD.
     * Returns true if the CCCD write was initiated (async), false if the
     * descriptor was missing and we should try the next characteristic immediately.
     */
    private fun subscribeNotify(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        g.setCharacteristicNotification(characteristic, true)
        val cccd = characteristic.getDescriptor(UUID.fromString(CCCD_UUID)) ?: return false
        @Suppress("DEPRECATION")
        cccd.value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        g.writeDescriptor(cccd)
        return true  // async; next step called from onDescriptorWrite
    }

    /**
     * Pops the next characteristic from [remainingNotifyChars] and subscribes to it.
     * If all subscriptions are done, triggers [onAllNotificationsReady].
     * Skips characteristics whose CCCD is missing without blocking.
     */
    private fun subscribeNextNotify(g: BluetoothGatt) {
        if (remainingNotifyChars.isEmpty()) {
            onAllNotificationsReady()
            return
        }
        val next = remainingNotifyChars.removeAt(0)
        val initiated = subscribeNotify(g, next)
        if (!initiated) {
            // CCCD not found — skip and try the next one
            subscribeNextNotify(g)
        }
    }

    /**
     * Called once all CCCD writes are done (or skipped).
     * Sends init commands, then enables the raw sensor and notifies the callback.
     */
    private fun onAllNotificationsReady() {
        Log.d(TAG, "All notifications ready — sending init commands")
        sendCommand(ColmiR02Protocol.buildSetMetricUnits())
        handler.postDelayed({
            // A link closed by disconnect() while this waited is not reported as connected.
            if (gatt == null) return@postDelayed
            enableRawSensor()
            handler.post { callback?.onConnected() }
        }, 400)
    }
}
