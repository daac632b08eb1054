/*
 * Drives GestureDetector with X/Y/Z samples taken three numbers at a time and collects the basic
 * gesture names and custom template names its two callbacks report. The shared detector keeps its
 * state across a test, while detect builds a new one for each call, optionally set up first, so no
 * earlier sample or cooldown carries over.
 */
package ru.tormeto.callmer2.gesture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GestureDetectorTest {
    private val basic = mutableListOf<String>()
    private val custom = mutableListOf<String>()
    private val detector = GestureDetector({ basic += it }, { name, _ -> custom += name })

    private fun feed(vararg samples: Int) = samples.toList().chunked(3).forEach { detector.addSample(it[0], it[1], it[2]) }

    private fun detect(vararg samples: Int, setUp: GestureDetector.() -> Unit = {}): List<String> {
        val found = mutableListOf<String>()
        val fresh = GestureDetector({ found += it }, { _, _ -> }).apply(setUp)
        samples.toList().chunked(3).forEach { fresh.addSample(it[0], it[1], it[2]) }
        return found
    }

    @Test
    fun eachBasicGestureHasItsMotion() {
        assertEquals(listOf("SHAKE"), detect(0, 0, 0, 1500, 0, 0, 0, 0, 0))
        assertEquals(listOf("TAP"), detect(0, 0, 0, 0, 0, 0, 1000, 1000, 1000, 1100, 1000, 1000))
        assertEquals(listOf("FLIP_DOWN"), detect(0, 0, 900, 0, 0, 900, 0, 0, 900, 0, 0, -900))
        assertEquals(listOf("FLIP_UP"), detect(0, 0, -900, 0, 0, -900, 0, 0, -900, 0, 0, 900))
        assertEquals(listOf("TILT_UP"), detect(0, 0, 0, 0, 0, 0, 0, 600, 0))
        assertEquals(listOf("TILT_DOWN"), detect(0, 600, 0, 0, 600, 0, 0, 0, 0))
        // Movement split across X and Y, 400 and 600, matches no basic gesture.
        assertEquals(emptyList<String>(), detect(0, 0, 0, 0, 0, 0, 400, 600, 0))
    }

    @Test
    fun basicGesturesShareACooldownAndDisabledOnesStaySilent() {
        // The rise to 600 on Y and the drop back fall within one cooldown, so the drop gives no
        // TILT_DOWN.
        feed(0, 0, 0, 0, 0, 0, 0, 600, 0, 0, 0, 0)
        assertEquals(listOf("TILT_UP"), basic)

        val quiet = detect(0, 0, 0, 0, 0, 0, 0, 600, 0) {
            setBasicGestureEnabled("TILT_UP", false)
            setBasicGestureEnabled("UNKNOWN", false)
            // Disabling an unknown name adds no entry: there are still six states.
            assertEquals(6, getBasicGestureStates().size)
        }
        assertEquals(emptyList<String>(), quiet)
    }

    @Test
    fun recordingNeedsThreeSamplesAndItsTemplateIsMatchedBeforeBasicGestures() {
        detector.startRecording()
        feed(0, 0, 0, 1, 1, 1)
        assertNull(detector.stopRecording("short"))
        assertFalse(detector.isRecording())

        detector.startRecording()
        feed(0, 0, 0, 1500, 0, 0, 0, 1500, 0, 0, 0, 1500, 1500, 1500, 1500)
        // While recording, movement reaches no template callback.
        assertTrue(custom.isEmpty())
        detector.addTemplate(detector.stopRecording("wave")!!)
        basic.clear()

        feed(0, 0, 0, 1500, 0, 0, 0, 1500, 0, 0, 0, 1500, 1500, 1500, 1500)
        assertEquals(listOf("wave"), custom)
        assertTrue(detector.renameTemplate("wave", "hello"))
        // The old name is gone after a rename, so renaming it again fails.
        assertFalse(detector.renameTemplate("wave", "again"))
        assertEquals(listOf("hello"), detector.getTemplates().map { it.name })
    }

    @Test
    fun movingNeedsMoreThan150BetweenTheLastTwoSamples() {
        feed(100, 0, 0)
        assertFalse(detector.isMoving())
        feed(200, 50, 0)
        assertFalse(detector.isMoving())
        // Moving compares summed absolute differences per axis: 100+50+0 = 150 is not enough,
        // 100+50+1 = 151 is.
        feed(300, 0, 1)
        assertTrue(detector.isMoving())
    }
}
