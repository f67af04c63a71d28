/*
 * Pairs a Bluetooth LE scan result with its module id, two signal readings, a zone and a counter.
 */
package com.fenririx.backgroundMode.mainlibre.data_structure

import android.bluetooth.le.ScanResult
import com.fenririx.backgroundMode.mainlibre.Zone

data class Peripheral(
    private val scanResult: ScanResult,
    val moduleId: String,
    var rssi: Double,
    var rssi_real: Double,
    var zone: Zone,
    var iter: Int
)
