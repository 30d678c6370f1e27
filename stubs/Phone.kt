// Stand-in for the phone, not part of the app: it starts the real MainActivity under Robolectric
// and drives Robolectric's shadows of the GNSS receiver, the rotation sensor, the touch screen and
// the document picker. PhoneScript plays a script of these steps (see the README).
package com.branenor.youarehere.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssCapabilities
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.branenor.youarehere.MainActivity
import com.branenor.youarehere.utils.getConstellationPrefix
import java.io.File
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

class Phone(private val screen: ComposeTestRule) {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    lateinit var activity: Activity
    private var shots = 0
    private var toasts = 0

    init {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(sensorManager).addSensor(rotationSensor)
    }

    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.waitForIdle()
    }

    /** The receiver's model name, read when the satellite list first shows. */
    fun model(name: String) {
        shadowOf(locationManager).setGnssHardwareModelName(name)
        shadowOf(locationManager).setGnssCapabilities(GnssCapabilities.Builder().build())
    }

    /** Answers the open location permission request, as the system's permission dialog does. */
    fun answerPermission(grant: Boolean) {
        val request = nextRequest(PackageManager.ACTION_REQUEST_PERMISSIONS, "no permission was requested")
        val perms = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Grants or refuses every requested permission together, whereas the system dialog can
        // grant approximate location while refusing precise.
        if (grant) shadowOf(activity.application).grantPermissions(*perms)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        screen.waitForIdle()
    }

    private fun nextRequest(action: String, none: String) =
        shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == action } ?: error(none)

    /** Each entry: constellation prefix and svid (e.g. G12), C/N0, elevation, azimuth. */
    fun satellites(vararg entries: String) {
        val builder = GnssStatus.Builder()
        for (entry in entries) {
            val (label, cn0, elevation, azimuth) = entry.trim().split(Regex("\\s+"))
            val constellation = (1..7).firstOrNull { getConstellationPrefix(it) == label.take(1) }
                ?: error("unknown constellation in \"$label\"")
            // Ephemeris, almanac, used-in-fix and carrier-frequency flags are always false with
            // frequencies 0, whereas a real receiver reports them per satellite.
            builder.addSatellite(
                constellation, label.drop(1).toInt(), cn0.toFloat(), elevation.toFloat(), azimuth.toFloat(),
                false, false, false, false, 0f, false, 0f
            )
        }
        shadowOf(locationManager).simulateGnssStatus(builder.build())
        screen.waitForIdle()
    }

    fun fix(latitude: Double, longitude: Double, altitude: Double? = null, accuracy: Float? = null) {
        // One fix a second is what GnssRepository asks for.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // The Location carries altitude and accuracy only when given, while fixes from a real GNSS
        // receiver normally carry both.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            altitude?.let { this.altitude = it }
            accuracy?.let { this.accuracy = it }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(location)
        screen.waitForIdle()
    }

    /**
     * Heading in degrees from north; pitch in degrees as SensorManager.getOrientation gives it
     * (negative raises the top edge). Sent as rotation-vector events until the compass settles.
     */
    fun orientation(heading: Double, pitch: Double) {
        // The rotation about z by -heading after the one about x by -pitch, as a quaternion.
        val a = Math.toRadians(-heading) / 2
        val b = Math.toRadians(-pitch) / 2
        val values = floatArrayOf(
            (cos(a) * sin(b)).toFloat(), (sin(a) * sin(b)).toFloat(), (sin(a) * cos(b)).toFloat(),
            (cos(a) * cos(b)).toFloat(), 0f
        )
        // Repeats one unchanging reading 60 times, unlike a real rotation sensor, which streams
        // readings that vary with every movement.
        repeat(60) {
            val event = SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
            shadowOf(sensorManager).sendSensorEventToListeners(event)
        }
        screen.waitForIdle()
    }

    fun tap(text: String) {
        val matcher = hasText(text) or hasContentDescription(text)
        fun shown() = screen.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        // A row further down a list is scrolled to first, as a finger would.
        if (!shown()) runCatching { screen.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }
        if (!shown()) error("nothing on the screen shows \"$text\"")
        screen.onAllNodes(matcher, useUnmergedTree = true)[0].performClick()
        screen.waitForIdle()
    }

    fun back() {
        activity.onBackPressed()
        screen.waitForIdle()
    }

    /** The document the app asked the picker for, or null. */
    fun pickerRequest(): Intent? = shadowOf(activity).peekNextStartedActivityForResult()?.intent

    /** Answers the open document picker with a file, or cancels it when file is null. */
    fun answerPicker(file: File?) {
        val request = nextRequest(Intent.ACTION_CREATE_DOCUMENT, "no document picker is open")
        val data = file?.let { Intent().setData(Uri.fromFile(it.absoluteFile)) }
        shadowOf(activity).receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        screen.waitForIdle()
    }

    /** The visible text of the screen, one line a node, top to bottom. */
    fun visibleText(): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
            node.children.forEach(::walk)
        }
        screen.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        return lines
    }

    /** What the screen shows; needs Robolectric's native graphics. */
    fun picture(): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** Prints the visible text and writes a PNG of the screen; returns the PNG. */
    fun show(folder: File): File {
        println("---- screen ${++shots} ----")
        visibleText().forEach(::println)
        // A toast shown since the last screen.
        if (ShadowToast.shownToastCount() > toasts) println("(toast: ${ShadowToast.getTextOfLatestToast()})")
        toasts = ShadowToast.shownToastCount()
        folder.mkdirs()
        val png = File(folder, "screen-$shots.png")
        png.outputStream().use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(picture: $png)")
        return png
    }
}
