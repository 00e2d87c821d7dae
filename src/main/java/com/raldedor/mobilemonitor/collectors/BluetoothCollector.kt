/*
 * Runs Bluetooth discovery and turns each ACTION_FOUND broadcast into a device record and a logged
 * event. start registers one exported receiver on the application context and begins discovery;
 * stop unregisters that receiver and cancels discovery. Both methods are synchronized on the
 * object, which guards the receiver field. The receiver reads the device, name and RSSI on the
 * main thread and captures the latest fix from the lastFix supplier. It then hands the work to a
 * single background thread, where found upserts the device and logs BLUETOOTH_FOUND.
 */
package com.raldedor.mobilemonitor.collectors

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.raldedor.mobilemonitor.data.DeviceKind
import com.raldedor.mobilemonitor.data.EventType
import com.raldedor.mobilemonitor.engine.EventLog
import com.raldedor.mobilemonitor.engine.Fix
import com.raldedor.mobilemonitor.engine.Permissions
import java.util.concurrent.Executors

/** Descoberta Bluetooth em janelas curtas: cada aparelho achado vira BLUETOOTH_FOUND. */
object BluetoothCollector {
    /** Broadcasts arrive on the main thread; the database writes run here instead. */
    private val io by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Non-null only between start and stop. Its presence keeps start from registering a second
     * receiver.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Supplier of the latest location, replaced on every start. It is volatile because the
     * receiver reads it outside the synchronized methods. By default it returns null.
     */
    @Volatile private var lastFix: () -> Fix? = { null }

    /**
     * Null when there is no Bluetooth service or adapter, in which case start returns early.
     */
    private fun adapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Inicia uma descoberta; stop() a encerra. A repeated start reuses the registered receiver. */
    @Synchronized
    fun start(context: Context, lastFix: () -> Fix?) {
        // The application context is used for registration, so the receiver is not tied to the
        // caller's lifetime.
        val app = context.applicationContext
        val adapter = adapter(app) ?: return
        // Without scan permission, or with the adapter off, start does nothing: no receiver is
        // registered and no discovery begins.
        if (!Permissions.bluetoothScan(app) || !adapter.isEnabled) return
        this.lastFix = lastFix
        if (receiver == null) {
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val device = IntentCompat.getParcelableExtra(
                        intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                    ) ?: return
                    // EXTRA_NAME may be absent from the broadcast, which leaves the name null
                    // here.
                    val name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME)
                    // Short.MIN_VALUE is the fallback when EXTRA_RSSI is missing, so it is mapped
                    // to null rather than recorded as a reading.
                    val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                        .takeIf { it != Short.MIN_VALUE }?.toInt()
                    // The fix is taken when the broadcast arrives, not when the queued write later
                    // runs.
                    val fix = this@BluetoothCollector.lastFix()
                    // Each found device becomes one task, and tasks run one after another on the
                    // single io thread in arrival order.
                    io.execute { found(app, device, name, rssi, fix) }
                }
            }
            // Exported: ACTION_FOUND is sent by the Bluetooth process, not the system uid, and only
            // the platform may send this protected broadcast.
            ContextCompat.registerReceiver(
                app, r, IntentFilter(BluetoothDevice.ACTION_FOUND), ContextCompat.RECEIVER_EXPORTED
            )
            receiver = r
        }
        // Any exception from startDiscovery is swallowed, so start does not throw here.
        runCatching { adapter.startDiscovery() }
    }

    /**
     * With no receiver registered, only the discovery cancel runs, and that step is skipped
     * without scan permission.
     */
    @Synchronized
    fun stop(context: Context) {
        val app = context.applicationContext
        // An exception from unregistering is ignored, and the field is cleared either way.
        receiver?.let { runCatching { app.unregisterReceiver(it) } }
        receiver = null
        if (Permissions.bluetoothScan(app)) runCatching { adapter(app)?.cancelDiscovery() }
    }

    private fun found(context: Context, device: BluetoothDevice, name: String?, rssi: Int?, fix: Fix?) {
        // Name, type and bond state need BLUETOOTH_CONNECT from API 31.
        val connect = Permissions.bluetoothConnect(context)
        // The broadcast name comes first; the device's own name is tried only with connect
        // permission. Otherwise the label stays null and recordDevice keeps any stored label.
        val label = name ?: if (connect) runCatching { device.name }.getOrNull() else null
        // Without connect permission every device is recorded as BT_CLASSIC and as not bonded.
        val kind = if (connect && device.type == BluetoothDevice.DEVICE_TYPE_LE) DeviceKind.BLE
        else DeviceKind.BT_CLASSIC
        val bonded = connect && device.bondState == BluetoothDevice.BOND_BONDED
        // The bt: prefix keeps Bluetooth addresses apart from wifi: keys in the devices table.
        recordDevice(context, "bt:${device.address}", kind, label, rssi, fix, bonded)
        EventLog.log(
            context, EventType.BLUETOOTH_FOUND, fix, "bluetooth",
            mapOf("label" to label, "address" to device.address, "rssi" to rssi)
        )
    }
}
