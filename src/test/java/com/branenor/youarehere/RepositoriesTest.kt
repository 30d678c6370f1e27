/*
 * Tests the two repositories directly against Robolectric's location and sensor services. Each
 * flow is collected while Phone feeds events, and the emitted states are then checked in order.
 */
package com.branenor.youarehere

import android.content.Context
import android.hardware.SensorManager
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.branenor.youarehere.phone.Phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    @get:Rule
    val screen = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Unconfined runs the collector at once on this thread up to its first suspension, so it is
     * listening before feed runs and records each emission as it happens; cancel ends it before
     * the list is returned.
     */
    private fun <T> collect(flow: Flow<T>, feed: () -> Unit): List<T> {
        val values = mutableListOf<T>()
        val job = CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { values += it } }
        feed()
        job.cancel()
        return values
    }

    @Test
    fun gnssUpdatesPairTheSatellitesWithTheLatestFix() {
        // Made before the repository, since its constructor enables the GPS provider and adds the
        // rotation sensor.
        val phone = Phone(screen)
        val repository = GnssRepository(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val states = collect(repository.getGnssUpdates()) {
            phone.satellites("G12 41.5 62 45", "R7 28 40 200")
            phone.fix(51.5, -0.1)
        }

        // The status arrives before the fix, so the first state has satellites but no location,
        // and the last keeps them once the fix comes.
        val beforeFix = states.first()
        assertNull(beforeFix.location)
        // Constellations 1 and 3 are GnssStatus's GPS and GLONASS constants.
        assertEquals(listOf(Satellite(12, 1, 41.5f, 62f, 45f), Satellite(7, 3, 28f, 40f, 200f)), beforeFix.satellites)
        val last = states.last()
        assertEquals(beforeFix.satellites, last.satellites)
        assertEquals(51.5, last.location!!.latitude, 0.0)
        assertEquals(-0.1, last.location!!.longitude, 0.0)
    }

    @Test
    fun headingFollowsTheDeviceAndIsSmoothedTheShortWayAcrossNorth() {
        val phone = Phone(screen)
        val repository = CompassRepository(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val flow = repository.getRotationVectorUpdates()
        val states = collect(flow) {
            phone.orientation(90.0, 0.0)
            phone.orientation(350.0, 0.0)
        }
        assertEquals(90f, states.first().heading, 0.5f)
        assertEquals(350f, states.last().heading, 0.5f)

        // The filter keeps its state between collections, so this starts from 350.
        val acrossNorth = collect(flow) {
            phone.orientation(10.0, 0.0)
        }
        assertEquals(10f, acrossNorth.last().heading, 0.5f)
        // Every step must stay within 349.5 to 360 or 0 to 10.5, so the smoothing crossed north by
        // 20 degrees instead of sweeping back through 180.
        for (state in acrossNorth) {
            assertTrue("${state.heading}", state.heading in 0f..10.5f || state.heading in 349.5f..<360f)
        }
    }
}
