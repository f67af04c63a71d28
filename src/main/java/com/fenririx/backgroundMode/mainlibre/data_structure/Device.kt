/*
 * Holds one device's identifiers, type, zone, open and Bluetooth state and relay access modes as a
 * plain value with no behaviour of its own.
 */
package com.fenririx.backgroundMode.mainlibre.data_structure

import com.fenririx.backgroundMode.mainlibre.MSG_relayAccessMobileV2Value

/**
 * Being a data class, equals, hashCode and toString use every field, private ones included, so
 * changing a var field changes the hash.
 */
data class Device(
    val deviceZMQIdentity: String?,
    private val deviceName: String?,
    val deviceType: Long,
    val deviceId: String?,
    var moduleId: String?,
    val title: String?,
    val key: String?,
    var zone: String?,
    var ihm_zone: String?,
    private val distance : Double?,
    var openState : String?,
    private val enableMainLibre : Boolean?,
    val accessMode : List<MSG_relayAccessMobileV2Value?>?,
    private val peripherals : List<*>?,
    val mainlibreStatus : List<Boolean>?,
    var stateBle : String?,
    private val siteName : String?
)
