/*
 * Holds package-level BLE state shared across the hands-free logic, covering scan results,
 * connection flags, the GATT map, listeners and RSSI thresholds. ZonePeripheral and
 * ZonePeripheral_ihm classify a measured RSSI into a Zone by reading these mutable thresholds.
 * Changing a threshold therefore changes classification for every caller at once.
 */
package com.fenririx.backgroundMode.mainlibre

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.os.Vibrator
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.fenririx.backgroundMode.Analytics
import com.fenririx.backgroundMode.R
import com.fenririx.backgroundMode.ZMQInstance
import com.fenririx.backgroundMode.mainlibre.ble.SignedMSG_BLE
import com.fenririx.backgroundMode.mainlibre.ble.isCccd
import com.fenririx.backgroundMode.mainlibre.ble.isIndicatable
import com.fenririx.backgroundMode.mainlibre.ble.isNotifiable
import com.fenririx.backgroundMode.mainlibre.ble.isReadable
import com.fenririx.backgroundMode.mainlibre.ble.isWritable
import com.fenririx.backgroundMode.mainlibre.ble.isWritableWithoutResponse
import com.fenririx.backgroundMode.mainlibre.data_structure.Device
import com.fenririx.backgroundMode.mainlibre.data_structure.Peripheral

import java.io.IOException
import java.util.Locale
import java.util.UUID

import kotlin.math.abs

import net.grandcentrix.tray.AppPreferences
import com.fenririx.backgroundMode.Alarme
import com.fenririx.backgroundMode.mainlibre.ble.ConnectionEventListener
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
var sensitivity_Tap_Tap = 13.0
var sensitivity_Shake = 30.0


var mainLibre_FallBack_Mode = OpeningMode.Shake.value


val list_unauthorized_device : ArrayList<String> = arrayListOf()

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


var rollingCodeBLE = 0
var button_pressed_ble = false

var thread_id_open_state: Long = -1
var timeout_connexion = false // timeout connexion au périphérique
var try_open_btn_ble = 0
var all_moduleId_init = false


//alarme audio périphérique en cours d'utilisation
val alarm = Alarme()

/**
 * The service is its own SensorEventListener, so initBLEService can register this instance for
 * accelerometer events. onBind returns null, so the service can only be started, never bound.
 */
class BadgeBLEService : Service(), SensorEventListener {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Everything here is process-wide and outlives any single service instance. Activities call
     * initBLEBadge and startStopService without a service reference, and the running service reads
     * and writes the same fields.
     */
    companion object {

        /**
         * Records why the next connection is being made (Badge, Button, Shake or Standard). It is
         * set before connectGatt, read when the title is signed and when the Connect analytics
         * event is labelled, and put back to Standard by editOpenState and teardownConnection.
         */
        var opening_mode: OpeningMode = OpeningMode.Standard
        /**
         * Relay slot 0, 1 or 2 chosen for the pending opening, or -1 for none.
         * onCharacteristicRead only sends the title when the value is in 0..2, and
         * teardownConnection returns it to -1.
         */
        var index_relay: Int = -1
        private var mShake: Sensor? = null
        private lateinit var sensorManager: SensorManager

        /**
         * One KalmanFilter per advertiser MAC address. scanCallback replaces the filter whenever
         * the address is missing from scannedBLEDevices, so a device that dropped out of the list
         * restarts its estimate from the raw RSSI.
         */
        val items = HashMap<String, KalmanFilter>()

        /**
         * Devices the user may open, built by parse through addDevice. The lookForIndex* helpers
         * return positions in this list, and index_dev and periph_dev_btn cache such positions
         * during a connection, so the list must not be reordered or shrunk while a connection is
         * in progress.
         */
        var listDeviceAccess: MutableList<Device> = ArrayList<Device>()
        /**
         * Starts true on releases above R, which matches isLocationPermissionGranted treating
         * location as not required there. locationPermission(ctx) recomputes it before every scan
         * start.
         */
        @JvmField
        var locationPermission: Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.R
        /**
         * Refreshed only by stateBluetooth(). The else-if branch of startScanning reads whatever
         * value the last stateBluetooth call stored.
         */
        @JvmField
        var bleIsSwitchedOn = false

        /**
         * setContext keeps only the first context it is given and ignores later ones. Every
         * AppPreferences built in the companion uses this field, so reaching one of those methods
         * before any setContext call throws, because the property is lateinit.
         */
        private lateinit var context: Context
        fun setContext(con: Context) {
            if (!::context.isInitialized) {
                context = con
            }
        }

        /**
         * Asks for the scan and connect permissions in one system dialog. The result is delivered
         * to the activity's permission callback with request code 326.
         */
        fun grantBLE(ctx: Context, activity: AppCompatActivity) {
            setContext(ctx)
            val permissionList: MutableList<String> = ArrayList()
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN)
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT)

