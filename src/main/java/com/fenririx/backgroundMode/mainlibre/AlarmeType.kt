/*
 * Pairs each BLE alarm kind with its lowercase string key; Openning_ble's key is spelled
 * opening_ble.
 */
package com.fenririx.backgroundMode.mainlibre

enum class AlarmeType(val key: String) {
    Reminder_ble("reminder_ble"),
    Detection_ble("detection_ble"),
    Openning_ble("opening_ble")
}
