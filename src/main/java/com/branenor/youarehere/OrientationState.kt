package com.branenor.youarehere

/**
 * Heading in degrees [0, 360), pitch and roll in radians, and the 3x3 rotation matrix. The
 * defaults stand for a flat device facing north, before the first sensor event.
 */
data class OrientationState(
    val heading: Float = 0f,
    val pitch: Float = 0f,
    val roll: Float = 0f,
    val rotationMatrix: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
)
