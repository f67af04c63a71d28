/*
 * Exposes two native functions from the AES_CMAC library, which the companion init loads when the
 * class is first initialized. Both functions take and return ShortArray.
 */
package com.fenririx.backgroundMode.mainlibre

class BridgeAESCMAC {
    companion object {
        init {
            System.loadLibrary("AES_CMAC")
        }
    }

    external fun aescmac(
        message: ShortArray,
        key: ShortArray,
        schedule: ShortArray
    ) : ShortArray

    external fun aeskeyschedule128(
        key: ShortArray,
        schedule: ShortArray
    ) : ShortArray

}
