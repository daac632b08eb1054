package ru.tormeto.callmer2.ble

/** Raw-sensor data extracted from A1 subtype packets.
 * Each field is populated depending on the subtype that was received. */
data class RawSensorData(
    val accX: Int? = null,
    val accY: Int? = null,
    val accZ: Int? = null,
    val heartRate: Int? = null,   // live HR from subtype 5
    val ppgRaw: Int? = null,      // PPG subtype 2
    val ppgMax: Int? = null,
    val ppgMin: Int? = null,
    val ppgDiff: Int? = null,
    val spO2Raw: Int? = null,     // SpO2 subtype 1
    val spO2Max: Int? = null,
    val spO2Min: Int? = null,
    val spO2Diff: Int? = null
)
