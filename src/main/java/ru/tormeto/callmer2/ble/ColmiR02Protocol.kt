package ru.tormeto.callmer2.ble

/**
 * Colmi R02 BLE protocol.
 *
 * Packet format: 16 bytes — [0]=command, [1..14]=payload, [15]=checksum (sum of 0..14 & 0xFF).
 */
object ColmiR02Protocol {

    // ── Measurement commands ────────────────────────────────────────────────
    const val CMD_HEART_RATE: Byte = 0x69.toByte()   // 'i'
    const val CMD_SPO2:       Byte = 0x6A.toByte()   // 'j'
    const val CMD_TEMPERATURE: Byte = 0x66.toByte()  // 'f'

    // ── Vendor commands ─────────────────────────────────────────────────────
    const val CMD_STEPS:     Byte = 0x43.toByte()
    const val CMD_BATTERY:   Byte = 0x03
    const val CMD_HEARTBEAT: Byte = 0x73.toByte()

    // ── Raw sensor data (command 0xA1, subtypes 1-5) ────────────────────────
    //
    // Packet layout:
    //   [0]  0xA1 — packet header / command echo
    //   [1]  subtype: 1=SpO2, 2=PPG, 3=ACC, 5=LiveHR
    //   [2-3] channel A
    //   [4-5] channel B
    //   [6-7] channel C
    //   [8-9] diff or min/max
    //
    // ACC channels: accX=bytes 6-7, accY=bytes 2-3, accZ=bytes 4-5
    const val RAW_PACKET_HEADER: Byte = 0xA1.toByte()

    const val RAW_SUBTYPE_SPO2:   Byte = 0x01
    const val RAW_SUBTYPE_PPG:    Byte = 0x02
    const val RAW_SUBTYPE_ACC:    Byte = 0x03
    const val RAW_SUBTYPE_VITALS: Byte = 0x05

    // ── BLE UUIDs ───────────────────────────────────────────────────────────

    // Main vendor service.
    const val MAIN_SERVICE_UUID  = "de5bf728-d711-4e47-af26-65e3012a5dc7"
    const val MAIN_WRITE_UUID    = "de5bf72a-d711-4e47-af26-65e3012a5dc7"
    const val MAIN_NOTIFY_UUID   = "de5bf729-d711-4e47-af26-65e3012a5dc7"

    // Nordic-UART style service.
    const val RXTX_SERVICE_UUID  = "6e40fff0-b5a3-f393-e0a9-e50e24dcca9e"
    const val RXTX_WRITE_UUID    = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
    const val RXTX_NOTIFY_UUID   = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"

    // Legacy FFF0 characteristics.
    const val LEGACY_WRITE_UUID  = "6e40fff1-b5a3-f393-e0a9-e50e24dcca9e"
    const val LEGACY_NOTIFY_UUID = "6e40fff2-b5a3-f393-e0a9-e50e24dcca9e"

    // ── Device identification ──────────────────────────────────────────────
    const val DEVICE_NAME_PREFIX = "R02"
    const val DEVICE_NAME_ALT    = "COLMI"

    // ── Command builder ─────────────────────────────────────────────────────

    /** Build a 16-byte packet: [cmd, payload..., pad..., checksum]. */
    fun buildCommand(vararg bytes: Int): ByteArray {
        // Arguments beyond the first 15 are dropped, and missing ones are padded with 0, so the
        // result is always 16 bytes.
        val packet = IntArray(15) { i -> bytes.getOrElse(i) { 0 } }
        // The checksum is the low 8 bits of the sum of bytes 0..14. For example,
        // buildCommand(0xA1, 0x04) gives 0xA5 in byte 15.
        val sum = packet.sum() and 0xFF
        return ByteArray(16) { i -> if (i < 15) packet[i].toByte() else sum.toByte() }
    }

    // ── Pre-built commands ──────────────────────────────────────────────────

    fun buildGetBattery(): ByteArray  = buildCommand(0x03)

    /** Sets metric units: command 0x0A with payload 0x02, 0x00. */
    fun buildSetMetricUnits(): ByteArray = buildCommand(0x0A, 0x02, 0x00)

    fun buildEnableRawSensor(): ByteArray  = buildCommand(0xA1, 0x04)
    fun buildDisableRawSensor(): ByteArray = buildCommand(0xA1, 0x02)

    fun buildGetSteps(): ByteArray       = buildCommand(0x43)
    fun buildGetTemperature(): ByteArray = buildCommand(0x66)
    fun buildGetHeartRate(): ByteArray   = buildCommand(0x69)
    fun buildStartRealTimeHR(): ByteArray = buildCommand(0x69, 0x01)
    fun buildStopRealTimeHR(): ByteArray  = buildCommand(0x69, 0x00)
    fun buildGetSpO2(): ByteArray        = buildCommand(0x6A)

    // ── Raw sensor packet parsing (A1 subtypes 1-5) ─────────────────────────

