/*
 * Hosts the whole app in one Compose activity. It makes the GNSS and compass repositories, then
 * shows only a permission button until fine location is granted. After the grant, YouAreHereApp
 * turns both repositories' flows into Compose state. It then picks one of three screens (list, sky
 * map, detail) from two local states, the selected satellite and the sky map flag, which the
 * screens' callbacks and the back handler change.
 */
package com.branenor.youarehere

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.branenor.youarehere.ui.screens.GlobalSkyMapScreen
import com.branenor.youarehere.ui.screens.SatelliteDetailScreen
import com.branenor.youarehere.ui.screens.SatelliteListScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made before setContent, so recomposition never builds new repositories; both live as
        // long as this activity instance and are handed down to YouAreHereApp.
        val gnssRepository = GnssRepository(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val compassRepository = CompassRepository(getSystemService(Context.SENSOR_SERVICE) as SensorManager)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Starts from the current grant, so a device that already allows fine location
                    // skips the button; after that only the launcher callback changes it.
                    var hasPermission by remember {
                        mutableStateOf(
                            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        )
                    }
                    // Requests fine and coarse together but reads only the fine result, so a
                    // coarse-only grant keeps the button showing; a missing entry compares as
                    // false through == true.
                    val permissionLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions()
                    ) { result ->
                        hasPermission = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
                    }

                    if (hasPermission) {
                        YouAreHereApp(gnssRepository, compassRepository)
                    } else {
                        Box(contentAlignment = Alignment.Center) {
                            Button(
                                onClick = {
                                    permissionLauncher.launch(
                                        arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                        )
                                    )
                                },
                                content = ComposableSingletons.grantPermissionButtonContent
                            )
                        }
                    }
                }
            }
        }
    }
}

// Only composed with the location permission, so the updates are collected only then.
@Composable
private fun YouAreHereApp(gnssRepository: GnssRepository, compassRepository: CompassRepository) {
    // remember keeps one flow instance across recompositions, so collectAsState does not restart
    // the collection on each one; the default states show until the first emission.
    val gnssState by remember { gnssRepository.getGnssUpdates() }.collectAsState(GnssState())
    val orientation by remember { compassRepository.getRotationVectorUpdates() }.collectAsState(OrientationState())

    var showSkyMap by remember { mutableStateOf(false) }
    // The svid and constellation of the satellite whose details show, or null.
    var detail by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Shared by the system back and the screens' back buttons. It clears the detail first, so a
    // detail opened from the sky map returns to the sky map, whose flag is still true.
    val back = { if (detail != null) detail = null else showSkyMap = false }
    // Disabled on the list, so back there reaches the activity's default handling, which finishes
    // it.
    BackHandler(enabled = detail != null || showSkyMap, onBack = back)

    // A local copy is needed for the smart cast, because a delegated var cannot be smart-cast to
    // non-null; detail wins even when the sky map flag is also set.
    val shown = detail
    when {
        shown != null -> SatelliteDetailScreen(gnssState, shown.first, shown.second, onBack = back)
        showSkyMap -> GlobalSkyMapScreen(
            gnssState,
            orientation,
            onBack = back,
            onNavigateToDetail = { svid, constellation -> detail = svid to constellation }
        )
        else -> SatelliteListScreen(
            gnssState,
            orientation,
            onSatelliteClick = { detail = it.svid to it.constellation },
            onSkyMapClick = { showSkyMap = true }
        )
    }
}
