/*
 * Describes a board as a data class whose fields all default to null, so it can be built from a
 * partial record. The generated equals, hashCode and copy include the private fields. Several
 * lists are MutableList, so their contents can change even though the references are val.
 */
package com.fenririx.backgroundMode.mainlibre

data class Board(
    private val relayUsage: List<Long?>? = null,
    val identity: String? = null,
    private val relay_access_mobile: MutableList<Boolean>? = null,
    private val relay_name: List<String>? = null,
    private val relay_open_mode: List<Long?>? = null,
    val relay_access_mobile_v2: MutableList<MSG_relayAccessMobileV2Value?>? = null,
    val device_type: Long? = null,
    val title: String? = null,
    val key: String? = null,
    val peripherals: List<*>? = null,
    private val waitConfirmBadgeDigital: Boolean? = null,
    val relay_mainlibre_status: MutableList<Boolean>? = null,
    val device_id: String? = null,
    private val relay_active: MutableList<Boolean>? = null,
    val name: String? = null,
)