    /**
     * Parse a raw-sensor notification (command echo 0xA1).
     * Returns [RawSensorData] with only the fields present in this subtype.
     */
    fun parseRawSensorPacket(data: ByteArray): RawSensorData? {
        // Every subtype reads up to index 9, so shorter packets are rejected before any indexing.
        if (data.size < 10) return null
        if (data[0] != RAW_PACKET_HEADER) return null

        // Subtype 4 and any unknown subtype yield null.
        return when (data[1].toInt()) {
            1 -> { // SpO2
                // Fields are big-endian 16-bit values: raw from bytes 6-7, max from 4-5 and min
                // from 8-9. There is no diff channel here, so it is set to 0.
                RawSensorData(
                    spO2Raw  = (((data[6].toInt() and 0xFF) shl 8) or (data[7].toInt() and 0xFF)),
                    spO2Max  = (((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)),
                    spO2Min  = (((data[8].toInt() and 0xFF) shl 8) or (data[9].toInt() and 0xFF)),
                    spO2Diff = 0
                )
            }
            2 -> { // PPG
                RawSensorData(
                    ppgRaw  = (((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)),
                    ppgMax  = (((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)),
                    ppgMin  = (((data[6].toInt() and 0xFF) shl 8) or (data[7].toInt() and 0xFF)),
                    ppgDiff = (((data[8].toInt() and 0xFF) shl 8) or (data[9].toInt() and 0xFF))
                )
            }
            3 -> { // ACC (12-bit signed)
                RawSensorData(
                    accX = decode12bit(data[6].toInt(), data[7].toInt()),
                    accY = decode12bit(data[2].toInt(), data[3].toInt()),
                    accZ = decode12bit(data[4].toInt(), data[5].toInt())
                )
            }
            // Readings outside 30..220 leave heartRate null while still returning a non-null
            // result.
            5 -> { // Live HR (single value in byte[3])
                val hr = data.getOrNull(3)?.toInt()?.and(0xFF)
                RawSensorData(
                    heartRate = hr?.takeIf { it in 30..220 }
                )
            }
            else -> null
        }
    }

    /** 12-bit signed decode used by the ACC raw channels; the sign is bit 11, the top bit of the high byte. */
    private fun decode12bit(high: Int, low: Int): Int {
        // Bits from the whole high byte sit above the low nibble of the low byte. For example,
        // high=0x12 and low=0x34 give 0x124 = 292, and bit 7 of 0x12 is clear, so 292 is returned
        // unchanged, while high=0xFF and low=0x0F give 0xFFF = -1.
        val value = ((high and 0xFF) shl 4) or (low and 0x0F)
        return if ((high and 0x80) != 0) value - 4096 else value
    }

    // ── Vendor-command packet parsing ───────────────────────────────────────

    fun parseBattery(data: ByteArray): Int? {
        // Scanning starts at 1 to skip the command byte. The first byte within 1..100 wins, so a 0
        // byte is never reported as a level.
        for (i in 1 until data.size) {
            val v = data[i].toInt() and 0xFF
            if (v in 1..100) return v
        }
        return null
    }

    /** Tries 32-bit little-endian, 16-bit big-endian, then 16-bit little-endian step counts. */
    fun parseSteps(data: ByteArray): Int? {
        if (data.size < 5) return null
        val candidates = listOf(
            ((data[1].toInt() and 0xFF)) or
                    ((data[2].toInt() and 0xFF) shl 8) or
                    ((data[3].toInt() and 0xFF) shl 16) or
                    ((data[4].toInt() and 0xFF) shl 24),
            ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF),
            (data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8)
        )
        // The first candidate within 0..200000 wins, so list order sets priority. A 32-bit value
        // with byte 4 at 0x80 or above is negative and falls through to the 16-bit readings.
        return candidates.firstOrNull { it in 0..200000 }
    }

    /** Tries whole+hundredths bytes, 16-bit tenths, then a single whole-degree byte. */
    fun parseTemperature(data: ByteArray): Float? {
        if (data.size < 3) return null
        // Byte 1 is read as whole degrees and byte 2 as hundredths. For example, bytes 36 and 60
        // give 36.6.
        val dec1 = (data[1].toInt() and 0xFF) + (data[2].toInt() and 0xFF) / 100f
        if (dec1 in 30.0f..42.0f) return dec1
        // This stops one short of the end so that i + 1 stays in range. It reads big-endian pairs
        // as tenths, so 0x01 0x6E = 366 gives 36.6.
        for (i in 1 until data.size - 1) {
            val val16 = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            val tempHi = val16 / 10f
            if (tempHi in 30.0f..42.0f) return tempHi
        }
        // As a last resort, the first single byte within 30..42 is taken as whole degrees.
        for (i in 1 until data.size) {
            val v = data[i].toInt() and 0xFF
            if (v in 30..42) return v.toFloat()
        }
        return null
    }

    fun parseHeartRate(data: ByteArray): Int? {
        // Returns the first byte after the command within 30..220, or null if there is none.
        for (i in 1 until data.size) {
            val v = data[i].toInt() and 0xFF
            if (v in 30..220) return v
        }
        return null
    }

    fun parseSpO2Polling(data: ByteArray): Int? {
        // Returns the first byte after the command within 70..100, or null if there is none.
        for (i in 1 until data.size) {
            val v = data[i].toInt() and 0xFF
            if (v in 70..100) return v
        }
        return null
    }
}
