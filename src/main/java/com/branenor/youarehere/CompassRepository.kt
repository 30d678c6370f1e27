/*
 * Turns rotation-vector sensor events into a stream of OrientationState values with a smoothed
 * compass heading. Each collection of the flow registers its own listener at UI rate and removes
 * it when collection ends. The filter state is held on the repository instance, so every collector
 * and every call to the flow shares it. Pitch and roll pass through unsmoothed in radians. The
 * heading comes out in degrees from 0 up to 360.
 */
package com.branenor.youarehere

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class CompassRepository(private val sensorManager: SensorManager) {
    // For the Low Pass Filter (Smoothing)
    private var smoothedSin = 0f
    /**
     * Both start at zero. The first sample therefore gives 0.1·sin and 0.1·cos, and atan2 of that
     * still gives the exact first azimuth, because only the direction of the vector matters.
     */
    private var smoothedCos = 0f
    private val alpha = 0.1f // Lower = more smoothing (but more lag)

    fun getRotationVectorUpdates(): Flow<OrientationState> = callbackFlow {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                event?.let {
                    if (it.sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
                        val rotationMatrix = FloatArray(9)
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, it.values)
                        
                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(rotationMatrix, orientation)
                        
                        val azimuthRad = orientation[0]
                        val pitchRad = orientation[1]
                        val rollRad = orientation[2]

                        // --- Circular Low Pass Filter ---
                        val sinAz = sin(azimuthRad)
                        val cosAz = cos(azimuthRad)

                        // Averaging the unit vector instead of the angle avoids the wrap at north.
                        // Averaging 350° and 10° directly gives 180°, but their sine/cosine
                        // average points to 0°. With alpha 0.1, a steady input reaches 1 − 0.9ⁿ of
                        // its value after n events.
                        smoothedSin = (alpha * sinAz) + ((1f - alpha) * smoothedSin)
                        smoothedCos = (alpha * cosAz) + ((1f - alpha) * smoothedCos)

                        // atan2 returns a value in −π..π, so negative headings appear west of
                        // north until the next line shifts them.
                        var smoothedAzimuth = atan2(smoothedSin.toDouble(), smoothedCos.toDouble()).toFloat()
                        // For example, −90° + 360 = 270, which gives 270. And 90° + 360 = 450,
                        // which % 360 brings back to 90.
                        smoothedAzimuth = (Math.toDegrees(smoothedAzimuth.toDouble()).toFloat() + 360f) % 360f

                        // A new matrix is allocated for each event, so an emitted one is never
                        // overwritten later. trySend does not block the sensor thread, and its
                        // result is ignored.
                        trySend(OrientationState(smoothedAzimuth, pitchRad, rollRad, rotationMatrix))
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        
        // This suspends until the collector cancels. Unregistering here stops sensor delivery for
        // this collection only.
        awaitClose {
            sensorManager.unregisterListener(listener)
        }
    }
}
