/*
 * Drives the settings tab of MainActivity under Robolectric: the monitoring switch, the place
 * dialog, backups to a local vault server, restore and export. Backup tests start stubs/vault.py
 * with python3 as a child process on a port it picks. They read that port from its first stdout
 * line and count the .mmenc files it writes into a temporary folder. Restore and export call the
 * screen's top-level functions directly with the activity's AppViewModel, bypassing file pickers.
 * Each test opens the settings tab first, and a started vault process is destroyed after the test.
 */
package com.raldedor.mobilemonitor.ui.screens

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.raldedor.mobilemonitor.AppReset
import com.raldedor.mobilemonitor.MainActivity
import com.raldedor.mobilemonitor.data.Event
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.engine.BackupScheduler
import com.raldedor.mobilemonitor.engine.MonitorService
import com.raldedor.mobilemonitor.ui.AppViewModel
import com.raldedor.mobilemonitor.util.Prefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val reset = AppReset()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 2) val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use asks the provider for the activity's AppViewModel, which is the
     * instance the screen uses.
     */
    private val vm get() = ViewModelProvider(ui.activity)[AppViewModel::class.java]
    /**
     * Lazy, so the folder is created only when a test needs it, after the TemporaryFolder rule has
     * started.
     */
    private val dir by lazy { tmp.newFolder("vault") }
    private var vault: Process? = null

    @Before fun openSettings() {
        ui.onNodeWithText("Ajustes").performClick()
    }
    @After fun stopVault() { vault?.destroy() }

    /**
     * Polls up to 500 times, letting Compose go idle and sleeping 20 ms each round, and returns
     * once cond holds; if it never does, the final assertTrue fails.
     */
    private fun until(cond: () -> Boolean) = repeat(500) { if (cond()) return; ui.waitForIdle(); Thread.sleep(20) }.also { assertTrue(cond()) }
    private fun has(m: SemanticsMatcher) = until { ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matches on a substring, so a status line with trailing details still counts.
     */
    private fun shows(t: String) = has(hasText(t, substring = true))
    /**
     * Scrolls first, because the control may sit below the visible part of the settings list.
     */
    private fun click(t: String) = ui.onNodeWithText(t).performScrollTo().performClick()
    private fun type(label: String, v: String) = ui.onNodeWithText(label).performScrollTo().performTextReplacement(v)
    /**
     * Only matches nodes inside a dialog, so identical labels elsewhere on the screen are ignored.
     */
    private fun inDialog(t: String) = ui.onNode(hasText(t) and hasAnyAncestor(isDialog()))
    private fun files() = dir.listFiles { f -> f.name.endsWith(".mmenc") }!!.toList()
    private fun storeEvent() = dao(app).insertBlocking(Event(ts = 1_000, type = "BATTERY", lat = 1.5, lon = 2.5, payload = """{"level":50}"""))
    private fun startVault(): String {
        // Port 0 lets the stub choose a free port; its token T is what the tests type as the
        // correct token.
        vault = ProcessBuilder("python3", "stubs/vault.py", "--port", "0", "--token", "T", "--dir", dir.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Blocks until the stub prints its first line and takes the port after "listening on " to
        // build the endpoint URL.
        return "http://127.0.0.1:${vault!!.inputStream.bufferedReader().readLine().substringAfter("listening on ")}/api/backup"
    }

    @Test fun monitoringSwitchStoresPrefAndStartsService() {
        // The permission is granted before the switch is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("Monitoramento ativo")
        has(hasText("Monitoramento ativo") and isOn())
        assertTrue(Prefs.monitoring(app))
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun placeDialogValidatesSavesAndRemoves() {
        click("Adicionar local")
        inDialog("Nome (ex.: Casa)").performTextReplacement("Casa")
        // A non-numeric latitude, while the longitude uses a comma as decimal separator.
        inDialog("Latitude").performTextReplacement("abc")
        inDialog("Longitude").performTextReplacement("-46,63")
        inDialog("Salvar").performClick()
        // The error stays in the dialog and nothing is stored.
        inDialog("Nome, latitude e longitude válidos são obrigatórios.").assertExists()
        assertTrue(dao(app).activePlaces().isEmpty())
        // Comma decimals are accepted; the list then shows the place with a point and five
        // decimals.
        inDialog("Latitude").performTextReplacement("-23,55")
        inDialog("Salvar").performClick()
        until { dao(app).activePlaces().size == 1 }
        shows("-23.55000, -46.63000")
        assertEquals("Casa", dao(app).activePlaces()[0].name)
        click("Remover")
        // Waits until both the stored place and its coordinates on screen are gone.
        until { dao(app).activePlaces().isEmpty() && ui.onAllNodes(hasText("-23.55", true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun backupNowUploadsAndScheduledWorkUploadsToo() {
        storeEvent()
        type("Servidor (endpoint)", startVault()); type("Token", "T"); type("Senha de backup (guarde-a!)", "pw")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as having internet and being validated.
        val caps = ShadowNetworkCapabilities.newInstance().also { c -> listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED).forEach { shadowOf(c).addCapability(it) } }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        click("Backup automático"); click("Salvar")
        // Saving with automatic backup on enqueues unique work under BackupScheduler.WORK_NAME.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(BackupScheduler.WORK_NAME).get().isNotEmpty())
        // The scheduled work uploads a first file before the manual backup is clicked.
        until { files().isNotEmpty() }
        click("Backup agora")
        shows("Backup enviado (")
        // Two files: one from the scheduled work and one from the manual backup.
        assertEquals(2, files().size)
        // With the wrong token saved, the stub answers HTTP 401 and the status shows it.
        type("Token", "errado"); click("Salvar"); click("Backup agora")
        shows("Falha: HTTP 401")
    }

    @Test fun restoreReportsCountsAndRejectsWrongPass() = runBlocking {
        storeEvent()
        // Uses the same settings the UI test types: automatic backup on, the stub's URL, token T
        // and password pw.
        vm.saveBackupConfig(true, startVault(), "T", "pw")
        assertTrue(vm.runBackupNow().startsWith("Backup enviado"))
        // The events table is emptied, so the restored count comes only from the backup file.
        dao(app).clearEvents()
        val status = mutableStateOf("")
        // The wrong password yields the generic failure text and restores nothing.
        restoreBackupToStatus(vm, Uri.fromFile(files()[0]), mutableStateOf("errada"), status)
        assertEquals("Falha: senha incorreta ou arquivo inválido", status.value)
        restoreBackupToStatus(vm, Uri.fromFile(files()[0]), mutableStateOf("pw"), status)
        // The backup held one event and no places or devices.
        assertEquals("Restaurado: 1 eventos, 0 locais, 0 dispositivos", status.value)
        assertEquals(listOf("BATTERY"), dao(app).allEvents().map { it.type })
    }

    @Test fun exportWritesEachFormat() = runBlocking {
        storeEvent()
        // Each format is paired with a text its output must contain, along with the event type.
        for ((fmt, head) in listOf("csv" to "id,ts,iso,type", "geojson" to "FeatureCollection", "json" to "\"type\":\"BATTERY\"")) {
            val f = tmp.newFile("e.$fmt")
            // exportAllTo returns true when the file was written.
            assertTrue(fmt, exportAllTo(vm, fmt, app, Uri.fromFile(f)))
            assertTrue(fmt, f.readText().let { it.contains(head) && it.contains("BATTERY") })
        }
    }
}
