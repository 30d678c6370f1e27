/*
 * Shows one satellite in a card under a top bar titled with its prefix and svid, e.g. R7. Both the
 * title and the constellation name come from the passed ids, not from the looked-up satellite. So
 * if the satellite drops out of the latest status, the screen still shows them but loses the three
 * value lines until it returns.
 */
package com.branenor.youarehere.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branenor.youarehere.GnssState
import com.branenor.youarehere.utils.getConstellationName
import com.branenor.youarehere.utils.getConstellationPrefix

// The details of one satellite, looked up in the current state so its values follow the updates.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SatelliteDetailScreen(
    gnssState: GnssState,
    svid: Int,
    constellation: Int,
    onBack: () -> Unit
) {
    // Matches both fields because an svid alone can repeat across constellations, e.g. G12 and
    // R12; find keeps the first match, and none gives null.
    val satellite = gnssState.satellites.find { it.svid == svid && it.constellation == constellation }

    // The content lambda's padding is applied first on the card, or the card would sit under the
    // top bar; the 16.dp after it is the margin inside that area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${getConstellationPrefix(constellation)}$svid", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Tests tap this description as "Back", so renaming it breaks them.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding)
                .padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(getConstellationName(constellation), style = MaterialTheme.typography.titleLarge)
                // The floats print unrounded, e.g. 45f as "45.0", which is the exact text the
                // tests look for.
                satellite?.let { sat ->
                    Text("Signal (C/N0): ${sat.cn0DbHz} dB-Hz")
                    Text("Elevation: ${sat.elevation}°")
                    Text("Azimuth: ${sat.azimuth}°")
                }
            }
        }
    }
}
