package com.raldedor.mobilemonitor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.raldedor.mobilemonitor.data.Event
import java.util.Calendar

/**
 * Linha do tempo diária: seletor de dia com setas + lista dos eventos do dia selecionado,
 * em ordem cronológica.
 */
@Composable
fun TimelineScreen(vm: AppViewModel) {
    // Lifecycle-aware collection stops reading the flows while the screen is not at least started,
    // so no recomposition happens in the background.
    val selectedDay by vm.selectedDay.collectAsStateWithLifecycle()
    val dayEvents by vm.dayEvents.collectAsStateWithLifecycle()

    // verticalArrangement explícito = Top: o seletor (linha com setinhas) fica no topo.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Seletor de dia: ◀ data ▶
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Steps by calendar day, so a daylight-saving day of 23 or 25 h is still one step.
            IconButton(onClick = { vm.selectDay(shiftDay(selectedDay, -1)) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Dia anterior")
            }
            Text(dayLabel(selectedDay), fontWeight = FontWeight.SemiBold)
            IconButton(
                onClick = { vm.selectDay(shiftDay(selectedDay, 1)) },
                enabled = shiftDay(selectedDay, 1) <= System.currentTimeMillis()   // não navega para o futuro
            ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Próximo dia") }
        }

        // An empty day shows a message instead of an empty list.
        if (dayEvents.isEmpty()) {
            Text("Nenhum evento neste dia.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp))
        } else {
            // ORDEM CRESCENTE de data/hora — a mais antiga NO TOPO (ts asc).
            val chrono = dayEvents.sortedWith(compareBy { it.ts })
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each card shows the event type uppercased as its label, colored by typeColor.
                items(chrono) { e ->
                    // Timeline: TIPO do evento com label distinto.
                    StatusCard(statusLabel = e.type.uppercase(), color = typeColor(e.type), event = e)
                }
            }
        }
    }
}

/** Midnight [days] calendar days from the midnight [dayStart], in the device's time zone. */
private fun shiftDay(dayStart: Long, days: Int): Long =
    Calendar.getInstance().apply { timeInMillis = dayStart; add(Calendar.DAY_OF_MONTH, days) }.timeInMillis
