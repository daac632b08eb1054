/*
 * Turns a stream of integer accelerometer samples into gesture callbacks. Each call to addSample
 * pushes into a rolling buffer and first tries custom templates: the last few samples are
 * normalized per axis and compared by dynamic time warping (DTW) to each stored template. If no
 * template matches, it tries fixed heuristics on the step sizes between recent samples. Basic
 * gestures and custom matches each have their own cooldown timestamp. Between startRecording and
 * stopRecording, every incoming sample is also copied aside, and stopRecording turns those samples
 * into a template.
 */
package ru.tormeto.callmer2.gesture

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Detects gestures from accelerometer data in two modes:
 *   - Basic: hardcoded heuristics (SHAKE, FLIP_DOWN, TAP, etc.)
 *   - Custom: DTW template matching
 */
class GestureDetector(
    private val onGesture: (name: String) -> Unit,
    private val onCustomGestureMatch: (name: String, distance: Float) -> Unit
) {

    companion object {
        private const val DEFAULT_THRESHOLD = 1.2f
        private const val MATCH_WINDOW = 5
    }

    data class AccSample(val x: Int, val y: Int, val z: Int)

    /**
     * Holds at most MAX_BUF newest samples, but both detectors read only the last MATCH_WINDOW of
     * them.
     */
    private val buffer = ArrayDeque<AccSample>()
    private val MAX_BUF = 20
    private val templates = mutableListOf<GestureTemplate>()

    // Which basic gestures are enabled
    private val basicEnabled = linkedMapOf(
        "SHAKE" to true, "TAP" to true, "FLIP_DOWN" to true,
        "FLIP_UP" to true, "TILT_UP" to true, "TILT_DOWN" to true
    )

    // Recording state
    private var recording = false
    /**
     * Grows without limit while recording is true and is cleared only by startRecording.
     */
    private val recordedSamples = mutableListOf<AccSample>()
    private var recordingStart = 0L

    /**
     * Each timestamp is set only by its own detector, so a custom match does not delay a basic
     * gesture, and the reverse also holds.
     */
    private var lastGestureTime = 0L
    private val GESTURE_COOLDOWN_MS = 1500L
    private var lastCustomMatchTime = 0L
    private val CUSTOM_COOLDOWN_MS = 2000L

    fun addSample(x: Int, y: Int, z: Int) {
        val sample = AccSample(x, y, z)
        buffer.addLast(sample)
        if (buffer.size > MAX_BUF) buffer.removeFirst()

        if (recording) {
            recordedSamples.add(sample)
        }

        // Try custom gestures first (higher priority)
        if (!recording && buffer.size >= MATCH_WINDOW && templates.isNotEmpty()) {
            // Returns true only when a template matched, and then basic detection is skipped for
            // this sample. While recording, custom matching is off but basic gestures can still
            // fire.
            if (detectCustomGestures()) return
        }

        // Then basic gestures
        if (buffer.size >= 3) {
            // Three samples give at least two step deltas for the heuristics.
            detectBasicGestures()
        }
    }

    fun isMoving(): Boolean {
        if (buffer.size < 2) return false
        val a = buffer.last()
        val b = buffer[buffer.size - 2]
        // Sum of absolute per-axis changes between the last two samples, for example (0,0,1000) to
        // (100,0,1060) gives 160, which counts as moving.
        return (abs(a.x - b.x) + abs(a.y - b.y) + abs(a.z - b.z)) > 150
    }

    // --- Recording ---

    fun startRecording() {
        recordedSamples.clear()
        recording = true
        recordingStart = System.currentTimeMillis()
    }

    fun stopRecording(name: String): GestureTemplate? {
        recording = false
        // Recording stops even when null is returned for having fewer than 3 samples.
        if (recordedSamples.size < 3) return null
        // Templates are normalized the same way as the live window in detectCustomGestures, so DTW
        // compares shape rather than absolute level.
        val normalized = normalize(recordedSamples.map { floatArrayOf(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) })
        return GestureTemplate(name = name, normalizedData = normalized, threshold = DEFAULT_THRESHOLD)
    }

    fun isRecording(): Boolean = recording
    fun recordingElapsedSec(): Int = ((System.currentTimeMillis() - recordingStart) / 1000L).toInt()
    fun recordingSampleCount(): Int = recordedSamples.size

    // --- Templates ---

    fun addTemplate(template: GestureTemplate) { templates.add(template) }
    fun setTemplates(list: List<GestureTemplate>) { templates.clear(); templates.addAll(list) }
    /**
     * Removes every template with this name, including duplicates.
     */
    fun removeTemplate(name: String) { templates.removeAll { it.name == name } }
    fun getTemplates(): List<GestureTemplate> = templates.toList()

    fun renameTemplate(oldName: String, newName: String): Boolean {
        val idx = templates.indexOfFirst { it.name == oldName }
        if (idx < 0) return false
        // Renames only the first template with oldName.
        templates[idx] = templates[idx].copy(name = newName)
        return true
    }

    // --- Basic gestures control ---

    fun setBasicGestureEnabled(name: String, enabled: Boolean) {
        // Unknown names are ignored, so the map always holds the same six keys.
        if (name in basicEnabled) basicEnabled[name] = enabled
    }

    fun isBasicGestureEnabled(name: String): Boolean = basicEnabled[name] == true

    fun setAllBasicGesturesEnabled(enabled: Boolean) {
        basicEnabled.keys.forEach { basicEnabled[it] = enabled }
    }

    fun getBasicGestureStates(): Map<String, Boolean> = basicEnabled.toMap()

    // --- Detection ---

    private fun detectBasicGestures() {
        val now = System.currentTimeMillis()
        // Ends the check early during the cooldown.
        if (now - lastGestureTime < GESTURE_COOLDOWN_MS) return

        val recent = buffer.takeLast(minOf(MATCH_WINDOW, buffer.size))
        // Manhattan step sizes between neighbouring samples in the window. Five samples give four
        // deltas.
        val deltas = (1 until recent.size).map { i ->
            val a = recent[i - 1]; val b = recent[i]
            abs(b.x - a.x) + abs(b.y - a.y) + abs(b.z - a.z)
        }
        val maxDelta = deltas.maxOrNull() ?: 0
        val avgDelta = deltas.average()

        // For example, deltas 1200, 900, 1100, 900 average 1025 and four exceed 800, so the result
        // is SHAKE. SHAKE is checked before TAP, so it wins when both hold.
        if (basicEnabled["SHAKE"] == true && avgDelta > 1000 && deltas.count { it > 800 } >= 2) {
            fireGesture("SHAKE"); return
        }
        // A large spike somewhere in the window, followed by a small last step, means the motion
        // has already settled.
        if (basicEnabled["TAP"] == true && maxDelta > 2600 && deltas.last() < 260) {
            fireGesture("TAP"); return
        }
        if (recent.size >= 4) {
            // Compares z two steps back with the latest z, for example 950 then -900 crosses both
            // ±800 bounds and gives FLIP_DOWN.
            val prevZ = recent[recent.size - 3].z; val currZ = recent.last().z
            if (basicEnabled["FLIP_DOWN"] == true && prevZ > 800 && currZ < -800) { fireGesture("FLIP_DOWN"); return }
            if (basicEnabled["FLIP_UP"] == true && prevZ < -800 && currZ > 800) { fireGesture("FLIP_UP"); return }
        }
        if (recent.size >= 3) {
            val dy = abs(recent.last().y - recent[recent.size - 2].y)
            val dx = abs(recent.last().x - recent[recent.size - 2].x)
            val dz = abs(recent.last().z - recent[recent.size - 2].z)
            // Y must dominate, as in dy 600, dx 200, dz 250. A disabled direction fires nothing
            // and leaves the cooldown untouched.
            if (dy > 500 && dy > dx * 2 && dy > dz * 2) {
                val name = if (recent.last().y > recent[recent.size - 2].y) "TILT_UP" else "TILT_DOWN"
                if (basicEnabled[name] == true) fireGesture(name)
            }
        }
    }

    private fun fireGesture(name: String) {
        lastGestureTime = System.currentTimeMillis()
        onGesture(name)
    }

    private fun detectCustomGestures(): Boolean {
        val now = System.currentTimeMillis()
        // Returning false here lets basic detection run during the custom cooldown.
        if (now - lastCustomMatchTime < CUSTOM_COOLDOWN_MS) return false

        val current = normalize(buffer.takeLast(minOf(MATCH_WINDOW, buffer.size)).map {
            floatArrayOf(it.x.toFloat(), it.y.toFloat(), it.z.toFloat())
        })

        var bestTemplate: GestureTemplate? = null
        var bestDistance = Float.MAX_VALUE

        for (template in templates) {
            val distance = dtwDistance(current, template.normalizedData)
            // A template must be below its own threshold and below the best so far. On a tie, the
            // earlier template is kept.
            if (distance < template.threshold && distance < bestDistance) {
                bestDistance = distance
                bestTemplate = template
            }
        }

        if (bestTemplate != null) {
            lastCustomMatchTime = now
            onCustomGestureMatch(bestTemplate.name, bestDistance)
            return true
        }
        return false
    }

    private fun normalize(data: List<FloatArray>): List<FloatArray> {
        if (data.isEmpty()) return data
        val means = FloatArray(3) { d -> data.map { it[d] }.average().toFloat() }
        val stds = FloatArray(3) { d ->
            val m = means[d]
            // Population standard deviation, floored at 1, so a constant axis becomes zeros
            // instead of dividing by zero.
            sqrt(data.map { ((it[d] - m) * (it[d] - m)).toDouble() }.average()).toFloat().coerceAtLeast(1f)
        }
        return data.map { sample -> FloatArray(3) { d -> (sample[d] - means[d]) / stds[d] } }
    }

    private fun dtwDistance(a: List<FloatArray>, b: List<FloatArray>): Float {
        val n = a.size; val m = b.size
        // Float.MAX_VALUE can never pass a threshold check, so an empty series never matches.
        if (n == 0 || m == 0) return Float.MAX_VALUE

        // Half of the max value so that adding a cost cannot overflow to infinity
        val dp = Array(n + 1) { FloatArray(m + 1) { Float.MAX_VALUE / 2 } }
        // Only this cell is free, so every warping path starts by pairing the first samples of
        // both series.
        dp[0][0] = 0f

        for (i in 1..n) {
            for (j in 1..m) {
                var cost = 0.0
                for (d in 0..2) {
                    val diff = a[i - 1][d] - b[j - 1][d]
                    cost += diff * diff
                }
                // Squared Euclidean distance plus the cheapest of stretching a, stretching b, or
                // advancing both.
                dp[i][j] = cost.toFloat() + minOf(dp[i - 1][j], dp[i][j - 1], dp[i - 1][j - 1])
            }
        }
        // Dividing by the path length bound makes lengths comparable, for example a 5-sample
        // window against a 40-sample template is divided by 45.
        return dp[n][m] / (n + m)
    }
}
