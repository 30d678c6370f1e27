/*
 * Drives the real activity end to end through Phone under Robolectric, on a tall 400 by 1000 dp
 * screen. Each test reaches the list through the permission button, then feeds GNSS status, fixes
 * or orientation. It asserts on visible text, drawn pictures or the files written by export.
 */
package com.branenor.youarehere

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.branenor.youarehere.phone.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MainActivityTest {
    @get:Rule
    val screen = createEmptyComposeRule()

    @get:Rule
    val files = TemporaryFolder()

    /**
     * Built on first use inside a test, not when the test instance is made.
     */
    private val phone by lazy { Phone(screen) }

    /**
     * Shortest path to the list; a receiver model must be set before this, since it is read when
     * the list first shows.
     */
    private fun startGranted() {
        phone.start()
        phone.tap("Grant Permission")
        phone.answerPermission(true)
    }

    /**
     * The unmerged tree finds text inside merged clickable cards; assertIsDisplayed also fails for
     * nodes off screen.
     */
    private fun shows(text: String) = screen.onNodeWithText(text, useUnmergedTree = true).assertIsDisplayed()

    /**
     * Substring matching makes lacks("Altitude:") reject any line such as "Altitude: 35.0 meters".
     */
    private fun lacks(text: String) = screen.onNodeWithText(text, substring = true).assertDoesNotExist()

    /** The satellite labels on the screen, top to bottom. */
    private fun labels() = phone.visibleText().filter { it.matches(Regex("[A-Z?]\\d+")) }

    @Test
    fun permissionDeniedKeepsTheButtonAndGrantedShowsTheList() {
        phone.start()
        phone.tap("Grant Permission")
        // A denial must leave the button usable for a second request.
        phone.answerPermission(false)
        shows("Grant Permission")
        lacks("Visible Satellites")

        phone.tap("Grant Permission")
        phone.answerPermission(true)
        lacks("Grant Permission")
        shows("Visible Satellites: 0")
        shows("Acquiring GNSS Almanac...")
        shows("Identifying GNSS Satellites...")
    }

    @Test
    fun positionPanelShowsAltitudeAndAccuracyOnlyWhenTheFixHasThem() {
        phone.model("Test receiver")
        startGranted()
        // Altitude and accuracy are set on the Location only when passed, so the second fix has
        // neither and both lines must disappear.
        phone.fix(48.8584, 2.2945, altitude = 35.0, accuracy = 4.5f)
        shows("Latitude: 48.8584")
        shows("Longitude: 2.2945")
        shows("Altitude: 35.0 meters")
        shows("Accuracy: ±4.5 meters")
        shows("Test receiver")
        lacks("Acquiring GNSS Almanac...")

        phone.fix(10.0, 20.0)
        shows("Latitude: 10.0")
        lacks("Altitude:")
        lacks("Accuracy:")
    }

    @Test
    fun satelliteListSortsByTheChosenChip() {
        startGranted()
        // Entries are label, C/N0, elevation, azimuth.
        phone.satellites("G12 30 50 10", "R7 45 20 300", "E11 20 80 100")
        shows("Visible Satellites: 3")
        // Default is elevation, highest first: E11 at 80, G12 at 50, R7 at 20.
        assertEquals(listOf("E11", "G12", "R7"), labels())
        phone.tap("Signal")
        // Signal, strongest first: R7 at 45, G12 at 30, E11 at 20.
        assertEquals(listOf("R7", "G12", "E11"), labels())
        phone.tap("Azimuth")
        // Azimuth, smallest first: G12 at 10, E11 at 100, R7 at 300.
        assertEquals(listOf("G12", "E11", "R7"), labels())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sundialAndSkyMapTurnWithTheDevice() {
        startGranted()
        phone.satellites("G12 30 50 10", "R7 45 20 300")
        // Needs native graphics; only inequality is checked, not what is drawn.
        val flatNorth = phone.picture()
        // Heading 90 with pitch -40 raises the top edge and faces east, which must change the
        // sundial.
        phone.orientation(90.0, -40.0)
        assertFalse(flatNorth.sameAs(phone.picture()))

        phone.tap("View Sky Map →")
        val skyEast = phone.picture()
        phone.back()
        phone.orientation(0.0, 0.0)
        phone.tap("View Sky Map →")
        // The sky map facing east must differ from the one facing north when flat.
        assertFalse(skyEast.sameAs(phone.picture()))
    }

    @Test
    fun skyMapListsSignalsStrongestFirstAndBackReturns() {
        startGranted()
        phone.satellites("G12 30 50 200", "R7 45 20 300", "E11 20 80 100")
        phone.orientation(45.0, -30.0)
        phone.tap("View Sky Map →")
        shows("Signal Strength (C/N0)")
        // C/N0 45, 30, 20 gives R7, G12, E11 in the sky map's signal list.
        assertEquals(listOf("R7", "G12", "E11"), labels())

        // Both the top bar's Back and the system back must return to the list.
        phone.tap("Back")
        shows("Visible Satellites: 3")
        phone.tap("View Sky Map →")
        phone.back()
        shows("Visible Satellites: 3")
    }

    @Test
    fun bothListsOpenTheDetailsAndBackReturnsWhereItCameFrom() {
        startGranted()
        phone.satellites("G12 30 50 200", "R7 45 20 300")
        // The detail prints the raw floats 45.0, 20.0 and 300.0.
        phone.tap("R7")
        shows("Russian GLONASS")
        shows("Signal (C/N0): 45.0 dB-Hz")
        shows("Elevation: 20.0°")
        shows("Azimuth: 300.0°")
        phone.back()
        shows("Visible Satellites: 2")

        phone.tap("View Sky Map →")
        phone.tap("G12")
        shows("US GPS")
        shows("Elevation: 50.0°")
        // A detail opened from the sky map returns there, not to the list.
        phone.tap("Back")
        shows("Signal Strength (C/N0)")
    }

    @Test
    fun exportWritesTheKmlToTheChosenFile() {
        startGranted()
        phone.satellites("G5 40 0 90", "E11 30 90 0")

        // No fix yet: the waiting document.
        phone.tap("Export KML")
        val waiting = files.newFile("waiting.kml")
        phone.answerPicker(waiting)
        assertTrue(waiting.readText().contains("<name>Waiting for Location Lock</name>"))

        phone.fix(10.0, 20.0, altitude = 100.0)
        phone.tap("Export KML")
        val request = phone.pickerRequest()!!
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // The suggested name is GNSS_ with eight digits, an underscore, six digits and .kml.
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("GNSS_\\d{8}_\\d{6}\\.kml")))
        val kml = files.newFile("sky.kml")
        phone.answerPicker(kml)
        val text = kml.readText()
        assertTrue(text.contains("<name>You Are Here</name>"))
        assertTrue(text.contains("<coordinates>20.0,10.0,100.0</coordinates>"))
        assertTrue(text.contains("<name>US GPS (1 sats)</name>"))
        assertTrue(text.contains("<name>EU Galileo (1 sats)</name>"))

        // Takes the first Point after the named SVID and splits its longitude, latitude, altitude.
        fun point(svid: Int) = Regex("<name>SVID $svid</name>.*?<Point>.*?<coordinates>([^<]+)</coordinates>", RegexOption.DOT_MATCHES_ALL)
            .find(text)!!.groupValues[1].split(',').map { it.toDouble() }
        // G5 at elevation 0 and azimuth 90 lies on the horizon due east, so only longitude grows
        // past the fix's 20.
        val (eastLng, eastLat, eastAlt) = point(5)
        assertTrue(eastLng > 20.0)
        assertEquals(10.0, eastLat, 1e-9)
        assertEquals(100.0, eastAlt, 1e-6)
        // E11 at elevation 90 sits straight above the fix: 100 m altitude plus 500000 gives
        // 500100.
        val (upLng, upLat, upAlt) = point(11)
        assertEquals(20.0, upLng, 1e-9)
        assertEquals(10.0, upLat, 1e-9)
        assertEquals(500100.0, upAlt, 1e-6)

        // A cancelled picker writes nothing.
        phone.tap("Export KML")
        phone.answerPicker(null)
        // The cancelled picker adds no file and leaves sky.kml unchanged.
        assertEquals(setOf("waiting.kml", "sky.kml"), files.root.list()!!.toSet())
        assertEquals(text, kml.readText())
    }
}