            val permissions = permissionList.toTypedArray()
            ActivityCompat.requestPermissions(activity, permissions, 326)
        }

        /**
         * Clears the authorised, unauthorised and scanned lists, then rebuilds the authorised list
         * from the stored relays. addDevice restores each device's moduleId and BLE state from
         * preferences. onCreate calls this, so each service instance starts from the stored data.
         */
        fun reset_listDeviceAccess() {
            listDeviceAccess.clear()
            list_unauthorized_device.clear()
            scannedBLEDevices.clear()
            init_device_list()
        }

        /**
         * Clears the lists without re-parsing and resets the stored rolling code to 0 and the
         * stored all-moduleId flag to false. The in-memory rollingCodeBLE and all_moduleId_init
         * are not changed here; they take the stored values the next time init_params_mainlibre
         * runs.
         */
        fun rn_resetAll_Param_BLEManager() {
            listDeviceAccess.clear()
            list_unauthorized_device.clear()
            scannedBLEDevices.clear()
            val prefs = AppPreferences(context)
            prefs.put(DB_Keys.rolling_code.key, 0)
            prefs.put(DB_Keys.all_moduleId_init.key, false)
        }

        /**
         * Records the BLE address (moduleId) learned for a device and persists it under
         * List_ModuleID plus deviceId, so addDevice can restore it after a restart. The device is
         * looked up again by deviceId because the caller may pass a copy rather than the listed
         * instance.
         */
        fun initModuleId(device: Device, ModuleId: String) {
            val index = device.deviceId?.let { lookForIndexDeviceId(it) }
            if ((index == null || index != -1) && listDeviceAccess.isNotEmpty() == true) {
                listDeviceAccess[index!!].moduleId = ModuleId
                AppPreferences(context).put(
                    DB_Keys.List_ModuleID.key + listDeviceAccess[index].deviceId,
                    ModuleId
                )
            }

            // all_moduleId_init becomes true only when no entry still holds "Unknown". For
            // example, with three devices where one is still Unknown, the method returns early and
            // the flag stays as it was. This method never sets it to false; addDevice does that.
            listDeviceAccess.forEach {
                if (it.moduleId == "Unknown") {
                    return
                }
            }
            all_moduleId_init = true
        }

        /**
         * Finds the device by moduleId. Callers pass BLE MAC addresses, so the lookup only
         * succeeds after initModuleId has learned the address. The state is stored in memory and
         * persisted per deviceId. An unknown moduleId is ignored.
         */
        fun updateStateBle(ModuleId: String, stateBle: String) {
            val index = lookForIndexModuleId(ModuleId)
            if (index != -1 && listDeviceAccess.isNotEmpty() == true) {
                listDeviceAccess[index].stateBle = stateBle
                AppPreferences(context).put(
                    DB_Keys.List_StateBluetooth_Devices.key + listDeviceAccess[index].deviceId,
                    stateBle
                )
            }
        }

        /**
         * Balanced mode trades scan latency against battery use. The same settings object is
         * reused for every startScan.
         */
        private val scanSettings: ScanSettings =
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

        /**
         * Only advertisers of the fixed service UUID held in UUIDs are reported to scanCallback.
         * Everything later in the chain therefore assumes it is dealing with one of these
         * peripherals.
         */
        private val scanFilterUUIDFenririx: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString(UUIDs.UUID_FENRIRIX.uuid.toString())).build()

        /**
         * Keeps startScanning from issuing a second startScan while one is active, and lets
         * stopScanning skip stopScan when nothing is running.
         */
        private var isScanning = false

        /**
         * true during the 4 s window of timer_detectMotion, which starts after a successful open.
         * onSensorChanged ignores taps while it is true, so the state set by an open is not
         * re-armed at once.
         */
        var timerDetectMotion_isActive = false
        /**
         * Set by onSensorChanged when a shake is detected near a device.
         * mainlibre_shake_function_standard_mode reads it and clears it again.
         */
        private var shaked_smartphone = false
        private val timer_resetScannedDevice: CountDownTimer =
            object : CountDownTimer(7000, 1000) {
                override fun onTick(p0: Long) {
                    timer_isActive = true
                }

                override fun onFinish() {
                    timer_isActive = false
                }
            }

        /**
         * Runs for 100 s and ticks every second. CountDownTimer also fires onTick immediately on
         * start. Each tick pushes every device's ihm_zone to ZMQInstance.mListener under its
         * deviceZMQIdentity. scanCallback restarts the timer whenever the flag shows it has
         * finished, so zones are reported about once a second while scan results keep arriving.
         */
        val timer_updateZone: CountDownTimer =
            object : CountDownTimer(100000, 1000) {
                override fun onTick(p0: Long) {
                    timerUpdateZone_isActive = true

                    listDeviceAccess.forEach { device ->
                        ZMQInstance.mListener?.onEditUpdateZone(device.deviceZMQIdentity,device.ihm_zone)

                    }
                }

                override fun onFinish() {
                    timerUpdateZone_isActive = false
                }
            }


        /**
         * A 4 s window with 1 s ticks that keeps timerDetectMotion_isActive true. It is started
         * from onCharacteristicChanged after a successful open.
         */
        val timer_detectMotion: CountDownTimer =
            object : CountDownTimer(4000, 1000) {
                override fun onTick(p0: Long) {
                    timerDetectMotion_isActive = true
                }

                override fun onFinish() {
                    timerDetectMotion_isActive = false
                }
            }


        /**
         * CountDownTimer offers no way to ask whether it is running, so these flags mirror the
         * timers' state for the code that restarts or consults them.
         */
        var timer_isActive = false
        var timerUpdateZone_isActive = false

        /**
         * Reads the stored "relays" string, which defaults to "{}", and wraps it as {"sites": ...}
         * so that Gson can map it onto MSG_RelaysValue. Each qualifying board of each named site
         * becomes a Device. The result is empty when nothing qualifies. The caller decides which
         * of the returned devices are new.
         */
        fun parse(): ArrayList<Device> {
            val devices = ArrayList<Device>()
            try {
                val relays = AppPreferences(context).getString(
                    "relays",
                    "{}"
                )
                if (relays != null) {
                    val value =
                        Gson().fromJson(
                            "{\"sites\":" + relays + "}", MSG_RelaysValue::class.java
                        )

                    if (value?.sites != null) {
                        if (value.sites.values?.isNotEmpty() == true) {
                            for (s_site in value.sites.values) {
                                // Device checking.
                                if (s_site.name == null || s_site.boards == null || s_site.boards?.size == 0) {
                                    continue
                                }
                                for (board in s_site.boards) {
                                    // A board is kept only when every field a Device needs is
                                    // present, title and key are not empty, and
                                    // relay_access_mobile_v2 has exactly three entries. The rest
                                    // of the code addresses relays by slot 0..2 through
                                    // accessMode.
                                    if (board.identity == null || board.name == null || board.device_type == null || board.device_id == null || board.title == null || board.key == null || board.relay_mainlibre_status == null || board.peripherals == null || board.relay_access_mobile_v2 == null || (board.title == "") || (board.key == "") || board.relay_access_mobile_v2.size != 3
                                    ) {
                                        continue
                                    }
                                    // A board is skipped when all three relay slots are DISABLE or
                                    // LEGACY, since nothing could then be opened from here. For
                                    // example, the types [DISABLE, LEGACY, X] keep the board as
                                    // long as X is some other type.
                                    if ((board.relay_access_mobile_v2[0]?.type!! == AccessTypeML.MOBILE_ACCESS_DISABLE.key || board.relay_access_mobile_v2[0]!!.type!! == AccessTypeML.MOBILE_ACCESS_LEGACY.key) && (board.relay_access_mobile_v2[1]!!.type!! == AccessTypeML.MOBILE_ACCESS_DISABLE.key || board.relay_access_mobile_v2[1]!!.type!! == AccessTypeML.MOBILE_ACCESS_LEGACY.key) && (board.relay_access_mobile_v2[2]!!.type!! == AccessTypeML.MOBILE_ACCESS_DISABLE.key || board.relay_access_mobile_v2[2]!!.type!! == AccessTypeML.MOBILE_ACCESS_LEGACY.key)
                                    ) {
                                        continue
                                    }
                                    // A new device starts with moduleId "Unknown", Unknown zones
                                    // and Disconnect state. addDevice may then replace the
                                    // moduleId and state with stored values. The board's identity
                                    // is its deviceZMQIdentity, which lookForIndexIdentity matches
                                    // against the identity that JavaScript sends.
                                    devices.add(
                                        Device(
                                            deviceZMQIdentity = board.identity,
                                            deviceName = board.name,
                                            deviceType = board.device_type.toLong(),
                                            deviceId = board.device_id,
                                            moduleId = "Unknown",
                                            title = board.title,
                                            key = board.key,
                                            zone = Zone.Unknown.key,
                                            ihm_zone = Zone.Unknown.key,
                                            distance = 0.0,
                                            openState = OpenStateDoor.NotDefined.key,
                                            enableMainLibre = true,
                                            accessMode = board.relay_access_mobile_v2,
                                            peripherals = board.peripherals,
                                            mainlibreStatus = board.relay_mainlibre_status,
                                            stateBle = BluetoothState.Disconnect.key,
                                            siteName = s_site.name
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
            }

            return devices
        }

        /**
         * addDevice skips deviceIds that are already listed, so calling this twice does not create
         * duplicates. Existing entries keep their in-memory state. Scanned and unauthorised
         * addresses are cleared afterwards so stale scan entries are not matched against the
         * rebuilt list.
         */
        fun init_device_list() {
            val list: ArrayList<Device> = parse()
            if (list.isNotEmpty()) {
                for (dev in list) {
                    addDevice(dev)
                }
            }
            scannedBLEDevices.clear()
            list_unauthorized_device.clear()
        }

        /**
         * A device is added only when its deviceId is not listed yet, compared case-insensitively.
         * With a null deviceId the let yields null, and null == -1 is false, so such a device is
         * never added. initModuleId must run before updateStateBle, because updateStateBle finds
         * the device by moduleId.
         */
        fun addDevice(device: Device) {
            if (device.deviceId?.let { lookForIndexDeviceId(it) } == -1) {
                listDeviceAccess.add(device)
                val prefs = AppPreferences(context)
                prefs.getString(
                    DB_Keys.List_ModuleID.key + device.deviceId,
                    "Unknown"
                )?.let {
                    initModuleId(device, it)
                }
                val stateBluetooth = prefs.getString(
                    DB_Keys.List_StateBluetooth_Devices.key + device.deviceId,
                    "Unknown"
                )
                // A stored Connect state is loaded as Suspended; any other stored value, including
                // the "Unknown" default, is used as is.
                if (stateBluetooth != null) {
                    if (stateBluetooth == BluetoothState.Connect.key) {
                        device.moduleId?.let { updateStateBle(it, BluetoothState.Suspended.key) }
                    } else {
                        device.moduleId?.let { updateStateBle(it, stateBluetooth) }
                    }
                }
            }
            // Clears all_moduleId_init as soon as one entry still has "Unknown". This loop never
            // sets the flag back to true.
            listDeviceAccess.forEach {
                if (it.moduleId == "Unknown") {
                    all_moduleId_init = false
                    return
                }
            }
        }

        /**
         * Loads the fallback mode and every threshold from preferences into the shared fields.
         * When no fallback mode was ever stored (0), Shake is chosen and persisted. The four
         * connection-zone thresholds are the stored value minus the RSSI_Connection offset: a
         * stored -70 with an offset of 5 gives -75. RSSI_Entry_Far_Zone and RSSI_TapTap_Zone take
         * no offset.
         */
        fun init_params_mainlibre(ctx: Context) {
            setContext(ctx)
            val prefs = AppPreferences(context)
            mainlibre_active_saved = prefs.getInt(DB_Keys.mainLibre_fallBack_mode.key, 0)
            if (mainlibre_active_saved == 0) {
                enable_mainlibre_shake(context)
            } else {
                mainLibre_FallBack_Mode = mainlibre_active_saved
            }

            rollingCodeBLE = prefs.getInt(DB_Keys.rolling_code.key, rollingCodeBLE)
            enableMainLibrefct = prefs.getBoolean(DB_Keys.enableMainLibreFunctionApp.key, false)
            all_moduleId_init = prefs.getBoolean(DB_Keys.all_moduleId_init.key, all_moduleId_init)

            RSSI_Entry_BadgeMode_Zone =
                prefs.getInt(
                    DB_Keys.RSSI_Entry_BadgeMode_Zone.key,
                    RSSI_Entry_BadgeMode_Zone
                ) - prefs.getInt(
                    DB_Keys.RSSI_Connection.key,
                    0
                )

            RSSI_Entry_Connection_Zone =
                prefs.getInt(
                    DB_Keys.RSSI_Entry_Connection_Zone.key,
                    RSSI_Entry_Connection_Zone
                ) - prefs.getInt(
                    DB_Keys.RSSI_Connection.key,
                    0
                )

            RSSI_Leave_Connection_Zone =
                prefs.getInt(
                    DB_Keys.RSSI_Leave_Connection_Zone.key,
                    RSSI_Leave_Connection_Zone
                ) - prefs.getInt(
                    DB_Keys.RSSI_Connection.key,
                    0
                )

            RSSI_Entry_Detection_Zone =
                prefs.getInt(
                    DB_Keys.RSSI_Entry_Detection_Zone.key,
                    RSSI_Entry_Detection_Zone
                ) - prefs.getInt(
                    DB_Keys.RSSI_Connection.key,
                    0
                )
            RSSI_Entry_Far_Zone =
                prefs.getInt(
                    DB_Keys.RSSI_Entry_Far_Zone.key,
                    RSSI_Entry_Far_Zone
                )

            // The default is computed from the in-memory RSSI_Device before the next statement
            // reloads it. With RSSI_Device at -60 at that moment, the default is -67.
            RSSI_Shake_Zone = prefs.getInt(DB_Keys.RSSI_Shake_Zone.key, RSSI_Device - 7)
            RSSI_TapTap_Zone = prefs.getInt(DB_Keys.RSSI_TapTap_Zone.key, RSSI_TapTap_Zone)
            // RSSI_Device is the stored value minus the RSSI_Open offset, the same relation that
            // update_rssi_open keeps when the offset changes later.
            RSSI_Device =
                prefs.getInt(
                    DB_Keys.RSSI_Device.key,
                    RSSI_Device
                ) - prefs.getInt(DB_Keys.RSSI_Open.key, 0)

            // Both sensitivities are stored as Float and held as Double for comparison with the
            // accelerometer values in onSensorChanged.
            sensitivity_Tap_Tap =
                prefs.getFloat(DB_Keys.Sensitivity_Tap_Tap.key, sensitivity_Tap_Tap.toFloat()).toDouble()
            sensitivity_Shake =
                prefs.getFloat(DB_Keys.Sensitivity_Shake.key, sensitivity_Shake.toFloat()).toDouble()
        }

        /**
         * Refreshes bleIsSwitchedOn as a side effect. Returns true only when the adapter is
         * enabled and, on releases above R, both BLE runtime permissions are granted.
         */
        fun stateBluetooth(): Boolean {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            bleIsSwitchedOn = adapter.isEnabled
            return (bleIsSwitchedOn && isBLEPermissionGranted())
        }

        /**
         * On releases above R, location is treated as not needed and this always returns true.
         * Below that, fine location must be granted.
         */
        fun isLocationPermissionGranted(): Boolean {
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.R || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        /**
         * The scan and connect runtime permissions only exist above R, so on R and below this
         * returns true without checking.
         */
        fun isBLEPermissionGranted(): Boolean {
            return Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || (hasPermission(Manifest.permission.BLUETOOTH_CONNECT) && hasPermission(
                Manifest.permission.BLUETOOTH_SCAN
            ))
        }

        /**
         * Uses the context stored by setContext, so it needs setContext to have run first.
         */
        fun hasPermission(permissionType: String): Boolean {
            return ContextCompat.checkSelfPermission(context, permissionType) ==
                    PackageManager.PERMISSION_GRANTED
        }

        /**
         * When the permissions are missing, this only shows the permission dialog; the caller has
         * to call again after they are granted before adapter.enable() is attempted.
         */
        fun enableBLE(ctx: Context, activity: AppCompatActivity) {
            setContext(ctx)
            val ad = BluetoothAdapter.getDefaultAdapter()
            if (!isBLEPermissionGranted()) {
                grantBLE(context, activity)
            } else {
                if (!ad.isEnabled) ad.enable()
            }
        }

        /**
         * Asks the location settings client whether high-accuracy location is satisfied. When it
         * is not but the problem can be resolved, the system dialog is launched, and its result
         * returns to the activity with request code 999. Other failures, and a failing launch,
         * leave everything as it was.
         */
        fun showEnableLocationSetting(activity: Activity) {
            val locationRequest: LocationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            val client: SettingsClient = LocationServices.getSettingsClient(activity)
            val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
            task.addOnSuccessListener { locationSettingsResponse ->
                val LocationPresent =
                    locationSettingsResponse.locationSettingsStates.isLocationPresent
            }
            task.addOnFailureListener { e ->
                if (e is ResolvableApiException) {
                    try {
                        e.startResolutionForResult(activity, 999)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        // Ignore the error.
                    }
                }
            }
        }

        /**
         * Recomputes locationPermission: it becomes false only on releases from M through R when
         * fine location is missing. Below M, permissions are granted at install time, so it stays
         * true. Every call logs an Analytics event, and startScanning calls this on each scan
         * start.
         */
        fun locationPermission(ctx: Context) {
            setContext(ctx)
            locationPermission = true
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!isLocationPermissionGranted()) {
                        locationPermission = false
                    }
                }
            }
            val args: Bundle = Bundle()
            args.putLong("timestamp", System.currentTimeMillis())
            args.putBoolean("permissions_locatio_granted", locationPermission)
            args.putString("workspace", "native")
            Analytics.setEvent(Firebase_Event_Type.Permission_Location.key, args)
        }

        /**
         * Compares uppercase forms and treats a null identity as "", so a blank query matches
         * entries with no identity. Returns the first matching position, or -1.
         */
        fun lookForIndexIdentity(Identity: String): Int {
            var index = -1
            if (listDeviceAccess.isNotEmpty()) {
                for (i in 0 until listDeviceAccess.size) {
                    if ((listDeviceAccess[i].deviceZMQIdentity?.uppercase() ?: "") == Identity.uppercase()) {
                        index = i
                        break
                    }
                }
            }
            return index
        }

        /**
         * Compares lowercase forms in the ROOT locale and returns the first match, or -1 when
         * nothing matches or the list is empty.
         */
        fun lookForIndexDeviceId(DeviceId: String): Int {
            var index = -1
            if (listDeviceAccess.size != 0) {
                for (i in listDeviceAccess.indices) {
                    if (listDeviceAccess[i].deviceId!!.lowercase(Locale.ROOT) == DeviceId.lowercase(
                            Locale.ROOT
                        )
                    ) {
                        index = i
                        break
                    }
                }
            }
            return index
        }

        /**
         * Callers pass BLE MAC addresses. The "Unknown" placeholder is compared like any other
         * value, so a query of "Unknown" matches the first entry whose address is not yet known.
         */
        fun lookForIndexModuleId(ModuleId: String): Int {
            var index = -1
            if (listDeviceAccess.isNotEmpty()) {
                for (i in 0 until listDeviceAccess.size) {
                    if (listDeviceAccess[i].moduleId!!.lowercase(Locale.getDefault()) == ModuleId.lowercase(
                            Locale.getDefault()
                        )
                    ) {
                        index = i
                        break
                    }
                }
            }
            return index
        }


        /**
         * Applies a change of the RSSI_Open offset without re-reading preferences. Going from 0 to
         * 5 lowers RSSI_Device by 5, the same value init_params_mainlibre would compute from the
         * new stored offset.
         */
        fun update_rssi_open(old_value: Int, new_value: Int) {
            RSSI_Device -= (new_value - old_value)

            val args: Bundle = Bundle()
            args.putLong("timestamp", System.currentTimeMillis())
            args.putInt("RSSI_Device", RSSI_Device)
            args.putString("workspace", "native")
            Analytics.setEvent(Firebase_Event_Type.Edit_rssi_device.key, args)
        }

        /**
         * Shifts the four thresholds that init_params_mainlibre derives with the RSSI_Connection
         * offset by the change in that offset. RSSI_Entry_Far_Zone does not use the offset and is
         * left alone.
         */
        fun update_rssi_connection(old_value: Int, new_value: Int) {
            RSSI_Entry_BadgeMode_Zone -= (new_value - old_value)
            RSSI_Entry_Connection_Zone -= (new_value - old_value)
            RSSI_Leave_Connection_Zone -= (new_value - old_value)
            RSSI_Entry_Detection_Zone -= (new_value - old_value)

            val args: Bundle = Bundle()
            args.putLong("timestamp", System.currentTimeMillis())
            args.putInt("RSSI_Entry_BadgeMode_Zone", RSSI_Entry_BadgeMode_Zone)
            args.putInt("RSSI_Entry_Connection_Zone", RSSI_Entry_Connection_Zone)
            args.putInt("RSSI_Leave_Connection_Zone", RSSI_Leave_Connection_Zone)
            args.putInt("RSSI_Entry_Detection_Zone", RSSI_Entry_Detection_Zone)
            args.putString("workspace", "native")
            Analytics.setEvent(Firebase_Event_Type.Edit_rssi_zones.key, args)
        }

        /**
         * Persists Badge as the fallback mode and reads it back, so mainlibre_active_saved matches
         * storage and init_params_mainlibre will not replace the choice with Shake.
         */
        fun enable_mainlibre_badge_mode(ctx: Context) {
            setContext(ctx)
            val prefs = AppPreferences(context)
            prefs.put(DB_Keys.mainLibre_fallBack_mode.key, OpeningMode.Badge.value)
            mainlibre_active_saved = prefs.getInt(DB_Keys.mainLibre_fallBack_mode.key, 0)
            mainLibre_FallBack_Mode = OpeningMode.Badge.value
        }

        /**
         * Same as the badge variant, but stores Shake. init_params_mainlibre also calls this when
         * no mode has been stored.
         */
        fun enable_mainlibre_shake(ctx: Context) {
            setContext(ctx)
            val prefs = AppPreferences(context)
            prefs.put(DB_Keys.mainLibre_fallBack_mode.key, OpeningMode.Shake.value)
            mainlibre_active_saved = prefs.getInt(DB_Keys.mainLibre_fallBack_mode.key, 0)
            mainLibre_FallBack_Mode = OpeningMode.Shake.value
        }

        /**
         * The order matters: init_params_mainlibre sets the context and thresholds,
         * init_device_list needs that context for preferences, and startStopService then starts or
         * stops the service to match the stored enable flag.
         */
        fun initBLEBadge(ctx: Activity) {
            init_params_mainlibre(ctx)
            init_device_list()
            startStopService(ctx)
        }

        /**
         * Matches by class name among the services ActivityManager reports as running.
         * startStopService relies on it to avoid starting a second time or stopping a service that
         * is not running.
         */
        fun isMyServiceRunning(ctx: Context, mClass: Class<BadgeBLEService>): Boolean {
            val manager: ActivityManager =
                ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (mClass.name.equals(service.service.className)) {
                    return true
                }
            }
            return false
        }

        /**
         * Each signed message uses a fresh rolling code, so the counter is persisted at once and
         * survives a restart through init_params_mainlibre.
         */
        fun incrementRollingCode(ctx: Context) {
            setContext(ctx)
            rollingCodeBLE += 1

            AppPreferences(context).put(DB_Keys.rolling_code.key, rollingCodeBLE)
        }

        /**
         * Persists the enable flag and reads it back. scanCallback reads this stored key on every
         * result and stops the service once it is false.
         */
        fun editMainLibreStatus(ctx: Context,status:Boolean) {
            setContext(ctx)
            val prefs = AppPreferences(context)
            prefs.put(DB_Keys.enableMainLibreFunctionApp.key, status)
            enableMainLibrefct =
                prefs.getBoolean(DB_Keys.enableMainLibreFunctionApp.key, status)
        }

        /**
         * Reports the outcome of an opening attempt. The first thread to call claims
         * thread_id_open_state. Only calls from that thread with id_relay of 0 or more do
         * anything, and they release the claim to -1. Calls from another thread while the claim is
         * held are dropped. A call with id_relay below 0 does nothing and keeps the claim until
         * connect, teardownConnection or a connection-state callback resets it.
         */
        fun editOpenState(
            ModuleId: String,
            Id: String,
            id_relay: Int,
            deviceNumber: Int,
            deviceType: Int,
            openState: OpenStateDoor,
            reason: Int
        ) {

            val id = Thread.currentThread().id
            if (thread_id_open_state < 0L) {
                thread_id_open_state = id
            }

            if (thread_id_open_state == id && id_relay >= 0) {
                val args: Bundle = Bundle()
                args.putLong("timestamp", System.currentTimeMillis())
                args.putString("ModuleId", ModuleId)
                args.putString("id_zmq", Id)
                args.putInt("relay", id_relay)
                args.putInt("deviceNumber", deviceNumber)
                args.putInt("deviceType", deviceType)
                args.putString("openState", openState.key)
                args.putInt("reason", reason)
                args.putString("workspace", "native")
                Analytics.setEvent(Firebase_Event_Type.Open_Status.key, args)

                thread_id_open_state = -1L

                // "Unknown" is used by the button path, where only the ZMQ identity is known. The
                // device is found by identity, a new rolling code is used, and a signed string is
                // built so the opening can be requested over ZMQ. When the identity is not listed,
                // an empty string is sent.
                if (ModuleId == "Unknown") {
                    val index = lookForIndexIdentity(Id)
                    incrementRollingCode(context)
                    val ble = SignedMSG_BLE()
                    val value = if ((index >= 0)) {
                        listDeviceAccess[index].title?.let {
                            listDeviceAccess[index].key?.let { key ->
                                ble.generateSigningMessage_string(
                                    it,
                                    key,
                                    rollingCodeBLE,
                                    opening_mode,
                                    RSSI_Device,
                                    id_relay,
                                    Integer.toHexString(deviceType),
                                    Integer.toHexString(deviceNumber)
                                )
                            }
                        }
                    } else {
                        null

                    }
                    ZMQInstance.mListener.onEditOpenState(
                        Id,
                        if ((id_relay == -1)) 0 else id_relay,
                        deviceNumber,
                        deviceType,
                        value ?: "",
                        openState == OpenStateDoor.Open,
                        reason
                    )
                } else {
                    // Otherwise ModuleId is a BLE address. For Clos a new signed string is sent
                    // under the device's ZMQ identity, and for Open an empty one. Any other state
                    // only updates openState. An unknown address changes nothing.
                    val index = lookForIndexModuleId(ModuleId)
                    if ((index != -1) && listDeviceAccess.isNotEmpty() == true) {
                        listDeviceAccess[index].openState = openState.key
                        if (openState == OpenStateDoor.Clos) {
                            incrementRollingCode(context)
                            val ble = SignedMSG_BLE()
                            val value = listDeviceAccess[index].title?.let {
                                listDeviceAccess[index].key?.let { key ->
                                    ble.generateSigningMessage_string(
                                        it,
                                        key,
                                        rollingCodeBLE,
                                        opening_mode,
                                        RSSI_Device,
                                        id_relay,
                                        Integer.toHexString(deviceType),
                                        Integer.toHexString(deviceNumber)
                                    )
                                }
                            }

                            ZMQInstance.mListener.onEditOpenState(
                                listDeviceAccess[index].deviceZMQIdentity,
                                if ((id_relay == -1)) 0 else id_relay,
                                deviceNumber,
                                deviceType,
                                value,
                                openState == OpenStateDoor.Open,
                                reason
                            )
                        } else 
                        if (openState == OpenStateDoor.Open) {
                            ZMQInstance.mListener.onEditOpenState(
                                listDeviceAccess[index].deviceZMQIdentity,
                                if ((id_relay == -1)) 0 else id_relay,
                                deviceNumber,
                                deviceType,
                                "",
                                openState == OpenStateDoor.Open,
                                reason
                            )
                        }
                    }
                }
                // Every handled report returns the mode to Standard, so the next automatic
                // connection is not labelled with the previous attempt's mode.
                opening_mode = OpeningMode.Standard
            }
        }

        /**
         * Entry point for an open button in the UI. For the LHF, Portacode and X3 types, no BLE is
         * used: the press is reported through editOpenState's identity branch, which forwards a
         * signed message. For the listed device types, a BLE opening is armed when the device is
         * in range; otherwise the failure is reported. Other types do nothing.
         */
        fun rnOpenMainlibreWithButton(
            identity: String,
            deviceNumber: Int,
            type_device: Int,
            relay: Int
        ) {

            var periph_index = lookForIndexIdentity(identity)

            when (type_device) {
                PeripheralType.LHF.key, PeripheralType.Portacode.key, PeripheralType.X3.key -> {
                    opening_mode = OpeningMode.Button
                    editOpenState(
                        "Unknown",
                        identity,
                        relay,
                        deviceNumber,
                        type_device,
                        OpenStateDoor.Clos,
                        OpenState.teError.key
                    )
                }
                else -> {
                    when (type_device) {
                        DeviceType.Andy4g.key,
                        DeviceType.min_pro4g.key,
                        DeviceType.touch_mini4g.key,
                        DeviceType.CAC_HF.key,
                        DeviceType.CAC_Centrale.key -> {
                            // A press is ignored while an earlier button press is still armed and
                            // waiting for its device in scanCallback.
                            if ((!button_pressed_ble)) {
                                var is_in_scanResult = false
                                if ((periph_index != -1) && listDeviceAccess.isNotEmpty() == true) {
                                    // CAC_Centrale does not take the BLE route; it falls to the
                                    // else branch and is reported through the identity path.
                                    if ((type_device != DeviceType.CAC_Centrale.key && type_device != DeviceType.CAC_Centrale.key)) {
                                        for (i in scannedBLEDevices) {
                                            // The device is in range when its learned address is
                                            // among the scanned entries. For example, a listed
                                            // moduleId AA:BB:… matching a scanned AA:BB:… arms the
                                            // press. periph_dev_btn and button_pressed_ble then
                                            // let scanCallback connect on the next advertisement
                                            // from that address.
                                            if ((listDeviceAccess[periph_index].moduleId != "Unknown" && listDeviceAccess[periph_index].moduleId == i.moduleId)
                                            ) {
                                                opening_mode = OpeningMode.Button
                                                index_relay = relay
                                                // When the chosen relay slot is LEGACY, the loop
                                                // breaks without arming and is_in_scanResult stays
                                                // false, so the press is reported as failed below.
                                                if (listDeviceAccess[periph_index].accessMode?.get(
                                                        index_relay
                                                    )?.type != AccessTypeML.MOBILE_ACCESS_LEGACY.key
                                                ) {
                                                    periph_dev_btn = periph_index
                                                    button_pressed_ble = true
                                                    timerPressBtn_isActivate = false
                                                    is_in_scanResult = true
                                                }
                                                break
                                            }
                                        }

                                        // Not in range, or a LEGACY relay: the press is reported
                                        // as Clos, with teError when the relay's type is LIBERTY
                                        // and outOfBLEarea otherwise.
                                        if ((!is_in_scanResult)) {
                                            opening_mode = OpeningMode.Button
                                            val has_old_access =
                                                (periph_index >= 0 && listDeviceAccess[periph_index].accessMode?.get(
                                                    relay
                                                )?.type == AccessTypeML.MOBILE_ACCESS_LIBERTY.key)
                                            if (periph_index >= 0) {
                                                if ((has_old_access)) {
                                                    editOpenState(
                                                        listDeviceAccess[periph_index].moduleId
                                                            ?: "Unknown",
                                                        identity,
                                                        relay,
                                                        deviceNumber,
                                                        type_device,
                                                        OpenStateDoor.Clos,
                                                        OpenState.teError.key
                                                    )
                                                } else {
                                                    editOpenState(
                                                        listDeviceAccess[periph_index].moduleId
                                                            ?: "Unknown",
                                                        identity,
                                                        relay,
                                                        deviceNumber,
                                                        type_device,
                                                        OpenStateDoor.Clos,
                                                        OpenState.outOfBLEarea.key
                                                    )
                                                }
                                            }
                                        }
                                    } else {

                                        opening_mode = OpeningMode.Button
                                        editOpenState(
                                            "Unknown",
                                            identity,
                                            relay,
                                            deviceNumber,
                                            type_device,
                                            OpenStateDoor.Clos,
                                            OpenState.teError.key
                                        )
                                        button_pressed_ble = false
                                    }
                                } else {
                                    // The identity is not listed, so the press goes through
                                    // editOpenState's identity branch with teError.
                                    opening_mode = OpeningMode.Button
                                    editOpenState(
                                        "Unknown",
                                        identity,
                                        relay,
                                        deviceNumber,
                                        type_device,
                                        OpenStateDoor.Clos,
                                        OpenState.teError.key
                                    )
                                    button_pressed_ble = false
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Compares the stored enable flag with whether the service is running. Enabled but not
         * running: location permission is checked, and the service starts in foreground form on O
         * and later, where background starts are restricted. The reminder alarm is reset and the
         * flag is stored again. Disabled but running: the service is stopped. Otherwise nothing
         * happens. Without location permission nothing starts and no message is shown. It reads
         * preferences through the stored companion context, not ctx.
         */
        fun startStopService(ctx: Activity) {
            // JavaScript calls come on their own threads; the toasts need the main one.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler(Looper.getMainLooper()).post { startStopService(ctx) }
                return
            }
            val prefs = AppPreferences(context)
            val isActive = prefs.getBoolean(DB_Keys.enableMainLibreFunctionApp.key, false)
            val isService = isMyServiceRunning(
                ctx,
                BadgeBLEService::class.java
            )
            if (isActive && !isService) {
                locationPermission(ctx)
                if (locationPermission) {
                    Toast.makeText(ctx, "Service Started", Toast.LENGTH_SHORT)
                        .show()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(
                            Intent(
                                ctx,
                                BadgeBLEService::class.java
                            )
                        )
                        alarm.resetAlarms(ctx, AlarmeType.Reminder_ble.key)
                    } else {
                        ctx.startService(Intent(ctx, BadgeBLEService::class.java))
                        alarm.resetAlarms(ctx, AlarmeType.Reminder_ble.key)
                    }
                    val args: Bundle = Bundle()
                    args.putLong("timestamp", System.currentTimeMillis())
                    args.putBoolean("enableMainLibreFunctionApp", true)
                    args.putString("workspace", "native")
                    Analytics.setEvent(Firebase_Event_Type.AM_status.key, args)
                    editMainLibreStatus(ctx,true)
                }
            } else if (!isActive && isService) {
                Toast.makeText(ctx, "Service Stopped", Toast.LENGTH_SHORT).show()
                editMainLibreStatus(ctx,false)
                val args: Bundle = Bundle()
                args.putLong("timestamp", System.currentTimeMillis())
                args.putBoolean("enableMainLibreFunctionApp", false)
                args.putString("workspace", "native")
                Analytics.setEvent(Firebase_Event_Type.AM_status.key, args)
                ctx.stopService(Intent(ctx, BadgeBLEService::class.java))
            }
        }
    }

    /**
     * Lazy, so getSystemService runs once the service has its base context rather than while the
     * object is being constructed.
     */
    val bluetoothAdapter: BluetoothAdapter by lazy {
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    /**
     * Resolved on the first scan start and reused for every later startScan and stopScan.
     */
    private val bleScanner by lazy {
        bluetoothAdapter.bluetoothLeScanner
    }

    /**
     * The notification channel must exist before showNotification builds on it on O and later.
     * Resetting the lists makes each service instance start from the stored relays.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        reset_listDeviceAccess()
    }

    /**
     * startForeground runs first because a service started with startForegroundService must enter
     * the foreground promptly. START_STICKY asks the system to recreate the service after it is
     * killed; the intent is then null, and it is not used here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showNotification()
        initBLEService()
        return START_STICKY
    }

    /**
     * Recomputes the location flag. With the adapter off: a toast, scanning stops, scanned entries
     * are cleared, and a false BLE status is logged. With the adapter on and permission: a
     * filtered scan starts if none is running, and a true status is logged. Without permission, or
     * with bleIsSwitchedOn false: scanning stops and the method returns.
     */
    fun startScanning() {
        locationPermission(this)
        if (bluetoothAdapter.isEnabled) {
            if (!isScanning && locationPermission) {
                try {
                    bleScanner.startScan(
                        listOf(scanFilterUUIDFenririx),
                        scanSettings,
                        scanCallback
                    )
                } catch (e: RuntimeException) {
                    println(e)
                    val prefs = AppPreferences(context)
                    val isActive =
                        prefs.getBoolean(DB_Keys.enableMainLibreFunctionApp.key, false)
                    if (isActive) {
                        prefs.put(DB_Keys.enableMainLibreFunctionApp.key, false)
                        stopForeground(true)
                        stopSelf()
                    }
                }
                Log.i(TAG, "lookForIndexIdentity startScanning 111")
                isScanning = true
            } else if (!locationPermission || !bleIsSwitchedOn) {
                stopScanning()
                isScanning = false
                return
            }
            val args: Bundle = Bundle()
            args.putLong("timestamp", System.currentTimeMillis())
            args.putBoolean("bluetooth_status_enable", true)
            args.putString("workspace", "native")
            Analytics.setEvent(Firebase_Event_Type.BLE_status.key, args)

        } else {
            Toast.makeText(applicationContext, "BLE_OFF", Toast.LENGTH_SHORT).show()
            stopScanning()
            scannedBLEDevices.clear()
            val args: Bundle = Bundle()
            args.putLong("timestamp", System.currentTimeMillis())
            args.putBoolean("bluetooth_status_enable", false)
            args.putString("workspace", "native")
            Analytics.setEvent(Firebase_Event_Type.BLE_status.key, args)
        }

    }

    /**
     * Only acts while a scan is recorded. The adapter-state checks keep stopScan from being called
     * while Bluetooth is off. isScanning is cleared either way, so the next startScanning issues a
     * fresh startScan.
     */
    fun stopScanning() {
        if (isScanning) {
            if (bluetoothAdapter.state == BluetoothAdapter.STATE_ON || bluetoothAdapter.state == BluetoothAdapter.STATE_TURNING_ON) {
                if (bluetoothAdapter.isEnabled) {
                    try {
                        bleScanner?.stopScan(scanCallback)
                    } catch (e: IOException) {
                    }
                }
            }
            isScanning = false
        }
    }


    /**
     * Uses the same "Ble_Service" channel id that createNotificationChannel registers. The fixed
     * notification id 123 means repeated starts replace one notification instead of adding more.
     * Before O, the builder takes no channel.
     */
    private fun showNotification() {
        val pendingIntent = PendingIntent.getActivities(
            this, 0,
            arrayOf(Intent("")), PendingIntent.FLAG_IMMUTABLE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = Notification.Builder(this, "Ble_Service")
                .setContentText("Bluetooth Service Scanning..")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build()
            startForeground(123, notification)

        } else {
            val notification = Notification.Builder(this)
                .setContentText("Bluetooth Service Scanning..")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build()
            startForeground(123, notification)
        }
    }

    /**
     * Channels exist only on O and later. Creating a channel with an id that is already registered
     * leaves a single channel, so calling this on every onCreate is harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                "Ble_Service",
                "My Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager!!.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * The accelerometer at the fastest rate drives onSensorChanged. On a device without one,
     * scanning still runs, but shake and tap gestures never fire.
     */
    private fun initBLEService() {
        sensorManager = (getSystemService(SENSOR_SERVICE) as SensorManager)
        mShake = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (mShake != null)
            sensorManager.registerListener(this, mShake, SensorManager.SENSOR_DELAY_FASTEST)
        startScanning()
    }

    /**
     * Stops scanning, clears the scanned and unauthorised lists, and marks every device with a
     * known moduleId as Disconnect, persisting that. Devices with a null moduleId are skipped by
     * return@forEach. A disabled status is logged before super.onDestroy.
     */
    override fun onDestroy() {
        stopScanning()
        scannedBLEDevices.clear()
        list_unauthorized_device.clear()
        listDeviceAccess.forEach {
            updateStateBle(it.moduleId ?: return@forEach, BluetoothState.Disconnect.key)
        }

        val args: Bundle = Bundle()
        args.putLong("timestamp", System.currentTimeMillis())
        args.putBoolean("enableMainLibreFunctionApp", false)
        args.putString("workspace", "native")
        Analytics.setEvent(Firebase_Event_Type.AM_status.key, args)
        super.onDestroy()
    }


    /**
     * Handles every filtered advertisement. It keeps the zone timer running, smooths RSSI per
     * address, reclassifies zones of listed devices, maintains scannedBLEDevices, and then runs
     * either the armed button attempt or the automatic Standard, Badge and Shake logic.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val prefs = AppPreferences(context)
            val isActive =
                prefs.getBoolean(DB_Keys.enableMainLibreFunctionApp.key, false)
            if (!timerUpdateZone_isActive) {
                timer_updateZone.start()
            }
            // An advertisement from an address that still has a GATT handle in deviceGattMap ends
            // that session through teardownConnection, and nothing else is done for this result.
            if (isConnected(result.device)) {
                teardownConnection(result.device)
            } else {
                var deviceZone = Zone.Unknown
                // stopSelf only asks the service to stop. This result continues below, but with
                // the feature disabled it skips the filtering block and carries rssi_mac 0.0.
                if (!isActive) {
                    stopForeground(true)
                    stopSelf()
                }
                var rssi_mac: Double
                var index = -1
                // Addresses whose device-id read did not match any listed device are ignored here
                // until the unauthorised list is cleared.
                if ((!list_unauthorized_device.contains(result.device.address.toString())) && isActive) {
                    val rssi = result.rssi
                    var index_device = -1
                    for (i in 0 until scannedBLEDevices.size) {
                        if (scannedBLEDevices[i].moduleId == result.device.address) {
                            index_device = i
                            break
                        }
                    }

                    var kalmanFilter: KalmanFilter
                    // The filter restarts from the raw RSSI when the address is not among the
                    // scanned entries (a first sighting or after eviction). Otherwise the existing
                    // filter keeps its history, and one is created if it is missing.
                    if ((index_device == -1 || listDeviceAccess.isEmpty() == true)) {
                        kalmanFilter = KalmanFilter(result.rssi.toDouble())
                        items[result.device.address] = kalmanFilter
                    } else {
                        kalmanFilter = if (items[result.device.address] != null) {
                            items[result.device.address]!!
                        } else {
                            items[result.device.address] =
                                KalmanFilter(result.rssi.toDouble());
                            items[result.device.address]!!
                        }
                    }

                    index = lookForIndexModuleId(result.device.address)
                    // The raw sample is fed in first; getEstimatedRSSI then gives the smoothed
                    // value that every decision in this result uses.
                    kalmanFilter.rssi_average(result.rssi.toDouble())
                    rssi_mac = kalmanFilter.estimatedRSSI
                    if ((index != -1 && listDeviceAccess.isNotEmpty() == true)) {
                        // A device already in Connect state has its zone left alone, and
                        // Disconnect closes its GATT handle and marks it Suspended.
                        if (listDeviceAccess[index].stateBle != BluetoothState.Connect.key) {
                            // ZonePeripheral receives the previous zone as well as the estimate,
                            // so the new zone can depend on where the device was before, not only
                            // on its current signal.
                            deviceZone = ZonePeripheral(
                                kalmanFilter.estimatedRSSI,
                                listDeviceAccess[index].zone.toString()
                            )

                            var ihm_zone = ZonePeripheral_ihm(
                                kalmanFilter.estimatedRSSI,
                                listDeviceAccess[index].zone.toString()
                            )

                            // The UI zone is updated only when it changes. timer_updateZone pushes
                            // the stored value out on its next tick.
                            if(listDeviceAccess[index].ihm_zone != ihm_zone.key){
                                updateZone_ihm(result.device.address, ihm_zone)
                                
                            }

                            if (listDeviceAccess[index].zone != deviceZone.key) {                                
                                // A Suspended device leaving Opening_Zone goes back to Disconnect,
                                // the only state in which mainlibre_standard_with_shake_function
                                // connects automatically. After an open, the user therefore has to
                                // move out of the opening zone before the next automatic attempt.
                                if (listDeviceAccess[index].stateBle == BluetoothState.Suspended.key && listDeviceAccess[index].zone == Zone.Opening_Zone.key) {
                                    updateStateBle(result.device.address, BluetoothState.Disconnect.key)
                                }
                                updateZone(result.device.address, deviceZone)
                            }

                        } else {
                            Disconnect(result.device)
                        }

                        // Update Scan Devices.
                        updateScannedListBleDevice(result, kalmanFilter.estimatedRSSI, deviceZone)
                    } else {
                        // An unlisted address is tracked only while some moduleId is still
                        // unknown, so that a connection can read its device id. Once every
                        // moduleId is known, such results are dropped.
                        if (!all_moduleId_init) {
                            deviceZone = ZonePeripheral(kalmanFilter.estimatedRSSI, Zone.Unknown.key)
                            updateScannedListBleDevice(result, kalmanFilter.estimatedRSSI, deviceZone)
                        }
                    }
                } else {
                    // Ignored or disabled results carry 0.0 into the shake check further down.
                    rssi_mac = 0.0
                }

                
                // While a button press is armed, an advertisement from the pressed device's
                // address connects to it. Any other address counts as a miss: the miss counter
                // starts at 0, and the 21st miss takes it to 21 > 20, which abandons the press,
                // reports outOfBLEarea and drops the device from the scanned entries.
                if (button_pressed_ble) {
                    if (result.device.address == listDeviceAccess[periph_dev_btn].moduleId && listDeviceAccess[periph_dev_btn].moduleId != "Unknown") {
                        stop_scanning_btn = true
                        try_open_btn_ble = 0
                        button_pressed_ble = false
                        if (!isConnected(result.device)) {
                            result.device.connectGatt(applicationContext, false, callback)
                        }
                    } else {
                        try_open_btn_ble += 1
                        if (try_open_btn_ble > 20) {
                            try_open_btn_ble = 0
                            button_pressed_ble = false
                            stop_scanning_btn = false
                            if((listDeviceAccess[periph_dev_btn].moduleId != null && listDeviceAccess[periph_dev_btn].deviceZMQIdentity != null)) {
                                editOpenState(
                                    listDeviceAccess[periph_dev_btn].moduleId!!,
                                    listDeviceAccess[periph_dev_btn].deviceZMQIdentity!!,
                                    index_relay,
                                    -1,
                                    listDeviceAccess[periph_dev_btn].deviceType.toInt(),
                                    OpenStateDoor.Clos,
                                    OpenState.outOfBLEarea.key
                                )
                            }
                            
                            // Removing the device's scanned entries means a later button press
                            // finds it in range only after it has advertised again.
                            var i = 0
                            while (i < scannedBLEDevices.size) {
                                if (scannedBLEDevices[i].moduleId == listDeviceAccess[periph_dev_btn].moduleId) {
                                    scannedBLEDevices.removeAt(i)
                                }
                                i++
                            }
                        }
                    }
                } else {
                    // MainLibre in case of Standard & shake modes.
                    mainlibre_standard_with_shake_function(
                        index,
                        result,
                        deviceZone,
                        rssi_mac
                    )
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Toast.makeText(
                applicationContext,
                "Disconnected peripheral",
                Toast.LENGTH_SHORT
            ).show()
            startScanning()
        }

    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Reads the raw accelerometer axes, which include gravity. scannedBLEDevices is sorted
     * strongest first, so first() is the nearest device.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        val x = event?.values?.get(0)
        val z = event?.values?.get(2)
        if (scannedBLEDevices.isNotEmpty() == true) {
            // An x-axis value above sensitivity_Shake while the nearest device is stronger than
            // RSSI_Shake_Zone records a shake for the scan path to use.
            if (abs(x!!) > sensitivity_Shake && (scannedBLEDevices.first().rssi > RSSI_Shake_Zone) && (!shaked_smartphone)) {
                shaked_smartphone = true
            }
            // A z-axis tap above sensitivity_Tap_Tap, outside the motion window, re-arms listed
            // devices seen within 25 dB of the badge threshold by setting them to Disconnect. With
            // RSSI_Entry_BadgeMode_Zone at -60 the limit is -85, so a device at -80 is re-armed.
            if ((abs(z!!) > sensitivity_Tap_Tap) && (scannedBLEDevices.first().rssi >= (RSSI_Entry_BadgeMode_Zone - 25)) && (!timerDetectMotion_isActive)) {
                listDeviceAccess.forEach { dev ->
                    if (dev.moduleId != "Unknown") {
                        scannedBLEDevices.forEach { periph ->
                            if ((periph.moduleId == dev.moduleId) && periph.rssi >= (RSSI_Entry_BadgeMode_Zone - 25)) {
                                updateStateBle(dev.moduleId!!, BluetoothState.Disconnect.key)
                            }
                        }
                    }
                }
            }
        }
    }

    // Look for relay with Mainlibre Active Gesture.
    fun lookForIndex_relML_Active(deviceId: String): Int {
        // Takes the device found by deviceId and checks slots 0, 1 and 2 in order, returning the
        // first slot that is not LEGACY and whose mode is GEST_ACTIF. With modes [PASSIF,
        // GEST_ACTIF, GEST_ACTIF] it returns 1. An unknown device, a null accessMode or no match
        // gives -1.
        var relay_index = -1
        val i = lookForIndexDeviceId(deviceId)
        if ((i != -1) && listDeviceAccess.isNotEmpty()) {
            for (j in 0..2) {
                if (listDeviceAccess[i].accessMode?.get(j)?.type != AccessTypeML.MOBILE_ACCESS_LEGACY.key && listDeviceAccess[i].accessMode?.get(
                        j
                    )?.mode == AccessModeML.MOBILE_ACCESS_GEST_ACTIF.key
                ) {
                    relay_index = j
                    break
                }
            }
        }
        return relay_index
    }

    // Look for relay with Mainlibre Passive Gesture.
    fun lookForIndex_relML_Passive(deviceId: String): Int {
        // Same slot search as the active variant, but matching ML_PASSIF. With modes [GEST_ACTIF,
        // ML_PASSIF, ML_PASSIF] it returns 1.
        var relay_index = -1
        val i = lookForIndexDeviceId(deviceId)
        if ((i != -1) && listDeviceAccess.isNotEmpty()) {
            for (j in 0..2) {
                if (listDeviceAccess[i].accessMode?.get(j)?.type != AccessTypeML.MOBILE_ACCESS_LEGACY.key && listDeviceAccess[i].accessMode?.get(
                        j
                    )?.mode == AccessModeML.MOBILE_ACCESS_ML_PASSIF.key
                ) {
                    relay_index = j
                    break
                }
            }
        }
        return relay_index
    }

    /**
     * Persists through applicationContext, so, unlike the companion variant, this one does not
     * depend on setContext.
     */
    fun incrementRollingCode() {
        rollingCodeBLE += 1
        val prefs = AppPreferences(applicationContext)
        prefs.put(DB_Keys.rolling_code.key, rollingCodeBLE)
    }

    /**
     * The relay reports its counter in the notification's second field. Storing one more means
     * that after a report of 40 the counter is 41, and generate_send_title_auth then increments to
     * 42 before signing the resent title.
     */
    fun resetRollingCode(new_RC: Int) {
        rollingCodeBLE = new_RC + 1
        val prefs = AppPreferences(applicationContext)
        prefs.put(DB_Keys.rolling_code.key, rollingCodeBLE)
    }

    /**
     * Stores the classification used by ZonePeripheral on the next scan result. An unknown
     * moduleId is ignored.
     */
    fun updateZone(ModuleId: String, zone: Zone) {
        val index: Int = lookForIndexModuleId(ModuleId)
        if ((index != -1) && listDeviceAccess.isNotEmpty()) {
            listDeviceAccess[index].zone = zone.key
        }
    }

    /**
     * ihm_zone is kept separate from zone and is what timer_updateZone reports through
     * ZMQInstance.mListener.
     */
    fun updateZone_ihm(ModuleId: String, zone_ihm: Zone) {
        val index: Int = lookForIndexModuleId(ModuleId)
        if ((index != -1) && listDeviceAccess.isNotEmpty()) {
            listDeviceAccess[index].ihm_zone = zone_ihm.key
        }
    }

    /**
     * Keeps at most ten nearby peripherals, strongest first. Only estimates above
     * RSSI_Entry_Detection_Zone add or refresh an entry; a weaker estimate drops the address. Each
     * stronger result ages every other entry by one. An entry whose counter has climbed past 15 is
     * marked Disconnect and removed on the next result from another address.
     */
    fun updateScannedListBleDevice(peripheral: ScanResult, rssi_average: Double, zone: Zone) {
        if (rssi_average > RSSI_Entry_Detection_Zone) {
            // Remove peripherals which were not scanned for a while.
            if (scannedBLEDevices.isNotEmpty()) {
                var i = 0
                while (i < scannedBLEDevices.size) {
                    if (scannedBLEDevices[i].moduleId != peripheral.device.address) {
                        if (scannedBLEDevices[i].iter > 15) {
                            scannedBLEDevices[i].iter = 0
                            updateStateBle(
                                scannedBLEDevices[i].moduleId,
                                BluetoothState.Disconnect.key
                            )
                            scannedBLEDevices.removeAt(i)
                        } else {
                            scannedBLEDevices[i].iter += 1
                        }
                    }
                    i++
                }
            }

            // An address that is already present gets its values refreshed and its age reset. The
            // method returns before the sort below, so the entry keeps its position until a new
            // address is added.
            if (scannedBLEDevices.isNotEmpty()) {
                for (i in 0 until scannedBLEDevices.size) {
                    if (scannedBLEDevices[i].moduleId == peripheral.device.address) {
                        scannedBLEDevices[i].rssi = rssi_average
                        scannedBLEDevices[i].rssi_real = peripheral.rssi.toDouble()
                        scannedBLEDevices[i].zone = zone
                        scannedBLEDevices[i].iter = 0
                        return
                    }
                }
            }


            if (scannedBLEDevices.size == 10) {
                scannedBLEDevices.removeAt(0)
            }

            scannedBLEDevices.add(
                Peripheral(
                    scanResult = peripheral,
                    moduleId = peripheral.device.address,
                    rssi = rssi_average,
                    rssi_real = peripheral.rssi.toDouble(),
                    zone = zone,
                    iter = 0
                )
            )


            // The descending sort makes first() the strongest entry, which onSensorChanged depends
            // on.
            if (scannedBLEDevices.size > 1) {
                scannedBLEDevices.sortByDescending { it.rssi }
            }
        } else {
            // A weak estimate removes this address's entries, so gestures and button checks no
            // longer see it until it comes back above the detection threshold.
            var i = 0
            while (i < scannedBLEDevices.size) {
                if (scannedBLEDevices[i].moduleId == peripheral.device.address) {
                    scannedBLEDevices.removeAt(i)
                }
                i++
            }
        }
    }


    /**
     * Maps each byte to the character with the same code, so ASCII payloads such as the device id
     * and the open-state text decode as is.
     */
    fun ListBytetoStringASCII(list: List<Byte>): String {
        var st = ""
        list.forEach {
            st += it.toInt().toChar()
        }
        return st
    }


    /**
     * Automatic openings, only for Opening_Zone or Badge_Mode_Zone. A listed device in Disconnect
     * state gets a badge attempt in Badge_Mode_Zone and then a standard attempt if no badge
     * connection changed the mode. The shake check always follows. A device not yet listed is
     * connected, while moduleIds are incomplete, so its device id can be read.
     */
    fun mainlibre_standard_with_shake_function(
        index_device: Int,
        peripheral: ScanResult,
        zonePeriph: Zone,
        rssi_dev: Double
    ) {
        if (zonePeriph == Zone.Opening_Zone || zonePeriph == Zone.Badge_Mode_Zone) {
            if ((index_device != -1) && listDeviceAccess.isNotEmpty() == true) {
                // This condition comes down to stateBle being Disconnect. Suspended and Connect
                // are excluded, so each entry into the zone gives one automatic attempt until
                // scanCallback or a tap resets the state.
                if (listDeviceAccess[index_device].stateBle != BluetoothState.Suspended.key && listDeviceAccess[index_device].stateBle != BluetoothState.Connect.key && listDeviceAccess[index_device].stateBle == BluetoothState.Disconnect.key) {
                    if (zonePeriph == Zone.Badge_Mode_Zone) {
                        // With Badge as fallback mode the passive relay is used. Otherwise the
                        // active relay is used and the connection goes through connect(), which
                        // first clears the button and timeout flags and the thread claim.
                        if (mainLibre_FallBack_Mode == OpeningMode.Badge.value) {
                            val id_relay =
                                listDeviceAccess[index_device].deviceId?.let {
                                    lookForIndex_relML_Passive(
                                        it
                                    )
                                }  // Badge&Standard multiple access relay.
                            if ((id_relay != null) && (id_relay == 0 || id_relay == 1 || id_relay == 2)) {
                                opening_mode = OpeningMode.Badge
                                index_relay = id_relay
                                peripheral.device.connectGatt(applicationContext, false, callback)
                            }
                        } else {
                            val id_relay =
                                listDeviceAccess[index_device].deviceId?.let {
                                    lookForIndex_relML_Active(
                                        it
                                    )
                                }  // Shake& Standard multiple access relay.
                            if ((id_relay != null) && (id_relay == 0 || id_relay == 1 || id_relay == 2)) {
                                opening_mode = OpeningMode.Badge
                                index_relay = id_relay
                                connect(peripheral.device, this)
                            }
                        }
                    }



                    // Verifier plusieur relay ML => Ouvrir (Badge) sinon Ouvrir (Standard) vers l'un des Relay.
                    val id_relay = listDeviceAccess[index_device].deviceId?.let {
                        lookForIndex_relML_Passive(
                            it
                        )
                    }

                    if ((id_relay != null) && (id_relay == 0 || id_relay == 1 || id_relay == 2)) {
                        // The badge branch above sets opening_mode to Badge, so this check keeps a
                        // second connectGatt from starting for the same result.
                        if (opening_mode == OpeningMode.Standard) {
                            // mainlibreStatus holds one flag per relay slot; a standard opening is
                            // only tried on a relay whose flag is true.
                            if (listDeviceAccess[index_device].mainlibreStatus?.get(id_relay) == true) {
                                index_relay = id_relay

                                peripheral.device.connectGatt(applicationContext, false, callback)
                            }
                        }
                    }
                }
                mainlibre_shake_function_standard_mode(
                    index_device,
                    peripheral,
                    zonePeriph,
                    rssi_dev
                )
            } else {
                // Connecting to a device that is not listed lets onCharacteristicRead either learn
                // its moduleId or add its address to the unauthorised list.
                if (!all_moduleId_init) {
                    if (zonePeriph == Zone.Badge_Mode_Zone) {
                        opening_mode = OpeningMode.Badge
                    }
                    connect(peripheral.device, applicationContext)
                }
                mainlibre_shake_function_standard_mode(
                    index_device,
                    peripheral,
                    zonePeriph,
                    rssi_dev
                )
            }
        }
    }


    /**
     * Needs a recorded shake and a smoothed RSSI above RSSI_Shake_Zone. For a listed device, the
     * Shake fallback mode uses the passive relay and the other modes use the active relay.
     * index_dev is set so the GATT callbacks know which device the attempt is for.
     */
    fun mainlibre_shake_function_standard_mode(
        index_device: Int,
        peripheral: ScanResult,
        zonePeriph: Zone,
        rssi_dev: Double
    ) {
        if (shaked_smartphone && rssi_dev > RSSI_Shake_Zone) {
            if ((index_device != -1) && listDeviceAccess.isNotEmpty() == true) {
                var id_relay: Int? = null
                if (mainLibre_FallBack_Mode == OpeningMode.Shake.value) {
                    id_relay =
                        listDeviceAccess[index_device].deviceId?.let {
                            lookForIndex_relML_Passive(
                                it
                            )
                        }  // Shake + Standard multiple access relay.
                    if ((id_relay != null) && (id_relay == 0 || id_relay == 1 || id_relay == 2)) {
                        opening_mode = OpeningMode.Shake
                        index_relay = id_relay
                        index_dev = index_device
                        shaked_smartphone = false
                        if (!isConnected(peripheral.device)) {
                            peripheral.device?.connectGatt(applicationContext, false, callback)
                        }
                    }
                } else {
                    id_relay =
                        listDeviceAccess[index_device].deviceId?.let {
                            lookForIndex_relML_Active(
                                it
                            )
                        }  // Shake + Standard multiple access relay.
                    if ((id_relay != null) && (id_relay == 0 || id_relay == 1 || id_relay == 2)) {
                        opening_mode = OpeningMode.Shake
                        index_relay = id_relay
                        index_dev = index_device
                        shaked_smartphone = false
                        peripheral.device.connectGatt(applicationContext, false, callback)
                    }
                }
                // A shake is used up by the first qualifying scan result whether or not a relay
                // matched, so each shake gives at most one attempt.
                shaked_smartphone = false
            } else {
                // A shake near a device that is not listed connects to it while moduleIds are
                // incomplete, so its id can be learned.
                if (!all_moduleId_init) {
                    shaked_smartphone = false
                    opening_mode = OpeningMode.Shake
                    peripheral.device?.connectGatt(applicationContext, false, callback)
                }
            }
        }
    }


    /**
     * A single callback serves every connectGatt call. The per-attempt state (index_dev,
     * index_relay, opening_mode) lives in shared fields, so overlapping connections would share
     * it.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic
        ) {
            listeners.forEach { it.get()?.onCharacteristicChanged?.invoke(gatt.device, characteristic) }
            // The open-state payload is ASCII text "state:code". For example, "5:40" yields
            // openState 5 and errorCode 40, and a missing or non-numeric part yields null.
            val ihm = characteristic.value?.let { ListBytetoStringASCII(it.toList()) }
            if ((characteristic.uuid == UUIDs.CHARACTERISTIC_OPEN_STATE.uuid)) {

                val groups: List<String> = ihm.orEmpty().split(":")
                val openState = groups.getOrNull(0)?.toIntOrNull() // Group 1
                val errorCode = groups.getOrNull(1)?.toIntOrNull() // Group 2
                var not_reset = true
                connect_to_device = false
                // The gatt address is passed as ModuleId, so editOpenState takes its moduleId
                // branch and the empty ZMQ identity is not used there.
                if ((openState == OpenState.teOK.key)) {
                    if (index_dev != -1 && listDeviceAccess.isNotEmpty() == true) {
                        open_stat_received = true
                        editOpenState(
                            gatt.device.address,
                            "",
                            index_relay,
                            -1,
                            listDeviceAccess[index_dev].deviceType.toInt(),
                            OpenStateDoor.Open,
                            openState!!
                        )
                    }
                    // Timer For Auto Motion.
                    if (!timerDetectMotion_isActive) {
                        // Starting the motion window keeps a tap from re-arming the door right
                        // after it opened.
                        timer_detectMotion.start()

                    }
                } else {
                    // A rolling-code reset keeps the connection open: not_reset becomes false, the
                    // counter is taken from the relay, and the title is signed and written again
                    // on the same GATT.
                    if ((openState == OpenState.teOKResetRC.key)) {
                        if (index_dev != -1 && listDeviceAccess.isNotEmpty() == true) {
                            not_reset = false
                            val old_rolling_code = rollingCodeBLE
                            errorCode?.let { resetRollingCode(it) }
                            generate_send_title_auth(
                                index_dev,
                                opening_mode,
                                index_relay,
                                gatt,
                                "01",
                                "01"
                            )
                            index_relay = -1
                            val args = Bundle()
                            args.putLong("timestamp", System.currentTimeMillis())
                            args.putInt("old_value_rc", old_rolling_code)
                            args.putInt("new_value_rc", rollingCodeBLE)
                            args.putString("workspace", "native")
                            Analytics.setEvent(Firebase_Event_Type.Reset_RC.key, args)
                        }
                    } else {
                        // Rejection codes are reported as Clos with the relay's own code. Any code
                        // not handled by one of these branches reports nothing, but the connection
                        // is still torn down below.
                        if ((openState != null) && (openState == OpenState.teExpired.key || openState == OpenState.teOutOfSched.key || openState == OpenState.teRolCodeErr.key || openState == OpenState.teSignatureErr.key || openState == OpenState.teNotFound.key || openState == OpenState.teError.key)
                        ) {
                            connect_to_device = false
                            timeout_connexion = false
                            if (index_dev != -1 && listDeviceAccess.isNotEmpty() == true) {
                                open_stat_received = true
                                editOpenState(
                                    gatt.device.address,
                                    "",
                                    index_relay,
                                    -1,
                                    listDeviceAccess[index_dev].deviceType.toInt(),
                                    OpenStateDoor.Clos,
                                    openState ?: OpenState.teError.key
                                )
                            }
                        } else {
                            if ((openState != null) && (openState == OpenState.teOKTimeout.key)) {
                                connect_to_device = false
                                timeout_connexion = true
                                if (index_dev != -1 && listDeviceAccess.isNotEmpty() == true) {
                                    open_stat_received = true
                                    editOpenState(
                                        gatt.device.address,
                                        "",
                                        index_relay,
                                        -1,
                                        listDeviceAccess[index_dev].deviceType.toInt(),
                                        OpenStateDoor.Clos,
                                        openState
                                    )
                                }
                            }
                        }
                    }
                }

                // Every outcome except a rolling-code reset ends the session, which closes the
                // handle and resets the mode, relay and button state.
                if (not_reset) {
                    teardownConnection(gatt.device)
                }
            }
        }

        // Follows the read that onDescriptorWrite requests. The ASCII value is a deviceId. For a
        // listed device, its address is learned as moduleId if still unknown, a relay is chosen
        // unless a button press already set index_relay, and the signed title is written. An
        // unlisted id puts the address on the unauthorised list, which scanCallback then ignores.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                listeners.forEach { it.get()?.onCharacteristicRead?.invoke(gatt.device, characteristic) }
                val ModuleId = characteristic.value?.let { ListBytetoStringASCII(it.toList()) }
                index_dev = lookForIndexDeviceId(ModuleId.toString())

                if ((index_dev != -1) && listDeviceAccess.isNotEmpty() == true) {

                    if (listDeviceAccess[index_dev].moduleId == "Unknown") {
                        initModuleId(listDeviceAccess[index_dev], gatt.device.address)
                    }

                    if (opening_mode != OpeningMode.Button) {
                        // A gesture matching the fallback mode, or Standard, uses the passive
                        // relay; any other gesture uses the active relay. A missing relay leaves
                        // index_relay unchanged, so a value of -1 leads to Disconnect below.
                        if (opening_mode.value == mainLibre_FallBack_Mode || opening_mode == OpeningMode.Standard) {
                            val id_relay =
                                listDeviceAccess[index_dev].deviceId?.let {
                                    lookForIndex_relML_Passive(
                                        it
                                    )
                                } // Standard multiple access relay.
                            if (id_relay != null) {
                                if (id_relay == 0 || id_relay == 1 || id_relay == 2) {
                                    index_relay = id_relay
                                }
                            }
                        } else {
                            val id_relay =
                                listDeviceAccess[index_dev].deviceId?.let {
                                    lookForIndex_relML_Active(
                                        it
                                    )
                                }  // Badge multiple access relay.
                            if (id_relay != null) {
                                if (id_relay == 0 || id_relay == 1 || id_relay == 2) {
                                    index_relay = id_relay
                                }
                            }
                        }
                    }

                    // Send Title Access.
                    if ((index_relay == 0) || (index_relay == 1) || (index_relay == 2)) {
                        generate_send_title_auth(
                            index_dev,
                            opening_mode,
                            index_relay,
                            gatt,
                            "01",
                            "01"
                        )
                    } else {
                        Disconnect(gatt.device)
                    }
                } else {
                    if (!list_unauthorized_device.contains(gatt.device.address.toString())) {
                        list_unauthorized_device.add(gatt.device.address.toString())
                        // Delete unauthorized device from ScannedBLEDevices.
                        var i = 0
                        while (i < scannedBLEDevices.size) {
                            if (scannedBLEDevices[i].moduleId == gatt.device.address) {
                                scannedBLEDevices.removeAt(i)
                            } else {
                                i++
                            }
                        }
                    }
                }
            }
        }

        // Listeners are only told about successful writes; a failed write reaches nothing here.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listeners.forEach { it.get()?.onCharacteristicWrite?.invoke(gatt.device, characteristic) }
            }
        }

        override fun onDescriptorRead(
            gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listeners.forEach { it.get()?.onDescriptorRead?.invoke(gatt.device, descriptor) }
            }
        }

        // Android GATT allows one outstanding operation at a time, so the device-id read is issued
        // only after the notification-descriptor write has completed. A failed descriptor write
        // stops the chain at this point.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.isCccd() && descriptor.value != null) {
                    onCccdWrite(gatt, descriptor.value, descriptor.characteristic)
                } else {
                    listeners.forEach { it.get()?.onDescriptorWrite?.invoke(gatt.device, descriptor) }
                }
                gatt.readCharacteristic(centralCharacteristicDeviceId)
            }
        }

        // Classifies the written configuration value so listeners learn whether notifications or
        // indications were turned on or off. Any other value notifies no one.
        private fun onCccdWrite(gatt: BluetoothGatt, value: ByteArray, characteristic: BluetoothGattCharacteristic
        ) {
            val charUuid = characteristic.uuid
            val notificationsEnabled = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || value.contentEquals(
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            )
            val notificationsDisabled = value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
            when {
                notificationsEnabled -> {
                    listeners.forEach {
                        it.get()?.onNotificationsEnabled?.invoke(gatt.device, characteristic)
                    }
                }
                notificationsDisabled -> {
                    listeners.forEach {
                        it.get()?.onNotificationsDisabled?.invoke(gatt.device, characteristic)
                    }
                }
            }
        }

        // Looks only at the main service. It keeps the open-state characteristic and turns on its
        // notifications, keeps the device-id characteristic, and keeps the title characteristic
        // when it is writable. A failed discovery ends the session.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            with(gatt) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    services.forEach { service ->
                        if (service.uuid == UUIDs.SERVICE_MAIN_LIBRE.uuid) {
                            service.characteristics.forEach { characteristic ->
                                
                                // Set notification/indication on Open State.
                                if (characteristic.uuid == UUIDs.CHARACTERISTIC_OPEN_STATE.uuid) {
                                    centralCharacteristicOpenState =  characteristic

                                    if (centralCharacteristicOpenState.isNotifiable() || centralCharacteristicOpenState.isIndicatable()) {
                                        gatt.setCharacteristicNotification(centralCharacteristicOpenState, true)

                                        // The standard Client Characteristic Configuration
                                        // descriptor; writing an enable value to it is what makes
                                        // the peripheral send open-state updates.
                                        val cccUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
                                        val descriptor =
                                            centralCharacteristicOpenState.getDescriptor(cccUuid)
                                        // Indication is preferred when the characteristic supports
                                        // both.
                                        val payload = when {
                                            centralCharacteristicOpenState.isIndicatable() -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                            centralCharacteristicOpenState.isNotifiable() -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                            else -> error("${centralCharacteristicOpenState.uuid} doesn't support notifications/indications")
                                        }
                                        descriptor.value = payload
                                        writeDescriptor(descriptor)
                                    }
                                    
                                }
                                if (characteristic.uuid == UUIDs.CHARACTERISTIC_DEVICE_ID.uuid) {
                                    centralCharacteristicDeviceId = characteristic
                                    if (centralCharacteristicDeviceId.isReadable()) {
                                        centralCharacteristicDeviceId = characteristic
                                    }
                                }
                                if (characteristic.uuid == UUIDs.CHARACTERISTIC_TITLE.uuid) {
                                    if (characteristic.isWritable()) {
                                        centralCharacteristicTitle = characteristic
                                    }
                                }


                            }
                        }
                    }
                } else { // Discovery has failed
                    teardownConnection(gatt.device)
                }
            }
        }

        // On connection the phone vibrates, the handle is stored, services are discovered, the
        // device is marked Connect and the connect is logged. On disconnection the device is
        // marked Suspended and everything is closed. A non-success status is reported according to
        // the mode and flags, then torn down.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val deviceAddress = gatt.device.address
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The pattern waits 0 ms, vibrates 200 ms, pauses 1000 ms, and -1 means it does
                // not repeat.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                        longArrayOf(
                            0,
                            200,
                            1000
                        ), -1
                    )

                    // Storing the handle makes isConnected true and gives Disconnect the handle to
                    // close.
                    deviceGattMap[gatt.device] = gatt
                    // Discovery is posted to the main thread rather than called from inside this
                    // callback.
                    Handler(Looper.getMainLooper()).post {
                        gatt.discoverServices()
                    }

                    // The address matches only after its moduleId is known, so the first
                    // connection to a new device is neither marked Connect nor logged.
                    val index = lookForIndexModuleId(gatt.device.address)
                    if ((index != -1) && listDeviceAccess.isNotEmpty() == true) {
                        updateStateBle(deviceAddress, BluetoothState.Connect.key)
                    }

                    // connect_to_device stays true from here until an open state arrives or the
                    // link drops, so a failure status while it is true means the session broke
                    // mid-attempt.
                    connect_to_device = true
                    timeout_connexion = false
                    button_pressed_ble = false
                    if (scannedBLEDevices.isNotEmpty() == true) {
                        for (c in 0 until scannedBLEDevices.size) {
                            if ((index != -1) && (c != -1) && listDeviceAccess.isNotEmpty() == true) {
                                if (scannedBLEDevices[c].moduleId == listDeviceAccess[index].moduleId
                                ) {
                                    // Maps opening_mode.value 1, 2 and 3 to analytics labels; any
                                    // other value is labelled main_libre.
                                    var open_mode_string = when (opening_mode.value) {
                                        1 -> "badge"
                                        2 -> "button"
                                        3 -> "shake"
                                        else -> "main_libre"
                                    }
                                    val args: Bundle = Bundle()
                                    args.putLong("timestamp", System.currentTimeMillis())
                                    args.putString("ble_connect_mode", open_mode_string)
                                    args.putString(
                                        "ModuleId",
                                        listDeviceAccess[index].moduleId
                                    )
                                    args.putDouble(
                                        "rssi_real",
                                        scannedBLEDevices[c].rssi_real
                                    )
                                    args.putDouble("rssi_average", scannedBLEDevices[c].rssi)
                                    args.putString("workspace", "native")
                                    Analytics.setEvent(
                                        Firebase_Event_Type.Connect.key,
                                        args
                                    )
                                }
                            }
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Peripheral disconnect.
                    button_pressed_ble = false

                    // Releases the editOpenState claim so a report from another thread can be
                    // handled next.
                    thread_id_open_state = -1L

                    // Check if module Id exist.
                    val index = lookForIndexModuleId(deviceAddress)
                    if ((index != -1) && listDeviceAccess.isNotEmpty() == true) {
                        // Suspended blocks automatic reconnection until the device leaves
                        // Opening_Zone in scanCallback or a tap in onSensorChanged resets it.
                        updateStateBle(deviceAddress, BluetoothState.Suspended.key)
                    }

                    teardownConnection(gatt.device)

                    val gattSmartphone: BluetoothGatt? = deviceGattMap[gatt.device]
                    gattSmartphone?.close()
                    gatt.disconnect()
                    gatt.close()
                    connect_to_device = false
                }
            } else {
                // Connection failed.
                gatt.close()

                thread_id_open_state = -1L
                // Button.
                if ((opening_mode === OpeningMode.Button) && connect_to_device) {
                    connect_to_device = false
                    timeout_connexion = false
                    if ((index_dev != -1) && listDeviceAccess.isNotEmpty() == true) {
                        listDeviceAccess[index_dev].deviceZMQIdentity?.let { zmqIdentity ->
                            listDeviceAccess[index_dev].moduleId?.let { moduleId ->
                                editOpenState(
                                    moduleId,
                                    zmqIdentity,
                                    index_relay,
                                    -1,
                                    listDeviceAccess[index_dev].deviceType.toInt(),
                                    OpenStateDoor.Clos,
                                    OpenState.teError.key
                                )
                            }
                        }
                    }
                } else if ((opening_mode !== OpeningMode.Button) && connect_to_device) {
                    connect_to_device = false
                    timeout_connexion = false
                    button_pressed_ble = false
                    if ((index_dev != -1) && listDeviceAccess.isNotEmpty() == true) {
                        listDeviceAccess[index_dev].deviceZMQIdentity?.let { zmqIdentity ->
                            listDeviceAccess[index_dev].moduleId?.let { moduleId ->
                                editOpenState(
                                    moduleId,
                                    zmqIdentity,
                                    index_relay,
                                    -1,
                                    listDeviceAccess[index_dev].deviceType.toInt(),
                                    OpenStateDoor.Clos,
                                    OpenState.outOfBLEarea.key
                                )
                            }
                        }
                    }
                }

                // Standard with shake.
                if ((opening_mode === OpeningMode.Standard) && (!connect_to_device) && timeout_connexion) {
                    connect_to_device = false
                    timeout_connexion = false
                    button_pressed_ble = false
                    if ((index_dev != -1) && listDeviceAccess.isNotEmpty() == true) {
                        listDeviceAccess[index_dev].deviceZMQIdentity?.let { zmqIdentity ->
                            listDeviceAccess[index_dev].moduleId?.let { moduleId ->
                                editOpenState(
                                    moduleId,
                                    zmqIdentity,
                                    index_relay,
                                    -1,
                                    listDeviceAccess[index_dev].deviceType.toInt(),
                                    OpenStateDoor.Clos,
                                    OpenState.teOKTimeout.key
                                )
                            }
                        }
                    }
                }
                teardownConnection(gatt.device)
            }
        }

    }

    /**
     * Increments the rolling code before signing, so each title carries a new value. The message
     * is built from a title and key in listDeviceAccess, the opening mode, RSSI_Device, the relay
     * and the two given strings. It is written to the title characteristic. When that
     * characteristic is not writable or no message was built, the session is torn down. When the
     * service lacks the characteristic, nothing happens and the connection stays open.
     */
    @SuppressLint("LongLogTag")
    fun generate_send_title_auth(
        index_dev: Int, openingMode: OpeningMode, id_relay: Int,
        gatt: BluetoothGatt, deviceType: String, DeviceID: String
    ) {
        incrementRollingCode()
        val ble = SignedMSG_BLE()

        val title = listDeviceAccess[index_dev].title
        val key = listDeviceAccess[index_dev].key
        val value = if (title != null && key != null) {
            ble.generateSigningMessage(
                title,
                key,
                rollingCodeBLE,
                openingMode,
                RSSI_Device,
                id_relay,
                deviceType,
                DeviceID
            )
        } else {
            null
        }
        if (gatt.getService(UUIDs.SERVICE_MAIN_LIBRE.uuid)?.getCharacteristic(UUIDs.CHARACTERISTIC_TITLE.uuid) != null) {
            centralCharacteristicTitle =
                gatt.getService(UUIDs.SERVICE_MAIN_LIBRE.uuid)?.getCharacteristic(UUIDs.CHARACTERISTIC_TITLE.uuid)!!

            if (centralCharacteristicTitle?.isWritable() == true && value != null) {
                writeCharacteristic(centralCharacteristicTitle!!, value, gatt)
            } else {
                teardownConnection(gatt.device)
            }
        }
    }

    /**
     * Calling this for a device that already has a handle tears the session down instead of
     * connecting. Otherwise it clears the button and timeout flags and the thread claim, then
     * starts a direct connection (autoConnect false).
     */
    fun connect(device: BluetoothDevice, context: Context) {
        if (isConnected(device)) {
            teardownConnection(device)
        } else {
            button_pressed_ble = false
            timeout_connexion = false
            thread_id_open_state = -1L
            device.connectGatt(context, false, callback)
        }
    }


    /**
     * Acts only when a handle is stored: it closes and forgets the handle, tells listeners, and
     * marks the device Suspended. A device with no stored handle is left alone.
     */
    fun Disconnect(device: BluetoothDevice) {
        val gatt = deviceGattMap[device]
        if (gatt != null) {

            gatt.close()
            deviceGattMap.remove(gatt.device)
            listeners.forEach { it.get()?.onDisconnect?.invoke(gatt.device) }

            updateStateBle(gatt.device.address, BluetoothState.Suspended.key)

        }
    }

    /**
     * Resets the per-attempt state. Disconnect runs before index_dev is cleared, and the mode,
     * relay, button and timeout flags all return to their idle values, so the next scan result
     * starts a fresh attempt.
     */
    fun teardownConnection(device: BluetoothDevice) {
        index_relay = -1
        thread_id_open_state = -1L
        timerPressBtn_isActivate = true
        if (opening_mode !== OpeningMode.Standard) {
            opening_mode = OpeningMode.Standard
        }
        Disconnect(device)
        index_dev = -1


        if (button_pressed_ble) {
            button_pressed_ble = false
        }
        periph_dev_btn = -1
        stop_scanning_btn = false
        button_pressed_ble = false
        timeout_connexion = false
    }

    /**
     * True while deviceGattMap holds a handle for the device: from STATE_CONNECTED until
     * Disconnect removes it. It reflects the stored handle, not a live link check.
     */
    private fun isConnected(device: BluetoothDevice): Boolean {
        return deviceGattMap.containsKey(device)
    }


    /**
     * A writable characteristic uses the default write type, which is acknowledged through
     * onCharacteristicWrite; write-without-response is the fallback. A characteristic with neither
     * property returns without writing, and nothing is written unless a handle is stored for the
     * device.
     */
    fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic, payload: ByteArray, gatt: BluetoothGatt
    ) {
        val writeType = when {
            characteristic.isWritable() -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            characteristic.isWritableWithoutResponse() -> {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }
            else -> return
        }

        if (isConnected(gatt.device)) {
            with(characteristic) {
                this.writeType = writeType
                value = payload
                gatt.writeCharacteristic(characteristic)
            }
        }
    }
}
