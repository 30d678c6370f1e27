/*
 * Names the list's sort keys; each label is the chip text tests tap.
 */
package com.branenor.youarehere.ui.screens

/**
 * The satellite list's sort orders, one chip each in declaration order.
 */
enum class SortOption(val label: String) {
    ELEVATION("Elevation"),
    SIGNAL("Signal"),
    AZIMUTH("Azimuth")
}
