package com.branenor.youarehere.utils

fun getConstellationName(type: Int) = when (type) {
    1 -> "US GPS"
    2 -> "SBAS (Correction)"
    3 -> "Russian GLONASS"
    4 -> "Japan QZSS"
    5 -> "China BeiDou"
    6 -> "EU Galileo"
    7 -> "India NavIC"
    else -> "Unknown ($type)"
}

/**
 * Type 2 (SBAS) has no prefix and gets "?" like unknown types.
 */
fun getConstellationPrefix(type: Int) = when (type) {
    1 -> "G"
    3 -> "R"
    4 -> "J"
    5 -> "B"
    6 -> "E"
    7 -> "I"
    else -> "?"
}
