/*
 * Turns the device's tilt into a cos/sin pair once per rotation matrix, which projectPoint then
 * applies to every ground point and height. The heading is left to the callers.
 */
package com.branenor.youarehere

import android.hardware.SensorManager
import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

/**
 * The pseudo-3D projection of the sky map and the sundial. The callers turn every point by the
 * heading themselves, so the projection adds only the device's tilt.
 */
object SpatialMath {
    class Projection(val cosTilt: Float, val sinTilt: Float)

    /**
     * The tilt is the pitch that SensorManager.getOrientation reads from the matrix, negated so
     * that raising the top edge of the device tilts the map up.
     */
    fun calculateProjection(rotationMatrix: FloatArray): Projection {
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        /**
         * Example: a flat device reads pitch 0, giving cos 1 and sin 0, so heights vanish and the
         * map stays plain top-down.
         */
        val tilt = -orientation[1]
        return Projection(cos(tilt), sin(tilt))
    }

    /**
     * x runs right and y down the canvas from center on the ground plane, and z is the height
     * above it. Tilting up foreshortens the ground along y and lifts points by their height.
     */
    fun projectPoint(x: Float, y: Float, z: Float, projection: Projection, center: Offset): Offset =
        Offset(center.x + x, center.y + y * projection.cosTilt - z * projection.sinTilt)
}
