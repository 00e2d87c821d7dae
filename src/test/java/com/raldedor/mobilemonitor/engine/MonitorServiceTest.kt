/*
 * Drives MonitorService under Robolectric through the start paths the app uses: geofence-reason
 * starts carrying a location fix, plain starts and system broadcasts. Helpers seed one place p1 at
 * a fixed point and build fixes a given number of metres north of it. After each start command
 * they drain the main looper and the service's single io executor, so the fix's work and anything
 * it posts back have run before the asserts read events. Other tests cover the Bluetooth pref and
 * show that a fix still queued at destroy changes neither location mode nor notifications. Others
 * check how GeofenceReceiver turns a location-services intent into a service start, and that
 * geofence sync reaches the location API.
 */
package com.raldedor.mobilemonitor.engine

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.Geofence
import com.raldedor.mobilemonitor.AppReset
import com.raldedor.mobilemonitor.data.Place
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.util.Prefs
import com.raldedor.mobilemonitor.util.Stats
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    @get:Rule val reset = AppReset()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Coordinates of place p1; fixes are offsets from this point.
     */
    private val lat = -23.55
    private val lon = -46.63
    /**
     * Taken once per test instance, so every fix time in a test is an offset from the same base.
     */
    private val t0 = System.currentTimeMillis()

    /**
     * Sets the pref, grants location and notification permissions and stores p1 before creating
     * the service, so onCreate already sees them; no start command is sent yet.
     */
    private fun started(): ServiceController<MonitorService> {
        Prefs.set(app, Prefs.MONITORING, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        dao(app).upsertPlaceBlocking(Place("p1", "Casa", lat, lon))
        return Robolectric.buildService(MonitorService::class.java).create()
    }

    /** Starts the service as GeofenceReceiver does, with a fix [metresNorth] of the place, and waits for its work. */
    private fun ServiceController<MonitorService>.fix(metresNorth: Double, dt: Long) {
        // Divides by 111_195 m per degree of latitude to turn metres into degrees, e.g. 10 m north
        // adds about 0.0000899 degrees.
        MonitorService.start(app, MonitorService.REASON_GEOFENCE_ENTER, listOf("p1"), Fix(t0 + dt, lat + metresNorth / 111_195.0, lon, 5.0))
        // Reuses the controller with the intent start just queued, so the same service instance
        // handles each fix in turn.
        withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        drain()
    }

    private fun ServiceController<MonitorService>.drain() {
        // The looper is idled before and after the io no-op. Work posted to main that queues io
        // work runs first, and results io posts back to main run last.
        shadowOf(Looper.getMainLooper()).idle()
        (field("io").get(get()) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun field(name: String) = MonitorService::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun events(type: String) = runBlocking { dao(app).eventsOfType(type, 0, Long.MAX_VALUE) }

    @Test
    fun presenceAndLocationSamples() {
        val service = started()
        service.fix(10.0, 0)       // candidate inside
        service.fix(12.0, 1_000)   // confirmed: ENTER
        // The notification text is read from the android.text extra of the latest notification.
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Em Casa", notes.last().extras.getCharSequence("android.text").toString())
        service.fix(200.0, 2_000)  // candidate outside, moved 188 m: sample
        service.fix(205.0, 3_000)  // confirmed: EXIT
        service.fix(205.0, 125_000) // still, 2 min later: sample
        val presence = events("GEOFENCE_ENTER") + events("GEOFENCE_EXIT")
        assertEquals(listOf("GEOFENCE_ENTER", "GEOFENCE_EXIT"), presence.map { it.type })
        // Stats.payload parses the event's JSON payload into a map; ENTER stores the place name
        // and id.
        assertEquals(mapOf("place" to "Casa", "placeId" to "p1"), Stats.payload(presence[0]))
        // Three location samples are stored across these five fixes, including the two marked as
        // samples above.
        assertEquals(3, events("LOCATION").size)
        service.destroy()
    }

    @Test
    fun batteryOnFirstTickAndScreenBroadcasts() {
        val service = started()
        // An intent with no reason or fix extras, i.e. a plain start.
        service.withIntent(Intent(app, MonitorService::class.java)).startCommand(0, 1)
        // Advances fake time 30 s, so delayed posts within that window run, including the first
        // battery tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Delivered to receivers registered on the application, which is how the service hears
        // screen changes.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        service.drain()
        // Exactly one of each: the 30 s window yields one battery reading and the broadcast one
        // screen event.
        assertEquals(1, events("BATTERY").size)
        assertEquals(1, events("SCREEN_OFF").size)
        service.destroy()
    }

    @Test
    fun bluetoothOffIsNotScannedOnStart() {
        // Bluetooth is enabled and scan permission granted, so the pref alone is left to stop
        // discovery.
        Prefs.set(app, Prefs.BLUETOOTH, false)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val service = started()
        service.withIntent(Intent(app, MonitorService::class.java)).startCommand(0, 1)
        // Checked right after the start command, with no draining.
        assertFalse(adapter.isDiscovering)
        service.destroy()
    }

    @Test
    fun fixQueuedAtDestroyPostsNothingAfterIt() {
        val service = started()
        // The first fix puts the service 500 m north of p1, far outside the place.
        service.fix(500.0, 0)
        val io = field("io").get(service.get()) as ExecutorService
        val gate = CountDownLatch(1)
        // Blocks the io thread, so the next fix's work stays queued until the gate opens.
        io.execute { gate.await() }
        // A second fix, again 500 m north, one second later.
        MonitorService.start(app, MonitorService.REASON_RECONCILE, fix = Fix(t0 + 1_000, lat + 500 / 111_195.0, lon, 5.0))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Far from the place and still, handled after the 90 s window: this fix asks for idle mode.
        field("burstUntil").setLong(service.get(), 0L)
        // The service is destroyed while that fix's work is still waiting on the blocked io
        // thread.
        service.destroy()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Counts notifications before the queued work can run, to compare afterwards.
        val shown = nm.allNotifications.size
        // Releases the blocked task; awaitTermination waits up to 10 s for the executor to finish
        // once it has been shut down.
        gate.countDown(); io.awaitTermination(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        // Still the active mode's request: nothing asked for location updates after destroy.
        assertEquals(true, field("active").get(service.get()))
        assertEquals(shown, nm.allNotifications.size)
    }

    @Test
    fun geofenceTransitionStartsTheServiceWithItsFix() {
        // Triggering location with 8 m accuracy and time t0.
        val loc = Location("fused").apply { latitude = lat; longitude = lon; accuracy = 8f; time = t0 }
        // A 150 m exit fence for p1, parcelled below the same way a location-services intent
        // carries it.
        val fence = Geofence.Builder().setRequestId("p1").setCircularRegion(lat, lon, 150f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build()
        // The geofence is written to a Parcel and its marshalled bytes go into the geofence list
        // extra.
        val parcel = Parcel.obtain().also { (fence as Parcelable).writeToParcel(it, 0) }
        GeofenceReceiver().onReceive(app, Intent()
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
            .putExtra("com.google.android.location.intent.extra.triggering_location", loc))
        val started = shadowOf(app).nextStartedService
        assertEquals(MonitorService.REASON_GEOFENCE_EXIT, started.getStringExtra("reason"))
        assertEquals(listOf("p1"), started.getStringArrayExtra("places")!!.toList())
        // The receiver packs the fix as a double array of time, latitude, longitude and accuracy;
        // 8f becomes 8.0.
        assertEquals(listOf(t0.toDouble(), lat, lon, 8.0), started.getDoubleArrayExtra("fix")!!.toList())
    }

    @Test
    fun syncReachesPlayServicesPastTheManifest() {
        Prefs.set(app, Prefs.MONITORING, true)
        // Background location is granted as well as fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        dao(app).upsertPlaceBlocking(Place("p1", "Casa", lat, lon))
        // A second place 0.05 degrees north of the first, so sync has two geofences to register.
        dao(app).upsertPlaceBlocking(Place("p2", "Trabalho", lat + 0.05, lon))
        GeofenceRegistrar.sync(app)
        // No Play services on this host: the client fails for its API, not for the app's manifest.
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s, idling the looper 50 ms at a time, until the geofence_error meta
        // value is written.
        while (dao(app).meta("geofence_error") == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val error = dao(app).meta("geofence_error")
        // The stored error is the failure message, so a failing assert shows it.
        assertTrue("$error", error!!.contains("LocationServices.API is not available"))
    }
}
