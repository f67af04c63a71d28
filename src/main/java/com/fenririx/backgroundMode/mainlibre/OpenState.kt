/*
 * Result codes of an opening attempt, each carrying its integer code in key. The codes are not
 * sequential, so look them up by key rather than by ordinal.
 */
package com.fenririx.backgroundMode.mainlibre

enum class OpenState(val key: Int) {
    teOK (1), // Opening Ok
    teOKResetRC (11), // Opening Ok with resetRC
    teOKTimeout (10), // Opening Ok in mode timeout
    teOutOfSched(4), // Out of Schedule
    teNotFound (12), // Not found connect badge with BLE
    teExpired (2), // Expired
    teError (8), // System failed
    teRolCodeErr (44), // incorrect Rolling Code
    teSignatureErr (43), // incorrect Signature
    outOfBLEarea (51) // Out of BLE area
}
