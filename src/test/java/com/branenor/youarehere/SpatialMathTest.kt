/*
 * Checks the tilt projection with worked points around a center of (200, 300).
 */
package com.branenor.youarehere

import android.hardware.SensorManager
import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpatialMathTest {
    private val center = Offset(200f, 300f)

    @Test
    fun flatDeviceSeesThePlainTopDownMap() {
        val projection = SpatialMath.calculateProjection(OrientationState().rotationMatrix)
        // Flat gives cos 1 and sin 0, so (30, -40) maps to (230, 260) and a height of 90 changes
        // nothing.
        assertEquals(Offset(230f, 260f), SpatialMath.projectPoint(30f, -40f, 0f, projection, center))
        assertEquals(Offset(230f, 260f), SpatialMath.projectPoint(30f, -40f, 90f, projection, center))
    }

    @Test
    fun tiltedUpLiftsHighPointsAndForeshortensTheGround() {
        // The top edge raised by 60 degrees: a turn of 60 degrees about the device's x axis.
        val half = Math.toRadians(60.0) / 2
        val matrix = FloatArray(9)
        // The quaternion (sin 30°, 0, 0, cos 30°) is a turn of 60 degrees about x.
        SensorManager.getRotationMatrixFromVector(matrix, floatArrayOf(sin(half).toFloat(), 0f, 0f, cos(half).toFloat()))
        val projection = SpatialMath.calculateProjection(matrix)

        val foot = SpatialMath.projectPoint(30f, -40f, 0f, projection, center)
        val top = SpatialMath.projectPoint(30f, -40f, 50f, projection, center)
        assertEquals(230f, foot.x, 0.01f)
        // Tilt 60 gives cos 0.5, so -40 shrinks to -20 and y is 280; height 50 then lifts the top
        // by about 43.3.
        assertEquals(300f - 40f * 0.5f, foot.y, 0.01f)
        assertEquals(foot.x, top.x, 0.01f)
        assertTrue(top.y < foot.y)
    }
}
