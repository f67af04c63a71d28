/*
 * A site name and its list of boards, both nullable with null defaults.
 */
package com.fenririx.backgroundMode.mainlibre

data class Site(
    val name: String? = null,
    val boards: MutableList<Board>? = null
)
