/*
 * Property tests on GATT characteristics, and the test for the Client Characteristic Configuration
 * descriptor through which notifications and indications are switched on.
 */
package com.fenririx.backgroundMode.mainlibre.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

/**
 * The standard 16-bit UUID 0x2902 placed on the Bluetooth base UUID; UUID.equals compares values,
 * so the letter case of this text does not matter.
 */
private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

fun BluetoothGattCharacteristic.isReadable(): Boolean = containsProperty(BluetoothGattCharacteristic.PROPERTY_READ)

fun BluetoothGattCharacteristic.isWritable(): Boolean = containsProperty(BluetoothGattCharacteristic.PROPERTY_WRITE)

fun BluetoothGattCharacteristic.isWritableWithoutResponse(): Boolean =
    containsProperty(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)

fun BluetoothGattCharacteristic.isIndicatable(): Boolean = containsProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE)

fun BluetoothGattCharacteristic.isNotifiable(): Boolean = containsProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY)

/**
 * Infix and binds tighter than !=, so this reads (properties and property) != 0; with properties
 * 0x0A, isReadable (0x02) is true and isNotifiable (0x10) is false. A mask with several bits is
 * true when any of them is set.
 */
fun BluetoothGattCharacteristic.containsProperty(property: Int): Boolean = properties and property != 0

fun BluetoothGattDescriptor.isCccd(): Boolean = uuid == CCCD_UUID
