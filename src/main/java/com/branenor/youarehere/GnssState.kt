/*
 * Holds a snapshot of the visible satellites and the latest fix. It stays empty and null until
 * data arrives.
 */
package com.branenor.youarehere

import android.location.Location

data class GnssState(
    val satellites: List<Satellite> = emptyList(),
    val location: Location? = null
)
