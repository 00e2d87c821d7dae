/*
 * Runs the monitoring service under Robolectric with a faked Wi-Fi scan and a location fix, then
 * checks what is stored in the database. The test sets the monitoring pref and grants permissions,
 * then queues one scan result. It starts the service through its public start helper, builds it
 * from the intent that helper sent, and waits on its private io executor before reading rows
 * through dao. It then fakes a connection to the same network and takes the connected snapshot
 * twice, checking that the connection event is written once.
 */
package com.raldedor.mobilemonitor.collectors

import android.Manifest
import android.app.Application
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.raldedor.mobilemonitor.AppReset
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.engine.Fix
import com.raldedor.mobilemonitor.engine.MonitorService
import com.raldedor.mobilemonitor.util.Prefs
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class CollectorsTest {
    /**
     * With no order given, this is the only rule, so it wraps each test and closes and drops the
     * shared database afterwards.
     */
    @get:Rule val reset = AppReset()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Used for both the scan result and the connection info, so both refer to one device row keyed
     * "wifi:" plus this value.
     */
    private val bssid = "aa:bb:cc:dd:ee:01"

    @Test
    fun serviceStartRecordsScannedNetworkAndLogsConnectionOnce() {
        Prefs.set(ctx, Prefs.MONITORING, true)
        shadowOf(ctx).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES
        )
        // The shadow lets the test set the scan results and connection info that the service and
        // collector will read.
        val wifi = shadowOf(ctx.getSystemService(WifiManager::class.java))
        // One visible network named Casa, at -50 dBm on 2412 MHz.
        wifi.setScanResults(listOf(ShadowScanResult.newInstance("Casa", bssid, "", -50, 2412)))
        // Fix takes time, latitude, longitude and accuracy in that order.
        val fix = Fix(System.currentTimeMillis(), -23.55, -46.63, 10.0)
        MonitorService.start(ctx, MonitorService.REASON_START, fix = fix)
        // start only records the intent in the shadow, so the service is built from that same
        // intent to deliver the reason and fix extras to onStartCommand.
        val intent = shadowOf(ctx).nextStartedService
        val service = Robolectric.buildService(MonitorService::class.java, intent)
            .create().startCommand(0, 1).get()
        // A no-op queued behind the fix's work on the single io thread: once it ran, so did the scan.
        val io = MonitorService::class.java.getDeclaredField("io")
            .apply { isAccessible = true }.get(service) as ExecutorService
        // The 10 s timeout makes a stuck executor fail the test instead of hanging it.
        io.submit {}.get(10, TimeUnit.SECONDS)

        assertEquals("Casa", dao(ctx).device("wifi:$bssid")?.label)
        // The scan produced exactly one observation event, not one per stored field.
        assertEquals(1, count("WIFI_OBSERVED"))

        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Casa")
        shadowOf(info).setBSSID(bssid)
        wifi.setConnectionInfo(info)
        // Two snapshots of an unchanged connection must log a single WIFI_CONNECTED.
        repeat(2) { WifiCollector.connectedSnapshot(ctx, fix) }
        assertEquals(1, count("WIFI_CONNECTED"))
    }

    /**
     * The range from 0 to Long.MAX_VALUE takes in every stored event of that type.
     */
    private fun count(type: String) =
        runBlocking { dao(ctx).eventsOfType(type, 0, Long.MAX_VALUE).size }
}
