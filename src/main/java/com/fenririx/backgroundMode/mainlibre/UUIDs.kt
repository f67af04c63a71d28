/*
 * Fixed Bluetooth UUIDs for the service and its characteristics, parsed when the enum is first
 * used. fromString throws if any string is malformed, which makes the whole enum unusable.
 */
package com.fenririx.backgroundMode.mainlibre

import java.util.UUID

enum class UUIDs(
    val uuid: UUID
) {
    UUID_FENRIRIX(java.util.UUID.fromString("4E6F7261-6C73-7942-6C75-65746F6F7468")),
    SERVICE_MAIN_LIBRE(java.util.UUID.fromString("F3307B00-F7E9-4C16-AD7F-CBE6B87245D2")),
    CHARACTERISTIC_TITLE(java.util.UUID.fromString("1784DE3F-593C-49E3-9576-2C771D61AC33")),
    CHARACTERISTIC_OPEN_STATE(java.util.UUID.fromString("DB3A5672-1EAC-11EB-ADC1-0242AC120002")),
    CHARACTERISTIC_DEVICE_ID(java.util.UUID.fromString("9184E67A-4859-14C7-5BFF-61A779F30E6F"));
}
