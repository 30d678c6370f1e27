/*
 * Draws a sky map of the satellites in GnssState, tilted by the device orientation, above a list
 * of their signal strengths. GlobalSkyMapScreen smooths the compass heading into Compose state and
 * passes it, with the GNSS and orientation state, to SkyMapCanvas. SkyMapCanvas builds one
 * projection from the rotation matrix per composition and sends every ring, axis, label and
 * satellite point through SpatialMath.projectPoint. Below the map, a lazy list shows satellites
 * sorted strongest C/N0 first; tapping a row calls onNavigateToDetail with that satellite's svid
 * and constellation.
 */
package com.branenor.youarehere.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.branenor.youarehere.GnssState
import com.branenor.youarehere.OrientationState
import com.branenor.youarehere.SpatialMath
import com.branenor.youarehere.utils.getConstellationPrefix

import kotlin.math.cos
import kotlin.math.sin

// The main screen that displays the 2D Sky Map and signal strength bars for all satellites.
// It allows the user to pitch the map to visualize satellite elevation.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlobalSkyMapScreen(
    gnssState: GnssState,
    orientation: OrientationState,
    onBack: () -> Unit,
    onNavigateToDetail: (Int, Int) -> Unit
) {
    // Sensor noise gets smoothed out using a low-pass filter so the map doesn't vibrate.
    var smoothedHeading by remember { mutableFloatStateOf(orientation.heading) }

    // Keyed on the raw heading, so each new reading restarts the effect and moves smoothedHeading
    // one step toward it. smoothedHeading is never wrapped, so it can grow past 360 or below 0 and
    // the map turns smoothly across north.
    LaunchedEffect(orientation.heading) {
        val rawHeading = orientation.heading
        // Wraps the accumulated heading into 0 to 360 for the comparison; Kotlin's % keeps the
        // sign of the dividend, so -10 % 360 is -10, and adding 360 gives 350.
        var current = smoothedHeading % 360f
        if (current < 0) current += 360f

        // Folds the difference into the range -180 to 180 so smoothing takes the short way round.
        // Example: current 350, raw 10 gives diff -340, which becomes +20.
        var diff = rawHeading - current
        if (diff > 180f) diff -= 360f
        else if (diff < -180f) diff += 360f

        // Each change of the raw heading closes 15% of the gap. In the example above, 0.15 × 20 =
        // 3, so smoothedHeading goes from 350 to 353 instead of swinging back through 180.
        val alpha = 0.15f
        smoothedHeading += alpha * diff
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // aspectRatio(1f) keeps the map square, so the canvas width and height match and the
            // rings come out round before projection.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                    .padding(16.dp)
            ) {
                // Pass smoothed heading to canvas for visual rotation
                SkyMapCanvas(gnssState, orientation, smoothedHeading, Modifier.fillMaxSize())
            }

            Spacer(modifier = Modifier.height(16.dp))

            // weight(1f) gives the card all the column height left under the square map, and the
            // LazyColumn inside fills it.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Signal Strength (C/N0)",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    
                    // Re-sorted only when the satellites value changes, not on every recomposition
                    // caused by heading updates.
                    val sortedSatellites = remember(gnssState.satellites) {
                        gnssState.satellites.sortedByDescending { it.cn0DbHz }
                    }

                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        items(sortedSatellites) { satellite ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Arguments go in the order svid, then constellation,
                                        // matching the (Int, Int) callback.
                                        onNavigateToDetail(satellite.svid, satellite.constellation)
                                    }
                                    .padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The label is the constellation prefix followed by svid; the same
                                // text is drawn beside the dot on the map.
                                Text(
                                    text = "${getConstellationPrefix(satellite.constellation)}${satellite.svid}",
                                    modifier = Modifier.width(48.dp),
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold
                                )
                                // toInt truncates, so 37.9 dB-Hz shows as 37.
                                Text(
                                    text = satellite.cn0DbHz.toInt().toString(),
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.width(32.dp),
                                    textAlign = TextAlign.End
                                )
                                
                                Spacer(modifier = Modifier.width(8.dp))
                                
                                // Horizontal bar representing signal strength
                                val fillFraction = ((satellite.cn0DbHz - 10f) / 40f).coerceIn(0f, 1f)
                                // The track fills the row width left after the fixed 48 dp and 32
                                // dp labels. fillFraction maps 10–50 dB-Hz onto 0–1, for example
                                // 30 gives 0.5, and values outside that range are clamped.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(12.dp)
                                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                                ) {
                                    // The alpha floor of 0.3 keeps short bars visible. At a
                                    // fraction of 0 the bar has no width anyway.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxHeight()
                                            .fillMaxWidth(fillFraction)
                                            .background(
                                                color = MaterialTheme.colorScheme.primary.copy(alpha = fillFraction.coerceAtLeast(0.3f)),
                                                shape = RoundedCornerShape(6.dp)
                                            )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// This Composable handles the actual drawing of the Sky Map. It interacts directly
// with Compose's Canvas drawing scope to render vector graphics like lines, circles, and paths.
// This is a pseudo-3D projection using the device's 3D Orientation RotationMatrix.
@Composable
fun SkyMapCanvas(
    gnssState: GnssState,
    orientation: OrientationState,
    continuousHeading: Float,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    // Theme colors and styles are read here because MaterialTheme is only readable in composable
    // scope, not inside the Canvas draw lambda.
    val primaryColor = MaterialTheme.colorScheme.primary
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface
    val labelSmallStyle = MaterialTheme.typography.labelSmall.copy(color = onSurfaceColor)

    // Calculate the 3D-to-2D projection using utility class
    val projection = SpatialMath.calculateProjection(orientation.rotationMatrix)

    // Everything below is in pixels of the draw scope; the screen's smoothed heading drives
    // rotation, while the projection handles tilt.
    Canvas(modifier = modifier) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // 80% of the half-size leaves room for the compass letters drawn 20 px outside the rim.
        val radius = (size.minDimension / 2f) * 0.8f

        // Helper to get geographic ground point relative to device North
        fun getGroundPoint(absoluteAzimuth: Float, r: Float): Offset {
            // Subtracting the heading rotates the map so the direction the device faces is at the
            // top. The extra -90° moves azimuth 0 from the +x axis to straight up: with heading 0,
            // azimuth 0 gives angle -90°, which is (0, -r), up on screen, and azimuth 90 gives (r,
            // 0), to the right.
            val localRelativeDeg = absoluteAzimuth - continuousHeading
            val finalCanvasAngleDeg = localRelativeDeg - 90f
            val finalCanvasAngleRad = Math.toRadians(finalCanvasAngleDeg.toDouble()).toFloat()
            val x = r * cos(finalCanvasAngleRad)
            val y = r * sin(finalCanvasAngleRad)
            return SpatialMath.projectPoint(x, y, 0f, projection, center)
        }

        // Render Elevation Rings
        val ringElevations = listOf(0.5f, 1.0f)
        // Ring radii follow the satellite mapping r = radius × (1 − elevation/90), so the 0.5 ring
        // marks 45° elevation and the 1.0 ring marks the horizon.
        ringElevations.forEach { factor ->
            val ringR = radius * factor
            val path = Path()
            // Draw a geographic circle using 10-degree segments
            for (i in 0..36) {
                val az = i * 10f
                val pt = getGroundPoint(az, ringR)
                if (i == 0) {
                    path.moveTo(pt.x, pt.y)
                } else {
                    path.lineTo(pt.x, pt.y)
                }
            }
            path.close()
            drawPath(
                path = path,
                color = onSurfaceColor.copy(alpha = 0.2f),
                style = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)))
            )
        }

        // Render Horizon Bounds (N, S, E, W)
        val ptN = getGroundPoint(0f, radius)
        // All four points lie on the outer ring at ground level, so the axis lines tilt and rotate
        // with the rings.
        val ptS = getGroundPoint(180f, radius)
        val ptE = getGroundPoint(90f, radius)
        val ptW = getGroundPoint(270f, radius)

        // Vertical line (N-S)
        drawLine(onSurfaceColor.copy(alpha = 0.25f), ptN, ptS, 2f)
        // Horizontal line (W-E)
        drawLine(onSurfaceColor.copy(alpha = 0.25f), ptW, ptE, 2f)

        // Map Labels: Labels follow the boundary perimeter
        val labelOffset = 20f
        val labelR = radius + labelOffset

        // The projected point is the text's top-left corner, so each letter extends right and down
        // from its point on the 20 px outer circle.
        drawText(textMeasurer, "N", topLeft = getGroundPoint(0f, labelR), style = labelSmallStyle)
        drawText(textMeasurer, "S", topLeft = getGroundPoint(180f, labelR), style = labelSmallStyle)
        drawText(textMeasurer, "E", topLeft = getGroundPoint(90f, labelR), style = labelSmallStyle)
        drawText(textMeasurer, "W", topLeft = getGroundPoint(270f, labelR), style = labelSmallStyle)

        // User Center Node
        drawCircle(color = onSurfaceColor, radius = 8f, center = center)
        // The dot and caption use the raw canvas center without projection; the caption sits 12 px
        // right of and below it.
        drawText(textMeasurer, "You Are Here", topLeft = Offset(center.x + 12f, center.y + 12f), style = labelSmallStyle)

        // Render satellites
        gnssState.satellites.forEach { satellite ->
            // Compute satellite location in 3D world coordinates
            val localRelativeDeg = satellite.azimuth - continuousHeading
            // Same angle as in getGroundPoint, but kept as a Double for the cos and sin calls
            // below.
            val finalCanvasAngleDeg = localRelativeDeg - 90f
            val finalCanvasAngleRad = Math.toRadians(finalCanvasAngleDeg.toDouble())

            // Higher satellites move toward the center: 0° elevation sits on the outer ring, 90°
            // at the center, and 30° at two-thirds of the radius.
            val r = radius * (1f - (satellite.elevation / 90f))
            val x = cos(finalCanvasAngleRad).toFloat() * r
            val y = sin(finalCanvasAngleRad).toFloat() * r
            
            // Elevation is the height (z) above the ground plane
            val z = radius * sin(Math.toRadians(satellite.elevation.toDouble())).toFloat()
            
            // The same x and y are projected twice, once lifted by z and once on the ground plane,
            // so the stem stands vertically over the satellite's ground position. For 30°
            // elevation, z = radius × sin 30° = half the radius.
            val satelliteOffset = SpatialMath.projectPoint(x, y, z, projection, center)
            val basePointOffset = SpatialMath.projectPoint(x, y, 0f, projection, center)

            // Dashed stem connecting horizon to satellite point
            drawLine(
                color = onSurfaceColor.copy(alpha = 0.3f),
                start = basePointOffset,
                end = satelliteOffset,
                strokeWidth = 2f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
            )

            // Satellite marker radius and opacity scaled by signal strength
            val signalFactor = ((satellite.cn0DbHz - 10f) / 40f).coerceIn(0.2f, 1f)
            // signalFactor is clamped to 0.2–1, so the dot radius ranges from 7.6 to 14 px; 30
            // dB-Hz gives 0.5, a 10 px radius and 50% opacity.
            val dotSize = signalFactor * 8f + 6f
            val dotAlpha = signalFactor

            drawCircle(
                color = primaryColor.copy(alpha = dotAlpha),
                radius = dotSize,
                center = satelliteOffset
            )

            // The label starts 8 px right of and 8 px above the dot center and fades with the same
            // alpha as the dot.
            drawText(
                textMeasurer = textMeasurer,
                text = "${getConstellationPrefix(satellite.constellation)}${satellite.svid}",
                topLeft = Offset(satelliteOffset.x + 8f, satelliteOffset.y - 8f),
                style = labelSmallStyle.copy(color = onSurfaceColor.copy(alpha = dotAlpha))
            )
        }
    }
}
