/*
 * Names of analytics events, each sent as the lowercase string held in key. They cover BLE opening
 * and connection results, access and mode status, RSSI edits, and permission or location state.
 */
package com.fenririx.backgroundMode.mainlibre

enum class Firebase_Event_Type (val key: String) {
    Open_Status("ble_open_status"),
    Connect("ble_connect"),
    Reset_RC("ble_reset_rc"),
    Edit_rssi_device("edit_rssi_device"),
    Edit_rssi_zones("edit_rssi_zones"),
    AM_status("ble_mobile_access_status"),
    ML_Status("ble_main_libre_status"),
    Open_Mode("ble_gesture_open_mode"),
    Permission_ble("permission_ble"),
    BLE_status("ble_status"),
    Permission_Location("permission_location"),
    location_status("location_status")
}
