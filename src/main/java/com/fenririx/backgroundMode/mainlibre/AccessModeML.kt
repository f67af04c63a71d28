/*
 * Pairs each mobile access mode with its Long key, numbered 0 to 2.
 */
package com.fenririx.backgroundMode.mainlibre

enum class AccessModeML(val key: Long) {
    MOBILE_ACCESS_BUTTON(0),
    MOBILE_ACCESS_GEST_ACTIF(1),
    MOBILE_ACCESS_ML_PASSIF(2)
}
