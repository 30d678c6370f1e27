/*
 * Draws one list row: a bold prefix-plus-svid label, then the constellation name and a single
 * summary line of signal, elevation and azimuth. The whole card is the click target and hands back
 * the very Satellite it was given, so the caller decides where a tap leads.
 */
package com.branenor.youarehere.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branenor.youarehere.Satellite
import com.branenor.youarehere.utils.getConstellationName
import com.branenor.youarehere.utils.getConstellationPrefix

// One row of the satellite list; tapping it opens the satellite's details.
@Composable
fun SatelliteItem(sat: Satellite, onSatelliteClick: (Satellite) -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSatelliteClick(sat) }
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${getConstellationPrefix(sat.constellation)}${sat.svid}",
                modifier = Modifier.width(56.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Column {
                Text(getConstellationName(sat.constellation), style = MaterialTheme.typography.bodyMedium)
                Text(
                    "C/N0: ${sat.cn0DbHz} dB-Hz · El: ${sat.elevation}° · Az: ${sat.azimuth}°",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
