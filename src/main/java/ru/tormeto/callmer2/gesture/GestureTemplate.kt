/*
 * Named gesture shape stored as normalized samples with a match threshold.
 */
package ru.tormeto.callmer2.gesture

data class GestureTemplate(
    val name: String,
    val normalizedData: List<FloatArray>,
    val threshold: Float = 1.2f
)
