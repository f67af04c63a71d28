/*
 * Holds package-level BLE state shared across the hands-free logic, covering scan results,
 * connection flags, the GATT map, listeners and RSSI thresholds. ZonePeripheral and
 * ZonePeripheral_ihm classify a measured RSSI into a Zone by reading these mutable thresholds.
 * Changing a threshold therefore changes classification for every caller at once.
 */
package com.fenririx.backgroundMode.mainlibre

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.fenririx.backgroundMode.Alarme
import com.fenririx.backgroundMode.mainlibre.ble.ConnectionEventListener
import com.fenririx.backgroundMode.mainlibre.data_structure.Peripheral
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

val TAG = "Service"
var connect_to_device = false
val scannedBLEDevices = mutableListOf<Peripheral>()
var stop_scanning_btn = false


/**
 * Reading any lateinit characteristic before it is assigned throws
 * UninitializedPropertyAccessException.
 */
lateinit var centralCharacteristicOpenState: BluetoothGattCharacteristic

// valeur de pressBtnPeriph au lancement du ble
// -1 : pas de périphérique presser le btn -
// [0->N] : periph_dev_btn est le périph presser Peripherals_un_filtered [index]
var periph_dev_btn = -1
var open_stat_received = false

private var zonePeripheral = Zone.Unknown

enum class Zone(val key: String) {
    Unknown("Unknown"),
    BLE_on("BLE_on"),
    Badge_Mode_Zone("Badge_Mode_Zone"),
    Opening_Zone("Opening_Zone"),
    Detection_Zone("Detection_Zone"),
    Far_Zone("Far_Zone")
}

//valeur rssi durant l'entrée dans le mode macro-zone
internal var RSSI_Entry_Far_Zone = -102

//valeur rssi durant l'entrée dans le mode micro-zone
internal var RSSI_Entry_Detection_Zone = -95
//valeur rssi durant l'entrée dans le mode périphérique
internal var RSSI_Entry_Connection_Zone = -77
/**
 * This threshold sits below the -77 entry value. A peripheral already in Opening_Zone keeps that
 * zone until rssi drops to -88 or lower.
 */
internal var RSSI_Leave_Connection_Zone = -88


//valeur rssi durant l'entrée dans le mode badge numerique
internal var RSSI_Entry_BadgeMode_Zone = -38

/**
 * ZonePeripheral_ihm treats any rssi of -68 or higher as Opening_Zone.
 */
internal var RSSI_Shake_Zone = -68

internal var RSSI_TapTap_Zone = -85

internal var RSSI_Device = -61
var Sensitivity_Tap_Tap = 13.0
var Sensitivity_Shake = 30.0


var MainLibre_FallBack_Mode = OpeningMode.Shake.value


val List_unauthorized_device : ArrayList<String> = arrayListOf()

/**
 * Branch order decides overlaps. With the defaults, -100 gives Far_Zone, -30 gives
 * Badge_Mode_Zone, -60 gives Opening_Zone, and -102 or -110 gives Unknown. For -85, the result is
 * Opening_Zone only if actual_zone is already Opening_Zone; otherwise it is Detection_Zone.
 */
fun ZonePeripheral(rssi: Double, actual_zone :String ): Zone {
    val zone : Zone
    if (RSSI_Entry_Far_Zone < rssi && rssi <= RSSI_Entry_Detection_Zone){
        zone = Zone.Far_Zone
    }
    else if (RSSI_Entry_BadgeMode_Zone <= rssi){
        zone = Zone.Badge_Mode_Zone
    }
    else if (RSSI_Entry_Detection_Zone < rssi &&  rssi < RSSI_Entry_Connection_Zone){
        zone = Zone.Opening_Zone

        // hysteresis: stay in the opening zone until the leave threshold is crossed
        if (actual_zone == zone.key &&  rssi > RSSI_Leave_Connection_Zone){
            return zone
        }
        else{
            // This branch also covers first entry. A peripheral not yet in the opening zone stays
            // in Detection_Zone until rssi reaches -77.
            return Zone.Detection_Zone
        }
    }
    else if (RSSI_Entry_Connection_Zone <= rssi && rssi < RSSI_Entry_BadgeMode_Zone){
        zone = Zone.Opening_Zone

    }
    else{
        zone = Zone.Unknown
    }
    return zone
}
/**
 * The actual_zone argument is ignored, so there is no hysteresis. With the defaults, -70 gives
 * Detection_Zone and -80 gives Far_Zone.
 */
fun ZonePeripheral_ihm(rssi: Double, actual_zone :String ): Zone {
    val zone : Zone
    if (rssi >= RSSI_Shake_Zone){
        zone = Zone.Opening_Zone
    }
    else if (RSSI_Shake_Zone > rssi && rssi >= RSSI_Entry_Connection_Zone){
        zone = Zone.Detection_Zone
    }
    else{
        zone = Zone.Far_Zone
    }
    return zone
}

lateinit var centralCharacteristicDeviceId: BluetoothGattCharacteristic

// In order to cache the responses after reads
lateinit var centralCharacteristicTitle: BluetoothGattCharacteristic

var enableMainLibrefct = false //false par déaut
var mainlibre_active_saved = 0
var timerPressBtn_isActivate = false //false par défaut

/**
 * Listeners are held through WeakReference, so the set does not keep them alive. Entries whose
 * listener was collected remain until they are removed.
 */
internal var listeners = mutableSetOf<WeakReference<ConnectionEventListener>>()
/**
 * The map is keyed by device, and ConcurrentHashMap rejects null keys and values.
 */
internal var deviceGattMap = ConcurrentHashMap<BluetoothDevice, BluetoothGatt>()
var index_dev = -1


var RollingCodeBLE = 0
var button_pressed_ble = false

var thread_id_open_state: Long = -1
var timeout_connexion = false // timeout connexion au périphérique
var try_open_btn_ble = 0
var all_moduleId_init = false


//alarme audio périphérique en cours d'utilisation
val alarm = Alarme()
