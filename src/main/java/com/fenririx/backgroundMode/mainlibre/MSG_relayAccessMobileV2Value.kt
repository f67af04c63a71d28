/*
 * Holds a nullable numeric type and mode, both defaulting to null.
 */
package com.fenririx.backgroundMode.mainlibre

data class MSG_relayAccessMobileV2Value(
    val type: Long? = null,
    val mode: Long? = null
)
