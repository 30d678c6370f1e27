package com.branenor.youarehere

/**
 * One satellite as GnssStatus reports it. constellation is a GnssStatus.CONSTELLATION_* value.
 */
data class Satellite(
    val svid: Int,
    val constellation: Int,
    val cn0DbHz: Float,
    val elevation: Float,
    val azimuth: Float
)
