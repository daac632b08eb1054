/*
 * Checks the ring protocol's byte handling: buildCommand pads or cuts every command to 16 bytes
 * ending in a sum checksum, and each parser is fed hand-made packets that pin down the offsets,
 * byte orders and ranges it accepts.
 */
package ru.tormeto.callmer2.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.tormeto.callmer2.ble.ColmiR02Protocol.buildCommand

class ColmiR02ProtocolTest {
    private fun packet(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }

    @Test
    fun commandsArePaddedToSixteenBytesWithASumChecksum() {
        val enable = ColmiR02Protocol.buildEnableRawSensor()
        assertEquals(16, enable.size)
        assertEquals(0xA5.toByte(), enable[15])
        // Twenty 1s are cut to the first 15, so the checksum is 15; for 0xFF and 0x0F the sum
        // 0x10E keeps only its low byte, 0x0E.
        assertEquals(16, buildCommand(*IntArray(20) { 1 }).size)
        assertEquals(15.toByte(), buildCommand(*IntArray(20) { 1 })[15])
        assertEquals(0x0E.toByte(), buildCommand(0xFF, 0x0F)[15])
    }

    @Test
    fun rawPacketsAreReadBySubtype() {
        // A short packet, another command byte and subtype 4 each give null.
        assertNull(ColmiR02Protocol.parseRawSensorPacket(packet(0xA1, 3, 0, 0)))
        assertNull(ColmiR02Protocol.parseRawSensorPacket(buildCommand(0xA2, 3)))
        assertNull(ColmiR02Protocol.parseRawSensorPacket(buildCommand(0xA1, 4)))

        val acc = ColmiR02Protocol.parseRawSensorPacket(buildCommand(0xA1, 3, 0x12, 0x34, 0x08, 0x01, 0xFF, 0x0F))!!
        // The expectations fit a signed 12-bit value, a byte times 16 plus the low four bits of
        // the next: 0x12, 0x34 gives 292 and 0xFF, 0x0F gives 0xFFF, which is -1.
        assertEquals(listOf(292, 129, -1), listOf(acc.accY, acc.accZ, acc.accX))

        val spo2 = ColmiR02Protocol.parseRawSensorPacket(buildCommand(0xA1, 1, 0, 0, 0, 99, 0, 97, 0, 90))!!
        assertEquals(listOf(97, 99, 90, 0), listOf(spo2.spO2Raw, spo2.spO2Max, spo2.spO2Min, spo2.spO2Diff))
        assertEquals(0x0102, ColmiR02Protocol.parseRawSensorPacket(buildCommand(0xA1, 2, 1, 2))!!.ppgRaw)

        assertEquals(75, ColmiR02Protocol.parseRawSensorPacket(buildCommand(0xA1, 5, 0, 75))!!.heartRate)
        // A heart rate of 250 still yields a packet, only with its heart rate null.
        assertNull(ColmiR02Protocol.parseRawSensorPacket(buildCommand(0xA1, 5, 0, 250))!!.heartRate)
    }

    @Test
    fun stepsTryLittleEndianThenSixteenBitReadings() {
        // 0x70, 0x11, 0x01 read little-endian is 0x011170, that is 70000; with 0x80 in the fourth
        // byte the next line falls back to the first two bytes big-endian, and three bytes give
        // null.
        assertEquals(70000, ColmiR02Protocol.parseSteps(packet(0x43, 0x70, 0x11, 0x01, 0)))
        assertEquals(0x1234, ColmiR02Protocol.parseSteps(packet(0x43, 0x12, 0x34, 0, 0x80)))
        assertNull(ColmiR02Protocol.parseSteps(packet(0x43, 1, 2, 3)))
    }

    @Test
    fun temperatureTriesHundredthsThenTenthsThenWholeDegrees() {
        assertEquals(36.6f, ColmiR02Protocol.parseTemperature(packet(0x66, 36, 60))!!, 0.001f)
        assertEquals(36.6f, ColmiR02Protocol.parseTemperature(packet(0x66, 0x01, 0x6E))!!, 0.001f)
        assertEquals(37f, ColmiR02Protocol.parseTemperature(packet(0x66, 0, 0, 37))!!, 0.001f)
        assertNull(ColmiR02Protocol.parseTemperature(packet(0x66, 0, 0, 0)))
    }

    @Test
    fun singleByteReadingsTakeTheFirstByteInTheirRange() {
        assertEquals(50, ColmiR02Protocol.parseBattery(packet(0x03, 0, 50)))
        assertNull(ColmiR02Protocol.parseBattery(packet(0x03, 0, 101)))
        assertEquals(60, ColmiR02Protocol.parseHeartRate(packet(0x69, 10, 60, 70)))
        assertNull(ColmiR02Protocol.parseHeartRate(packet(0x69, 29, 221)))
        assertEquals(95, ColmiR02Protocol.parseSpO2Polling(packet(0x6A, 69, 95)))
        assertNull(ColmiR02Protocol.parseSpO2Polling(packet(0x6A, 101)))
    }
}
