/*
 * Holds one immutable snapshot of sensor readings and connection status, so any change means
 * building a new instance, for example with copy.
 */
package ru.tormeto.callmer2.data

/**
 * Every field has a default, so SensorState() gives an all-zero, disconnected state with an empty
 * device name.
 */
data class SensorState(
    val heartRate: Int = 0,
    val spo2: Int = 0,
    val steps: Int = 0,
    val temperature: Float = 0f,
    val battery: Int = 0,
    val accX: Int = 0,
    val accY: Int = 0,
    val accZ: Int = 0,
    val hasAccData: Boolean = false,
    val ppgRaw: Int = 0,
    val spO2Raw: Int = 0,
    val isConnected: Boolean = false,
    val deviceName: String = "",
    val lastUpdate: Long = 0
)
