/*
 * Pairs each mobile access type with a Long key, using -1 for the disable entry and 0 to 2 for the
 * others.
 */
package com.fenririx.backgroundMode.mainlibre

enum class AccessTypeML(val key: Long) {
    MOBILE_ACCESS_DISABLE(-1),
    MOBILE_ACCESS_LEGACY(0),
    MOBILE_ACCESS_PROXIMITY(1),
    MOBILE_ACCESS_LIBERTY(2)
}
