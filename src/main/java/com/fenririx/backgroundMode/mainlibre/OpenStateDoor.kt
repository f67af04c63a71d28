/*
 * Door states whose key string matches each constant's name.
 */
package com.fenririx.backgroundMode.mainlibre

enum class OpenStateDoor(val key: String) {
    Open("Open"),
    Clos("Clos"),
    NotDefined("NotDefined")
}
