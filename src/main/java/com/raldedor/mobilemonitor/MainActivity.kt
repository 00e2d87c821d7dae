/*
 * Hosts the whole UI in one FragmentActivity. onCreate configures osmdroid, obtains the
 * AppViewModel and asks Crypto.requireBiometric whether the screen starts locked. A Compose state
 * flag, unlocked, switches the root content between the four-tab Tabs scaffold and the Locked
 * screen. After startup, only the biometric success callback sets that flag to true. Every tab
 * screen receives the same view model instance, and onResume asks it to refresh monitoring each
 * time the activity comes back to the foreground.
 */
package com.raldedor.mobilemonitor

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.raldedor.mobilemonitor.ui.AppViewModel
import com.raldedor.mobilemonitor.ui.MonitorTheme
import com.raldedor.mobilemonitor.ui.TimelineScreen
import com.raldedor.mobilemonitor.ui.screens.MapScreen
import com.raldedor.mobilemonitor.ui.screens.SettingsScreen
import com.raldedor.mobilemonitor.ui.screens.StatsScreen
import com.raldedor.mobilemonitor.util.Crypto
import java.io.File
import org.osmdroid.config.Configuration

/** Tela única com quatro abas; com a biometria exigida, o conteúdo só aparece após a confirmação. */
class MainActivity : FragmentActivity() {

    /**
     * Obtained in onCreate through ViewModelProvider scoped to this activity, so it survives
     * configuration changes and is passed to every tab screen.
     */
    private lateinit var vm: AppViewModel
    /**
     * Compose state read inside setContent, so a write from the biometric callback recomposes the
     * root and swaps Locked for Tabs. It is a plain field and is not saved, so every onCreate
     * computes it again.
     */
    private val unlocked = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // O osmdroid exige user agent e pastas de cache antes do primeiro MapView.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(filesDir, "osmdroid")
            osmdroidTileCache = File(cacheDir, "osmdroid")
        }
        vm = ViewModelProvider(this)[AppViewModel::class.java]
        // When Crypto.requireBiometric returns false the flag starts true, and no prompt is ever
        // shown.
        unlocked.value = !Crypto.requireBiometric(this)
        setContent {
            MonitorTheme {
                // The Locked screen receives authenticate as its retry action, so the user can
                // open the prompt again after cancelling it.
                if (unlocked.value) Tabs(vm) else Locked { authenticate() }
            }
        }
        // reconcile runs on every onCreate, whether or not the screen is unlocked.
        vm.reconcile()
        // The prompt opens at once on launch. If it is cancelled or fails, the screen stays on
        // Locked until its button succeeds.
        if (!unlocked.value) authenticate()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first one right after onCreate.
        vm.refreshMonitoring()
    }

    /**
     * Builds a new BiometricPrompt on each call, bound to this FragmentActivity. Callbacks arrive
     * on the main executor, so the state write happens on the UI thread. Only success is handled:
     * errors, cancellation and failed attempts leave unlocked false.
     */
    private fun authenticate() {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    unlocked.value = true
                }
            })
        // PromptInfo.Builder requires negative button text when device credential is not allowed.
        // Tapping Cancelar ends the prompt with an error, which leaves the screen locked.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Mobile Monitor")
                .setSubtitle("Confirme sua identidade para ver os registros")
                .setNegativeButtonText("Cancelar")
                .build()
        )
    }
}

@Composable
private fun Tabs(vm: AppViewModel) {
    // rememberSaveable keeps the selected index across activity recreation. The index refers both
    // to a position in the tabs list and to a branch of the when below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val tabs = listOf(
        "Linha do tempo" to Icons.Filled.DateRange,
        "Mapa" to Icons.Filled.Place,
        "Estatísticas" to Icons.Filled.Info,
        "Ajustes" to Icons.Filled.Settings,
    )
    Scaffold(bottomBar = {
        NavigationBar {
            // Each pair is destructured into label and icon. The icon gets no content description
            // because the label text beside it names the tab.
            tabs.forEachIndexed { i, (label, icon) ->
                NavigationBarItem(
                    selected = tab == i, onClick = { tab = i },
                    icon = { Icon(icon, contentDescription = null) }, label = { Text(label) }
                )
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding)) {
            // These indices must stay aligned with the tabs list: 0 timeline, 1 map, 2 statistics.
            // Any other value, in practice 3, shows settings.
            when (tab) {
                0 -> TimelineScreen(vm)
                1 -> MapScreen(vm)
                2 -> StatsScreen(vm)
                else -> SettingsScreen(vm)
            }
        }
    }
}

@Composable
private fun Locked(onUnlock: () -> Unit) {
    // Shown only while unlocked is false. It displays no records, just a message and a button that
    // calls onUnlock.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Registros bloqueados")
        Button(onClick = onUnlock) { Text("Desbloquear") }
    }
}
