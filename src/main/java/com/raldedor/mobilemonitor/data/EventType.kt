/*
 * Names the exact strings stored in the events table's tp column, which MonitorDao's eventsOfType
 * and lastOfType filter on and countsBetween groups by.
 */
package com.raldedor.mobilemonitor.data

/** String-typed event type markers for the `tp` column. */
object EventType {
    /**
     * SQL compares these as plain strings, so changing a value here leaves rows already stored
     * under the old string.
     */
    const val WIFI_CONNECTED = "WIFI_CONNECTED"
    const val WIFI_DISCONNECTED = "WIFI_DISCONNECTED"
    const val WIFI_OBSERVED = "WIFI_OBSERVED"
    const val BLUETOOTH_CONNECTED = "BLUETOOTH_CONNECTED"
    const val BLUETOOTH_FOUND = "BLUETOOTH_FOUND"
    const val LOCATION = "LOCATION"
    const val BATTERY = "BATTERY"
    const val CHARGING = "CHARGING"
    const val GEOFENCE_ENTER = "GEOFENCE_ENTER"
    const val GEOFENCE_EXIT = "GEOFENCE_EXIT"
    const val NFC_DETECTED = "NFC_DETECTED"
    const val DEVICE_BOOT = "DEVICE_BOOT"
    const val CELL_CHANGE = "CELL_CHANGE"
    const val NETWORK_CHANGE = "NETWORK_CHANGE"
    const val SIGNAL_CHANGE = "SIGNAL_CHANGE"
    const val SCREEN_ON = "SCREEN_ON"
    const val SCREEN_OFF = "SCREEN_OFF"
    const val APP_USAGE = "APP_USAGE"
}
