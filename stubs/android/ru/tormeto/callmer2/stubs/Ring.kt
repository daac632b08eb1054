// Stand-in for the smart ring, a device that can't be had here: it lives in Robolectric's Bluetooth shadows, is
// found by a scan while near, offers the ring's GATT service and answers the app's commands from its own state.
package ru.tormeto.callmer2.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import ru.tormeto.callmer2.ble.ColmiR02Protocol as Protocol

@Suppress("DEPRECATION")
class Ring(context: Context) {
    /**
     * Only scans depend on near: setting it false leaves an open link working, whereas a real ring
     * that goes out of range loses its connection.
     */
    var near = true
    var battery = 85
    var steps = 1234
    var temperature = 36.6f
    var heartRate = 72
    var spo2 = 98

    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
    private val main = Handler(Looper.getMainLooper())
    private val served = Collections.newSetFromMap(IdentityHashMap<ShadowBluetoothLeScanner.ScanParams, Boolean>())
    private var link: Link? = null
    private var rawOn = false

    private class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback, val notify: BluetoothGattCharacteristic)

    init {
        shadowOf(device).setName("Smart Ring")
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** Answers each scan that started since the last call, while the ring is near. */
    fun serve() {
        // Each scan gets one result, and only when serve is called; a real ring keeps advertising,
        // so a scan with CALLBACK_TYPE_ALL_MATCHES would keep reporting it.
        val scans = shadowOf(adapter.bluetoothLeScanner).activeScans
        served.retainAll(scans.toSet())
        if (!near) return
        for (scan in scans) {
            if (served.add(scan)) scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement())
        }
    }

    /** Moves the ring through accelerometer samples; each goes out while the raw sensor is on, as 12-bit two's complement. */
    fun move(samples: List<Triple<Int, Int, Int>>) {
        if (!rawOn) return
        for ((x, y, z) in samples) {
            val bytes = listOf(y, z, x).flatMap { listOf(it shr 4 and 0xFF, it and 0x0F) }
            send(Protocol.buildCommand(0xA1, 3, *bytes.toIntArray()))
        }
    }

    /** The service's UUID in the advertisement: the app knows the ring by it, not by name. */
    private fun advertisement(): ScanResult {
        val uuid = UUID.fromString(Protocol.RXTX_SERVICE_UUID)
        val bytes = java.nio.ByteBuffer.allocate(18).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put(17).put(0x07)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
        // The signal strength is fixed at -50 dBm, while a real advertisement's strength changes
        // with distance.
        return ScanResult(device, ScanRecord.parseFromBytes(bytes.array()), -50, System.nanoTime())
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(UUID.fromString(Protocol.RXTX_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            UUID.fromString(Protocol.RXTX_WRITE_UUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val notify = BluetoothGattCharacteristic(
            UUID.fromString(Protocol.RXTX_NOTIFY_UUID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString(CCCD_UUID), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)

        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    link = null
                    rawOn = false
                }
                app.onConnectionStateChange(g, status, newState)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                answer(c.value)
            }
        }
        link = Link(gatt, app, notify)
        // A device answers later, not inside the app's own call.
        main.post { shadow.notifyConnection(device.address) }
    }

    private fun answer(command: ByteArray) {
        when (command[0]) {
            Protocol.CMD_BATTERY -> send(Protocol.buildCommand(0x03, battery))
            Protocol.CMD_STEPS -> send(Protocol.buildCommand(0x43, steps and 0xFF, steps shr 8 and 0xFF, steps shr 16 and 0xFF, steps ushr 24))
            Protocol.CMD_TEMPERATURE -> {
                val hundredths = (temperature * 100).roundToInt()
                send(Protocol.buildCommand(0x66, hundredths / 100, hundredths % 100))
            }
            Protocol.CMD_HEART_RATE -> send(Protocol.buildCommand(0x69, heartRate))
            Protocol.CMD_SPO2 -> send(Protocol.buildCommand(0x6A, spo2))
            Protocol.RAW_PACKET_HEADER -> {
                rawOn = command[1].toInt() == 0x04
                if (rawOn) {
                    send(Protocol.buildCommand(0xA1, 5, 0, heartRate))
                    send(Protocol.buildCommand(0xA1, 1, 0, 0, 0, 0, spo2 shr 8, spo2 and 0xFF))
                }
            }
        }
    }

    private fun send(packet: ByteArray) {
        val to = link ?: return
        main.post {
            if (link === to) {
                to.notify.value = packet
                to.app.onCharacteristicChanged(to.gatt, to.notify)
            }
        }
    }

    private companion object {
        const val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"
    }
}
