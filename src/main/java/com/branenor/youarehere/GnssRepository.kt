/*
 * Merges GNSS satellite status and GPS location fixes into one stream of GnssState snapshots. Each
 * collection registers both callbacks and removes both when the collector stops. Every callback
 * emits a complete snapshot of the latest values. The caller must hold location permission before
 * collecting, because the lint check for it is suppressed here.
 */
package com.branenor.youarehere

import android.annotation.SuppressLint
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class GnssRepository(private val locationManager: LocationManager) {
    @SuppressLint("MissingPermission")
    fun getGnssUpdates(): Flow<GnssState> = callbackFlow {
        // The latest of each is kept, so every emission pairs the newest satellites with the
        // newest fix. Location stays null until the first fix. The two callbacks come on different
        // threads, so each updates and sends under one lock.
        val lock = Any()
        var currentSatellites = emptyList<Satellite>()
        var currentLocation: Location? = null

        val gnssCallback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                // A fresh list is built for each status, so a list already sent is never changed
                // afterwards. A count of zero sends an empty list.
                val satellites = mutableListOf<Satellite>()
                for (i in 0 until status.satelliteCount) {
                    satellites.add(
                        Satellite(
                            svid = status.getSvid(i),
                            constellation = status.getConstellationType(i),
                            cn0DbHz = status.getCn0DbHz(i),
                            elevation = status.getElevationDegrees(i),
                            azimuth = status.getAzimuthDegrees(i)
                        )
                    )
                }
                synchronized(lock) {
                    currentSatellites = satellites
                    trySend(GnssState(currentSatellites, currentLocation))
                }
            }
        }

        val locationListener = LocationListener { location ->
            synchronized(lock) {
                currentLocation = location
                trySend(GnssState(currentSatellites, currentLocation))
            }
        }

        // The executor runs each callback on the thread that delivers it, which is why both
        // callbacks take the lock.
        locationManager.registerGnssStatusCallback({ it.run() }, gnssCallback)
        // Updates arrive at most about once per 1000 ms. A minimum distance of 0 means fixes are
        // not filtered by movement.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000L,
            0f,
            locationListener
        )

        // Both registrations are undone together, so no callback keeps firing after collection
        // stops.
        awaitClose {
            locationManager.unregisterGnssStatusCallback(gnssCallback)
            locationManager.removeUpdates(locationListener)
        }
    }
}
