/*
 * Named RSSI zones plus an Unknown fallback, each with a key string that matches its constant
 * name.
 */
package com.fenririx.backgroundMode.mainlibre

enum class Zone (val key: String) {

    BLE_on ("BLE_on"),
    Badge_Mode_Zone ("Badge_Mode_Zone"),
    Opening_Zone ("Opening_Zone"),
    Connection_Zone ("Connection_Zone"),
    Detection_Zone ("Detection_Zone"),
    Far_Zone ("Far_Zone"),
    Unknown ("Unknown")
}
