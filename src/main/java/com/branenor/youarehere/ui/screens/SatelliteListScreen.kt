/*
 * Builds the main Compose screen. It shows a location summary card, a satellite-count card that
 * opens the sky map, sort chips and a list of satellites, plus a floating button that writes the
 * current GNSS state to a KML document picked through the system file picker. The screen only
 * reads the GnssState and OrientationState it is given; the only state it keeps itself is the
 * chosen sort option and the hardware model string it remembers. Taps on a row or on the sky map
 * card go back to the caller through the two callbacks. MiniSundial, shown in the top bar, turns
 * the heading and rotation matrix into a small perspective drawing of a horizon ring, a compass
 * cross and a gnomon.
 */
package com.branenor.youarehere.ui.screens

import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branenor.youarehere.GnssState
import com.branenor.youarehere.OrientationState
import com.branenor.youarehere.Satellite
import com.branenor.youarehere.SpatialMath
import com.branenor.youarehere.utils.generateKmlData
import java.io.FileNotFoundException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Line thickness for every circle, path and line MiniSundial draws; that composable converts it to
 * pixels with the current density.
 */
private val strokeWidth = 2.dp

/**
 * The opt-in is needed because CenterAlignedTopAppBar is marked experimental in Material 3. Every
 * new GnssState or OrientationState passed in recomposes the screen, and the remembered values
 * below recompute only when their keys change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SatelliteListScreen(
    gnssState: GnssState,
    orientation: OrientationState,
    onSatelliteClick: (Satellite) -> Unit,
    onSkyMapClick: () -> Unit
) {
    val context = LocalContext.current
    // A null uri means the picker was cancelled and nothing is written. A document that cannot be
    // opened or written is reported to the user.
    val writeKmlLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml")
    ) { uri ->
        uri?.let {
            // Failures while opening and while writing both go to the one catch. A null stream
            // from openOutputStream becomes a FileNotFoundException, so that case also ends in the
            // toast.
            try {
                // The nested use blocks close the writer and the stream even when generateKmlData
                // or write throws.
                context.contentResolver.openOutputStream(it)?.use { outputStream ->
                    OutputStreamWriter(outputStream).use { writer ->
                        writer.write(generateKmlData(gnssState))
                    }
                } ?: throw FileNotFoundException("No stream for $it")
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "KML export failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Keyed on the context, so the system service is queried once per context and not on every
    // recomposition. The result is null when there is no LocationManager, or when the model name
    // is blank or is the literal text "null". The card below then leaves the line out.
    val gnssModelName = remember(context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val name = lm?.gnssHardwareModelName
        if (lm == null || name.isNullOrBlank() || name == "null") {
            null
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // GnssCapabilities.getGnssSignalTypes only exists from API 34, hence the version
                // gate. Each signal type maps to true or false by carrier frequency, and the
                // distinct count is 2 only when both sides are present. For example, L1 at 1575.42
                // MHz gives true and L5 at 1176.45 MHz gives false, so the count is 2 and the
                // suffix is added. An L1-only list gives 1, and an empty list gives 0; both keep
                // the plain name.
                val caps = lm.gnssCapabilities
                // Dual-band: signal types both in the upper L band (L1/E1/B1, above 1.5 GHz) and in
                // a lower one (L2/L5/E5/B2/E6).
                if (caps.gnssSignalTypes.map { it.carrierFrequencyHz > 1.5e9 }.distinct().size == 2) {
                    "$name | Dual-Band Supported"
                } else {
                    name
                }
            } else {
                name
            }
        }
    }

    // Plain remember, not rememberSaveable, so the choice goes back to ELEVATION when the activity
    // is recreated.
    var sortOption by remember { mutableStateOf(SortOption.ELEVATION) }
    // Keyed on both the list instance and the option. A new satellite list or a chip tap produces
    // a freshly sorted copy, and the incoming list is left as it is.
    val sortedSatellites = remember(gnssState.satellites, sortOption) {
        when (sortOption) {
            // Highest elevation first, so satellites near the zenith head the list. The sorts are
            // stable, so ties keep the order they arrived in.
            SortOption.ELEVATION -> gnssState.satellites.sortedByDescending { it.elevation }
            // Strongest carrier-to-noise density first.
            SortOption.SIGNAL -> gnssState.satellites.sortedByDescending { it.cn0DbHz }
            // Ascending azimuth, so the list runs clockwise from north.
            SortOption.AZIMUTH -> gnssState.satellites.sortedBy { it.azimuth }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = Modifier.height(8.dp))
                        MiniSundial(orientation, Modifier.size(72.dp))
                    }
                }
            )
        },
        floatingActionButton = {
            if (gnssState.satellites.isNotEmpty()) {
                // The button is only composed while at least one satellite is reported, so an
                // export always has satellites to write. The timestamp uses the device's time zone
                // and default locale. launch only suggests the file name; the user can rename it,
                // and the chosen uri arrives in the launcher callback above.
                ExtendedFloatingActionButton(
                    onClick = {
                        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                        writeKmlLauncher.launch("GNSS_$timestamp.kml")
                    },
                    icon = { Icon(Icons.Default.Add, contentDescription = "Export KML") },
                    text = { Text("Export KML") }
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "A discovery tool for GNSS data, with KML output.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "© 2026 Alex Example",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall
            )

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "You Are Here",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Without a fix, the card shows the acquiring message instead. The hardware
                    // model line is also only shown once a location exists.
                    gnssState.location?.let { loc ->
                        Text("Latitude: ${loc.latitude}")
                        Text("Longitude: ${loc.longitude}")
                        // Android Location reports altitude and accuracy only when their has-flags
                        // are set. Each line is skipped when its flag is false, so a reading of 0
                        // is never shown as if it were real.
                        if (loc.hasAltitude()) {
                            Text("Altitude: ${loc.altitude} meters")
                        }
                        if (loc.hasAccuracy()) {
                            Text("Accuracy: ±${loc.accuracy} meters")
                        }
                        if (!gnssModelName.isNullOrBlank()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = gnssModelName,
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.6f)
                            )
                        }
                    } ?: run {
                        Column {
                            Text(
                                "Acquiring GNSS Almanac...",
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                                color = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                            Text(
                                "Awaiting direct satellite lock. For fastest results, ensure you have a clear, unobstructed view of the sky.",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                            )
                        }
                    }
                }
            }

            // The whole card is the tap target for the sky map, not just the arrow text.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
                    .clickable { onSkyMapClick() },
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                )
            ) {
                Row(
                    modifier = Modifier.padding(16.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Counts every entry in the satellite list, whether or not the entry is used
                    // in the fix.
                    Text(
                        text = "Visible Satellites: ${gnssState.satellites.size}",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "View Sky Map →",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text("Sort by:", modifier = Modifier.align(Alignment.CenterVertically), style = MaterialTheme.typography.labelMedium)
                // One chip per SortOption entry, in declaration order. A tap updates sortOption,
                // which changes a key of the sortedSatellites remember and re-sorts the list.
                SortOption.entries.forEach { option ->
                    FilterChip(
                        selected = sortOption == option,
                        onClick = { sortOption = option },
                        label = { Text(option.label) }
                    )
                }
            }

            // An empty list shows a spinner instead of rows; the export button is hidden in the
            // same case.
            if (sortedSatellites.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        strokeWidth = 3.dp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Identifying GNSS Satellites...",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // No key is given, so rows are keyed by position. After a re-sort, any per-row
                    // state stays with its index, not with the satellite.
                    items(
                        items = sortedSatellites
                    ) { sat ->
                        SatelliteItem(sat, onSatelliteClick)
                    }
                }
            }
        }
    }
}

@Composable
fun MiniSundial(orientation: OrientationState, modifier: Modifier = Modifier) {
    val primaryColor = MaterialTheme.colorScheme.primary
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface
    val outlineColor = MaterialTheme.colorScheme.outline
    val density = LocalDensity.current
    val strokePx = with(density) { strokeWidth.toPx() }

    // Holds an unwrapped heading that can run past 0 and 360. This lets the spring move across
    // north the short way instead of jumping back through 180. It is seeded once from the first
    // heading.
    val continuousHeading = remember { mutableFloatStateOf(orientation.heading) }

    // Runs again every time the reported heading changes. The body does not suspend, so each run
    // finishes before the next one starts.
    LaunchedEffect(orientation.heading) {
        val currentHeading = continuousHeading.floatValue
        val targetHeading = orientation.heading

        // Brings the stored value into 0 to 360 even when it is negative. For example, -370 % 360
        // gives -10, adding 360 gives 350, and % 360 keeps 350.
        val normalizedCurrent = (currentHeading % 360f + 360f) % 360f

        // Turn the shortest way so the dial never spins all the way round at the 0/360 wrap
        var delta = targetHeading - normalizedCurrent
        // Example: a stored value of 710 normalizes to 350, and a target of 10 gives a delta of
        // -340. That delta becomes 20, so the stored value moves to 730 and the dial turns 20
        // degrees instead of 340.
        if (delta > 180f) delta -= 360f
        if (delta < -180f) delta += 360f

        continuousHeading.floatValue = continuousHeading.floatValue + delta
    }

    // The spring animates toward the unwrapped value. Later code uses it only through cos and sin,
    // so 730 draws the same as 10.
    val animatedHeading by animateFloatAsState(
        targetValue = continuousHeading.floatValue,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 200f),
        label = "Heading"
    )

    // Recomputed on every composition from the current rotation matrix, then passed unchanged to
    // every projectPoint call below.
    val projection = SpatialMath.calculateProjection(orientation.rotationMatrix)

    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Inset by half the stroke so the outline stays inside the canvas. For example, at 72
            // dp and a density of 2 the canvas is 144 px and the stroke is 4 px, which gives a
            // radius of 70 px.
            val radiusPixels = (size.minDimension / 2f) - (strokePx / 2f)

            // Turns a compass bearing at a given distance into a point on the ground plane, z = 0.
            // The animated heading is subtracted so the dial turns against the device's rotation.
            // The extra -90 puts bearing 0 at heading 0 on local (0, -distance), because cos(-90°)
            // is 0 and sin(-90°) is -1.
            fun getProjectedGroundPoint(angleDeg: Float, distance: Float): Offset {
                val angleRad = Math.toRadians((angleDeg - animatedHeading - 90f).toDouble()).toFloat()
                val localX = distance * cos(angleRad)
                val localY = distance * sin(angleRad)
                val localZ = 0f
                return SpatialMath.projectPoint(localX, localY, localZ, projection, center)
            }

            drawCircle(
                color = outlineColor,
                radius = radiusPixels,
                center = center,
                style = Stroke(width = strokePx)
            )

            val horizonPath = Path()
            // The range 0..36 is inclusive, so 37 points are made every 10 degrees and the last
            // one repeats the first at 360. close then seals the ring.
            for (i in 0..36) {
                val angle = i * 10f
                val pt = getProjectedGroundPoint(angle, radiusPixels)
                if (i == 0) horizonPath.moveTo(pt.x, pt.y)
                else horizonPath.lineTo(pt.x, pt.y)
            }
            horizonPath.close()

            drawPath(
                path = horizonPath,
                color = onSurfaceColor.copy(alpha = 0.3f),
                style = Stroke(width = strokePx)
            )

            // The four cardinal points at full radius, used for the faint north–south and
            // west–east cross lines.
            val nP = getProjectedGroundPoint(0f, radiusPixels)
            val sP = getProjectedGroundPoint(180f, radiusPixels)
            val eP = getProjectedGroundPoint(90f, radiusPixels)
            val wP = getProjectedGroundPoint(270f, radiusPixels)

            drawLine(onSurfaceColor.copy(alpha = 0.2f), nP, sP, strokeWidth = strokePx)
            drawLine(onSurfaceColor.copy(alpha = 0.2f), wP, eP, strokeWidth = strokePx)

            // The gnomon is 80% of the radius, so its base point innerNP falls inside the horizon
            // ring.
            val gnomonLen = radiusPixels * 0.8f
            val innerNP = getProjectedGroundPoint(0f, gnomonLen)
            
            // Uses the same angle formula as getProjectedGroundPoint at bearing 0, so the shadow
            // tip sits straight above innerNP.
            val angRad = Math.toRadians((0f - animatedHeading - 90f).toDouble()).toFloat()
            val localX = gnomonLen * cos(angRad)
            val localY = gnomonLen * sin(angRad)
            // The tip sits above the ground plane, as high as the gnomon is long
            val localZ = gnomonLen
            val shadowTip = SpatialMath.projectPoint(localX, localY, localZ, projection, center)
            
            // Draws the three sides of the gnomon triangle, from faintest to solid: the ground
            // edge from the centre to innerNP, the vertical edge up to the tip, and the slanted
            // edge from the centre to the tip.
            drawLine(primaryColor.copy(alpha = 0.4f), center, innerNP, strokeWidth = strokePx)
            drawLine(primaryColor.copy(alpha = 0.7f), innerNP, shadowTip, strokeWidth = strokePx)
            drawLine(primaryColor, center, shadowTip, strokeWidth = strokePx)
        }
    }
}
