/*
 * Maps Android GnssStatus constellation constants to display strings. It gives a full name, used
 * for KML folder names, and a one-letter prefix. Unmatched constants fall through to a fallback;
 * the name fallback keeps the raw number so it stays distinguishable.
 */
package com.branenor.youarehere.utils

import android.location.GnssStatus

fun getConstellationName(type: Int) = when (type) {
    GnssStatus.CONSTELLATION_GPS -> "US GPS"
    GnssStatus.CONSTELLATION_SBAS -> "SBAS (Correction)"
    GnssStatus.CONSTELLATION_GLONASS -> "Russian GLONASS"
    GnssStatus.CONSTELLATION_QZSS -> "Japan QZSS"
    GnssStatus.CONSTELLATION_BEIDOU -> "China BeiDou"
    GnssStatus.CONSTELLATION_GALILEO -> "EU Galileo"
    GnssStatus.CONSTELLATION_IRNSS -> "India NavIC"
    else -> "Unknown ($type)"
}

/**
 * SBAS has no prefix and gets "?" like unknown types.
 */
fun getConstellationPrefix(type: Int) = when (type) {
    GnssStatus.CONSTELLATION_GPS -> "G"
    GnssStatus.CONSTELLATION_GLONASS -> "R"
    GnssStatus.CONSTELLATION_QZSS -> "J"
    GnssStatus.CONSTELLATION_BEIDOU -> "B"
    GnssStatus.CONSTELLATION_GALILEO -> "E"
    GnssStatus.CONSTELLATION_IRNSS -> "I"
    else -> "?"
}
