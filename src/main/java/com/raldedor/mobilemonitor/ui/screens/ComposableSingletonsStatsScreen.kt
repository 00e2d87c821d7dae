/*
 * Keeps the stats screen's fixed headings and empty-list messages as LazyItemScope lambdas in a
 * singleton, so each can be passed as a lazy list item's content and is built only once. Each
 * lambda calls Section or Empty with a fixed Portuguese string and reads no state.
 */
package com.raldedor.mobilemonitor.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared, state-free list items used by the stats screen.
internal object `ComposableSingletons$StatsScreenKt` {

    internal val todayTimeByLocationSection: @Composable LazyItemScope.() -> Unit = { Section("Tempo por local (hoje)") }

    /**
     * Section headings and Empty messages alternate in that order across all four groups, each
     * message following its heading.
     */
    internal val noStaysEmptyMessage: @Composable LazyItemScope.() -> Unit = { Empty("Nenhuma permanência registrada.") }

    internal val appUsageSection: @Composable LazyItemScope.() -> Unit = { Section("Uso de aplicativos (hoje)") }

    internal val usageAccessEmptyMessage: @Composable LazyItemScope.() -> Unit = { Empty("Ative o acesso de uso em Ajustes.") }

    internal val bluetoothDevicesSection: @Composable LazyItemScope.() -> Unit = { Section("Dispositivos Bluetooth observados") }

    internal val noBluetoothDevicesEmptyMessage: @Composable LazyItemScope.() -> Unit = { Empty("Nenhum dispositivo observado ainda.") }

    internal val wifiNetworksSection: @Composable LazyItemScope.() -> Unit = { Section("Redes Wi-Fi observadas") }

    internal val noWifiNetworksEmptyMessage: @Composable LazyItemScope.() -> Unit = { Empty("Nenhuma rede observada ainda.") }
}
