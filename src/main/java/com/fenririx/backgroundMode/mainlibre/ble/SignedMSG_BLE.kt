/*
 * Builds the signed title frame written to a relay board. The frame is, in order: relay (1 byte),
 * opening mode (1), RSSI (1, signed), rolling code (4, big-endian), device type (2), device number
 * (4), title length (1) and the title in UTF-8, followed by the 16-byte AES-CMAC of all of that
 * under the board's key (32 hex digits). Device type and number come as hex text. The string form
 * is the same frame in upper-case hex.
 */
package com.fenririx.backgroundMode.mainlibre.ble

import com.fenririx.backgroundMode.mainlibre.BridgeAESCMAC
import com.fenririx.backgroundMode.mainlibre.OpeningMode
import java.io.ByteArrayOutputStream

class SignedMSG_BLE {

    fun generateSigningMessage(
        title: String,
        key: String,
        rollingCode: Int,
        openingMode: OpeningMode,
        rssi: Int,
        relay: Int,
        deviceType: String,
        deviceId: String
    ): ByteArray {
        val frame = ByteArrayOutputStream()
        frame.write(relay)
        frame.write(openingMode.value)
        frame.write(rssi)
        writeNumber(frame, rollingCode.toLong(), 4)
        writeNumber(frame, deviceType.toLong(16), 2)
        writeNumber(frame, deviceId.toLong(16), 4)
        val titleBytes = title.toByteArray(Charsets.UTF_8)
        frame.write(titleBytes.size)
        frame.write(titleBytes)
        val message = frame.toByteArray()
        return message + cmac(message, hexToBytes(key))
    }

    fun generateSigningMessage_string(
        title: String,
        key: String,
        rollingCode: Int,
        openingMode: OpeningMode,
        rssi: Int,
        relay: Int,
        deviceType: String,
        deviceId: String
    ): String {
        return generateSigningMessage(title, key, rollingCode, openingMode, rssi, relay, deviceType, deviceId)
            .joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
    }

    private fun writeNumber(frame: ByteArrayOutputStream, value: Long, size: Int) {
        for (i in size - 1 downTo 0) frame.write((value shr (8 * i)).toInt())
    }

    private fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private fun cmac(message: ByteArray, key: ByteArray): ByteArray {
        val bridge = BridgeAESCMAC()
        val keyShorts = ShortArray(key.size) { (key[it].toInt() and 0xFF).toShort() }
        val schedule = bridge.aeskeyschedule128(keyShorts, ShortArray(176))
        val mac = bridge.aescmac(ShortArray(message.size) { (message[it].toInt() and 0xFF).toShort() }, keyShorts, schedule)
        return ByteArray(mac.size) { mac[it].toByte() }
    }
}
