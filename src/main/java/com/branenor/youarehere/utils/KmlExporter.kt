/*
 * Builds a KML document as a string from one GNSS snapshot. It contains a placemark at the device
 * location and one folder per constellation, filled with satellite placemarks. Satellite points
 * are not real orbital positions: each is placed 500 km from the user along its azimuth and
 * elevation, using a flat metres-per-degree approximation. Folder names come from
 * getConstellationName.
 */
package com.branenor.youarehere.utils

import com.branenor.youarehere.GnssState
import com.branenor.youarehere.Satellite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

fun generateKmlData(state: GnssState): String {
    // Without a fix there is no anchor for the projection, so only a named, empty document is
    // returned.
    val loc = state.location ?: return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document><name>Waiting for Location Lock</name></Document></kml>"

    val userLat = loc.latitude
    val userLng = loc.longitude
    // A missing altitude falls back to 0, which is also the base height that every satellite
    // height is added to.
    val userAlt = if (loc.hasAltitude()) loc.altitude else 0.0

    val sb = StringBuilder()

    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
    sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n")
    sb.append("  <Document>\n")
    sb.append("    <name>You Are Here - Telemetry Snapshot</name>\n")
    sb.append("    <description>\n")
    sb.append("      <![CDATA[\n")
    // The timestamp uses the device's current time zone and default locale.
    sb.append("      Generated on ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}\n")
    sb.append("      Technical Note: Satellite positions are mathematically projected to a normalized 500km orbital sphere along their true line-of-sight azimuth and elevation. This artificial altitude facilitates 3D spatial visualization and 'laser beam' tethers within Earth-centric KML environments, as true MEO/GEO orbital altitudes (20,000km+) exceed standard local rendering scales.\n")
    sb.append("      ]]>\n")
    sb.append("    </description>\n\n")

    sb.append(
        """<Style id="user_target">
  <IconStyle>
    <color>ff0000ff</color>
    <scale>1.2</scale>
    <Icon><href>http://maps.google.com/mapfiles/kml/shapes/target.png</href></Icon>
  </IconStyle>
</Style>
<Style id="sat_node">
  <IconStyle>
    <color>ffffffff</color>
    <scale>0.8</scale>
    <Icon><href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png</href></Icon>
  </IconStyle>
  <LabelStyle>
    <scale>0.8</scale>
  </LabelStyle>
  <LineStyle>
    <color>AAFFBCD0</color>
    <width>3</width>
  </LineStyle>
</Style>

""")

    // trimIndent drops the blank first and last lines and the common indentation. Coordinates are
    // in longitude, latitude, altitude order, as KML requires.
    sb.append("\n        <Placemark>\n          <name>You Are Here</name>\n          <styleUrl>#user_target</styleUrl>\n          <Point>\n            <coordinates>$userLng,$userLat,${userAlt}</coordinates>\n          </Point>\n        </Placemark>\n    ".trimIndent())

    sb.append("\n\n")

    // groupBy keeps the order in which each constellation first appears in state.satellites, so
    // folders follow that order.
    val satsByType = state.satellites.groupBy { it.constellation }

    for ((type, sats) in satsByType) {
        val name = getConstellationName(type)

        sb.append("    <Folder>\n")
        sb.append("      <name>$name (${sats.size} sats)</name>\n")

        for (sat in sats) {
            val azRad = Math.toRadians(sat.azimuth.toDouble())
            val elRad = Math.toRadians(sat.elevation.toDouble())

            // Project the satellite onto a 500 km sphere around the user along its line of sight
            val radius = 500000.0
            // For example, elevation 30° gives 500000 × 0.5 = 250000 m above userAlt and a ground
            // radius of 500000 × 0.866 ≈ 433013 m.
            val sphericalAltitude = radius * sin(elRad) + userAlt
            val groundRadius = radius * cos(elRad)

            // Roughly 111111 m per degree of latitude; longitude degrees shrink with cos(latitude)
            val latOffset = (groundRadius * cos(azRad)) / 111111.0
            // Continuing the example with azimuth 90° (east): latOffset ≈ 0 and lngOffset ≈ 433013
            // / 111111 ≈ 3.9° at the equator. The longitude offset grows as latitude nears ±90°.
            val lngOffset = (groundRadius * sin(azRad)) / (111111.0 * cos(Math.toRadians(userLat)))

            val satLat = userLat + latOffset
            val satLng = userLng + lngOffset

            // Each satellite gets two placemarks with the same name: a two-vertex line from the
            // user to the projected point, and a point there. Both use absolute altitude, so
            // heights are metres above sea level rather than clamped to the ground.
            sb.append("""
              <Placemark>
                <name>SVID ${sat.svid}</name>
                <styleUrl>#sat_node</styleUrl>
                <description>
                  <![CDATA[
                    <b>Constellation:</b> $name<br>
                    <b>Signal (C/N0):</b> ${sat.cn0DbHz} dB-Hz<br>
                    <b>Elevation:</b> ${sat.elevation}°<br>
                    <b>Azimuth:</b> ${sat.azimuth}°
                  ]]>
                </description>
                <LineString>
                  <extrude>0</extrude>
                  <altitudeMode>absolute</altitudeMode>
                  <coordinates>
                    $userLng,$userLat,$userAlt
                    $satLng,$satLat,$sphericalAltitude
                  </coordinates>
                </LineString>
              </Placemark>
              <Placemark>
                <name>SVID ${sat.svid}</name>
                <styleUrl>#sat_node</styleUrl>
                <Point>
                  <altitudeMode>absolute</altitudeMode>
                  <coordinates>$satLng,$satLat,$sphericalAltitude</coordinates>
                </Point>
              </Placemark>
            """.trimIndent())
            // trimIndent removed the trailing newline, so one is added back between satellites.
            sb.append("\n")
        }
        sb.append("    </Folder>\n")
    }

    sb.append("  </Document>\n")
    sb.append("</kml>")

    return sb.toString()
}
