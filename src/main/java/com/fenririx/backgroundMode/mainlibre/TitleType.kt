/*
 * Credential title kinds: Code has key 1 and Tag has key 2.
 */
package com.fenririx.backgroundMode.mainlibre

enum class TitleType(val key: Int) {
    Code(1),
    Tag(2)
}
