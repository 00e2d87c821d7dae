/*
 * Renders the day's statistics as one scrolling list with four sections: places, foreground apps,
 * Bluetooth devices and Wi-Fi networks. It collects the view model's day events and device list as
 * state, derives place and app totals from the events through the view model, and splits devices
 * by kind. Each section is a Section header, an Empty message when it has no rows, and LineItem
 * rows pairing a label with a right-aligned value.
 */
package com.raldedor.mobilemonitor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.raldedor.mobilemonitor.ui.AppViewModel
import com.raldedor.mobilemonitor.ui.fmtDuration
import com.raldedor.mobilemonitor.ui.hhmm

@Composable
fun StatsScreen(vm: AppViewModel) {
    // Both flows are collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the screen.
    val events by vm.dayEvents.collectAsStateWithLifecycle()
    val devices by vm.devices.collectAsStateWithLifecycle()
    // Called directly in composition, so the stats are derived from the events again on every
    // recomposition.
    val stats = vm.statsFor(events)

    LazyColumn(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { Section("Locais do dia") }
        // With an empty list, items adds no rows, so only the message shows.
        if (stats.places.isEmpty()) item { Empty("Nenhum local registrado.") }
        items(stats.places) { LineItem(it.name, fmtDuration(it.totalMs)) }

        item { Section("Apps em foco do dia") }
        if (stats.apps.isEmpty()) item { Empty("Sem dados (ative o Acesso ao uso dos apps).") }
        // Only the first 15 apps are listed, in the order statsFor returns them.
        items(stats.apps.take(15)) { LineItem(it.label, fmtDuration(it.totalMs)) }

        item { Section("Dispositivos BLE / Bluetooth") }
        // Classic and Low Energy devices share this section; any other kind except WIFI appears in
        // no section.
        val bt = devices.filter { it.kind == "BLE" || it.kind == "BT_CLASSIC" }
        if (bt.isEmpty()) item { Empty("Nenhum dispositivo.") }
        // At most 40 rows; without a label the key loses a leading "bt:", so "bt:AA:BB" shows as
        // "AA:BB".
        items(bt.take(40)) { d ->
            LineItem(
                "${d.label ?: d.key.removePrefix("bt:")}${if (d.bonded) "  ·  pareado" else ""}",
                "${d.count}× · visto ${hhmm(d.lastSeen)}",
            )
        }

        item { Section("Wi-Fi vistos") }
        val wifi = devices.filter { it.kind == "WIFI" }
        if (wifi.isEmpty()) item { Empty("Nenhum sinal.") }
        items(wifi.take(40)) { d ->
            LineItem(d.label ?: "(rede oculta)", "${d.count}× · ${d.lastRssi ?: "?"} dBm")
        }
    }
}

@Composable
internal fun Section(title: String) {
    Column {
        // Adds 8 dp above each header to separate it from the previous section's rows.
        Spacer(Modifier.padding(top = 8.dp))
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
    }
}

@Composable
private fun LineItem(left: String, right: String) {
    // SpaceBetween pins the value to the right edge, and the left text's end padding keeps at
    // least 8 dp between the two texts.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(left, Modifier.padding(end = 8.dp))
        Text(right, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun Empty(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}
