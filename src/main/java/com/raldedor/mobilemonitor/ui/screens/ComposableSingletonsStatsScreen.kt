package com.raldedor.mobilemonitor.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared, state-free list items used by the stats screen.
internal object `ComposableSingletons$StatsScreenKt` {

    /**
     * Object vals are created once, so every recomposition reuses the same lambda instance for
     * each list item. The LazyItemScope receiver lets these be passed directly as item content in
     * a lazy list.
     */
    @get:JvmName("getLambda\$_1977464702\$app_release")
    internal val todayTimeByLocationSection: @Composable LazyItemScope.() -> Unit = { Section("Tempo por local (hoje)") }

    @get:JvmName("getLambda\$_1981850425\$app_release")
    internal val noStaysEmptyMessage: @Composable LazyItemScope.() -> Unit = { Empty("Nenhuma permanência registrada.") }

    @get:JvmName("getLambda\$_691966101\$app_release")
    internal val appUsageSection: @Composable LazyItemScope.() -> Unit = { Section("Uso de aplicativos (hoje)") }

    /**
     * This tells the user how to enable usage access, since app usage data depends on it.
     */
    @get:JvmName("getLambda\$_611678608\$app_release")
    internal val usageAccessEmptyMessage: @Composable LazyItemScope.() -> Unit = { Empty("Ative o acesso de uso em Ajustes.") }

    @get:JvmName("getLambda\$255200842\$app_release")
    internal val bluetoothDevicesSection: @Composable LazyItemScope.() -> Unit = { Section("Dispositivos Bluetooth observados") }

    @get:JvmName("getLambda\$335488335\$app_release")
    internal val noBluetoothDevicesEmptyMessage: @Composable LazyItemScope.() -> Unit = { Empty("Nenhum dispositivo observado ainda.") }

    @get:JvmName("getLambda\$1202367785\$app_release")
    internal val wifiNetworksSection: @Composable LazyItemScope.() -> Unit = { Section("Redes Wi-Fi observadas") }

    @get:JvmName("getLambda\$1282655278\$app_release")
    internal val noWifiNetworksEmptyMessage: @Composable LazyItemScope.() -> Unit = { Empty("Nenhuma rede observada ainda.") }
}
