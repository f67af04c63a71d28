/*
 * Names the Bluetooth connection states, each keyed by a string equal to its entry name.
 */
package com.fenririx.backgroundMode.mainlibre

enum class BluetoothState(val key: String) {
    Connect("Connect"),
    Disconnect("Disconnect"),
    Suspended("Suspended")
}
