/*
 * Peripheral kinds, each with an integer code held in key.
 */
package com.fenririx.backgroundMode.mainlibre

enum class PeripheralType(val key: Int) {
    LHF(2),
    Portacode(3),
    X3(10)
}
