/*
 * Sorts Peripheral objects by rssi so the strongest signal comes first.
 */
package com.fenririx.backgroundMode.mainlibre

import com.fenririx.backgroundMode.mainlibre.data_structure.Peripheral
import kotlin.comparisons.compareValues

class PeripheralRssiDescendingComparator<T> : Comparator<T> {

    override fun compare(o: T, o1: T): Int {
        // The arguments are swapped to reverse natural order, so rssi -60 sorts before -80.
        // Passing any T that is not a Peripheral throws ClassCastException.
        return compareValues((o1 as Peripheral).rssi, (o as Peripheral).rssi)
    }
}
