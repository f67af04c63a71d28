/*
 * Holds sites keyed by string; the map is nullable and defaults to null, so an empty value can be
 * built.
 */
package com.fenririx.backgroundMode.mainlibre

data class MSG_RelaysValue(
    val sites: MutableMap<String, Site>? = null,
) {
    companion object
}
