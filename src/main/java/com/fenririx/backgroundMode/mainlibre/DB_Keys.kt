/*
 * Maps each stored setting to the string key it is saved under. Code reads the key property, not
 * the constant's name, and several keys differ from their names.
 */
package com.fenririx.backgroundMode.mainlibre

enum class DB_Keys(val key: String) {
    enableMainLibreFunctionApp("enableMainLibreFunctionApp"),
    mainlibre_mode("mainlibre_mode"),
    mainlibre_active("mainlibre_active"),
    mainLibre_fallBack_mode("mainLibre_fallBack_mode"),
    /**
     * The stored key adds a _Badge suffix, so searching storage by the constant name will not find
     * this value.
     */
    rolling_code("rolling_code_Badge"),
    all_moduleId_init("all_moduleId_init"),
    mainlibre_standard("mainlibre_standard"),
    mainlibre_with_press_button("mainlibre_with_press_button"),
    mainlibre_badge("mainlibre_badge"),
    mainlibre_tap_tap("mainlibre_tap_tap"),
    mainlibre_shake("mainlibre_shake"),

    RSSI_Entry_BadgeMode_Zone("RSSI_Entry_BadgeMode_Zone"),
    /**
     * The connection-zone entry and leave thresholds are saved under Opening_Zone strings, so
     * changing either string detaches previously saved values.
     */
    RSSI_Entry_Connection_Zone("RSSI_Entry_Opening_Zone"),
    RSSI_Leave_Connection_Zone("RSSI_Leave_Opening_Zone"),
    RSSI_Entry_Detection_Zone("RSSI_Entry_Detection_Zone"),
    RSSI_Entry_Far_Zone("RSSI_Entry_Far_Zone"),
    RSSI_Shake_Zone("RSSI_Shake_Zone"),
    RSSI_TapTap_Zone("RSSI_TapTap_Zone"),

    RSSI_Device("RSSI_Device"),

    // RSSI Opening Zone and Connection Zone
    RSSI_Open("mainlibre_sensitivity_open"),
    RSSI_Connection("mainlibre_sensitivity_connection"),
    Sensitivity_Tap_Tap("Sensitivity_Tap_Tap"),
    Sensitivity_Shake("Sensitivity_Shake"),

    List_ModuleID("List_ModuleID"),
    List_StateBluetooth_Devices("List_StateBluetooth_Devices"),
    /**
     * Saved under currentLanguage rather than its own name.
     */
    Language("currentLanguage")
}
