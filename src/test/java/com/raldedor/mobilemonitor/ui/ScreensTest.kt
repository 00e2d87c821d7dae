/*
 * Runs MainActivity under Robolectric and checks screens against rows written directly to the
 * database: the timeline's order and day paging, the map's route and markers, and the statistics
 * lists. Two more classes in this file check that an app start with monitoring on shows a stored
 * event and starts MonitorService, and that requiring biometrics keeps the content behind a lock.
 * Each class places AppReset as rule order 0, outside the compose rule, so startup providers run
 * before the activity launches and statics are dropped after it closes.
 */
package com.raldedor.mobilemonitor.ui

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.raldedor.mobilemonitor.AppReset
import com.raldedor.mobilemonitor.MainActivity
import com.raldedor.mobilemonitor.data.DeviceRow
import com.raldedor.mobilemonitor.data.Event
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.engine.MonitorService
import com.raldedor.mobilemonitor.util.Crypto
import com.raldedor.mobilemonitor.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Order 0 wraps the compose rule, so the startup provider runs before the activity is
     * launched.
     */
    @get:Rule(order = 0) val reset = AppReset()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Events are placed as offsets from the start of today, so they fall on today or an earlier
     * day.
     */
    private val today = AppViewModel.startOfDay(System.currentTimeMillis())

    private fun store(vararg e: Event) = e.forEach { dao(app).insertBlocking(it) }
    /**
     * Waits up to 5 s for a node with exactly this text.
     */
    private fun shows(text: String) = ui.waitUntil(5_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun timelineListsTheDayOldestFirst() {
        // The battery event is 1 h into today and screen-on 1 min in; the charging event is 12 h
        // before today began, so it falls on the previous day.
        store(Event(ts = today + 3_600_000, type = "BATTERY", payload = """{"level":50}"""),
            Event(ts = today + 60_000, type = "SCREEN_ON"),
            Event(ts = today - 43_200_000, type = "CHARGING", payload = """{"charging":true}"""))
        shows("Bateria 50%")
        val top = { t: String -> ui.onNodeWithText(t).getBoundsInRoot().top }
        // The earlier event is drawn higher, so the list runs oldest first.
        assertTrue(top("Tela ligada") < top("Bateria 50%"))
        // Today is the latest day, so the next-day button is disabled.
        ui.onNodeWithContentDescription("Próximo dia").assertIsNotEnabled()
        ui.onNodeWithContentDescription("Dia anterior").performClick()
        // The previous day holds only the CHARGING event.
        shows("Carregando")
        ui.onNodeWithContentDescription("Dia anterior").performClick()
        // Two days back holds no events.
        shows("Nenhum evento neste dia.")
    }

    @Test
    fun mapDrawsTheRouteAndPlaceMarkers() {
        // Two LOCATION points form the route; the enter and exit events carry the place name.
        store(Event(ts = today + 1, type = "LOCATION", lat = -23.55, lon = -46.63),
            Event(ts = today + 2, type = "LOCATION", lat = -23.56, lon = -46.64),
            Event(ts = today + 3, type = "GEOFENCE_ENTER", lat = -23.56, lon = -46.64, payload = """{"place":"Casa"}"""),
            Event(ts = today + 4, type = "GEOFENCE_EXIT", lat = -23.56, lon = -46.64, payload = """{"place":"Casa"}"""))
        ui.onNodeWithText("Mapa").performClick()
        // Waits until three overlays exist, which the next asserts split into one route line and
        // two markers.
        ui.waitUntil(5_000) { map()?.overlays?.size == 3 }
        assertEquals(1, map()!!.overlays.count { it is Polyline })
        assertEquals(2, map()!!.overlays.count { it is Marker })
    }

    private fun map(): MapView? {
        // Searches the view tree depth first for the first MapView, since the map is a classic
        // View hosted inside the Compose tree.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ui.activity.window.decorView)
    }

    @Test
    fun statsShowPlacesAppsAndDevices() {
        val casa = """{"place":"Casa","placeId":"p1"}"""
        // The exit comes 5_400_000 ms after the enter, shown as 1h 30min; the app usage of 600000
        // ms is shown as 10min.
        store(Event(ts = today + 1_000, type = "GEOFENCE_ENTER", payload = casa),
            Event(ts = today + 1_000 + 5_400_000, type = "GEOFENCE_EXIT", payload = casa),
            Event(ts = today + 2_000, type = "APP_USAGE", payload = """{"label":"Mapas","durationMs":600000}"""))
        // This BLE device has no label, so the stats screen shows its key without the "bt:"
        // prefix.
        dao(app).putDevice(DeviceRow("bt:AA:BB", "BLE", firstSeen = today, lastSeen = today))
        // The Wi-Fi row has a label and an RSSI of -50, so its line reads "1× · -50 dBm" with a
        // count of 1.
        dao(app).putDevice(DeviceRow("wifi:01", "WIFI", "RedeCasa", today, today, lastRssi = -50))
        ui.onNodeWithText("Estatísticas").performClick()
        // Places and apps come from the day's events, devices from their own Flow: wait for each text.
        for (t in listOf("1h 30min", "Casa", "Mapas", "10min", "AA:BB", "RedeCasa", "1× · -50 dBm"))
            // The list is lazy, so a text off screen exists only after scrolling to it;
            // runCatching retries until the node can be reached.
            ui.waitUntil(5_000) { runCatching { ui.onNode(hasScrollAction()).performScrollToNode(hasText(t)) }.isSuccess }
    }
}

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val reset = AppReset()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Runs at construction, before any rule starts, so the stored event, the pref and the
     * permission exist before the activity launches.
     */
    init {
        dao(app).insertBlocking(Event(ts = System.currentTimeMillis(), type = "SCREEN_OFF"))
        Prefs.set(app, Prefs.MONITORING, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun startShowsTheStoredEventAndReconciles() {
        ui.waitUntil(5_000) { ui.onAllNodesWithText("Tela desligada").fetchSemanticsNodes().isNotEmpty() }
        // peek leaves the started-service intent in place rather than consuming it.
        ui.waitUntil(5_000) { shadowOf(app).peekNextStartedService()?.component?.className == MonitorService::class.java.name }
    }
}

@RunWith(RobolectricTestRunner::class)
class BiometricLockTest {
    @get:Rule(order = 0) val reset = AppReset()
    /**
     * Sits between the two rule fields and runs at construction, so biometrics are required before
     * the activity is launched.
     */
    init { Crypto.setRequireBiometric(ApplicationProvider.getApplicationContext(), true) }
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun contentWaitsForTheBiometricPrompt() {
        // The lock text is shown and the timeline tab label is absent.
        ui.onNodeWithText("Registros bloqueados").assertExists()
        ui.onNodeWithText("Linha do tempo").assertDoesNotExist()
    }
}
