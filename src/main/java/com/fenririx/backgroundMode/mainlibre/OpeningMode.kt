/*
 * Ways of triggering an opening, numbered 0 to 4 in value in declaration order.
 */
package com.fenririx.backgroundMode.mainlibre

enum class OpeningMode(val value: Int) {

    Standard(0),
    Badge(1),
    Button(2),
    TapTap(3),
    Shake(4)

}
