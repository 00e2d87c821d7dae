/*
 * Formats timestamps, durations and monitored events as Brazilian Portuguese display text. Each
 * event becomes an icon and label pair, reading its fields from the payload map that Stats.payload
 * returns for it.
 */
package com.raldedor.mobilemonitor.ui

import com.raldedor.mobilemonitor.data.Event
import com.raldedor.mobilemonitor.util.Stats
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared 24-hour formatter, so a timestamp in the afternoon renders like "14:05".
 */
private val hm = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
/**
 * The quoted 'de' parts are literal text, and MMMM gives the full month name in Portuguese.
 */
private val dmy = SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale("pt", "BR"))

fun hhmm(ts: Long) = hm.format(Date(ts))

fun dayLabel(ts: Long) = dmy.format(Date(ts))

/**
 * Integer division truncates to whole minutes, and the hour part appears only when nonzero:
 * 5_400_000 ms gives 90 min, which prints "1h 30min", while 59_999 ms prints "0min".
 */
fun fmtDuration(ms: Long): String {
    val min = ms / 60000
    val h = min / 60
    val m = min % 60
    return (if (h > 0) "${h}h " else "") + "${m}min"
}

/**
 * The first value is the icon and the second is the label. Unknown types fall back to a bullet and
 * the raw type string, and missing payload fields become placeholders such as "?".
 */
fun describe(e: Event): Pair<String, String> {
    val p = Stats.payload(e)
    return when (e.type) {
        "BATTERY" -> "🔋" to "Bateria ${p?.get("level") ?: "?"}%"
        "CHARGING" -> "⚡" to if (p?.get("charging") == true) "Carregando" else "Desconectado da energia"
        "WIFI_CONNECTED" -> "📶" to "Wi-Fi conectado: ${p?.get("ssid") ?: "?"}"
        "WIFI_DISCONNECTED" -> "📶" to "Wi-Fi desconectado"
        "WIFI_OBSERVED" -> "📶" to "Rede Wi-Fi observada: ${p?.get("label") ?: "(oculta)"}"
        "SCREEN_ON" -> "🔆" to "Tela ligada"
        "SCREEN_OFF" -> "🌙" to "Tela desligada"
        "LOCATION" -> "📍" to "Localização registrada"
        "GEOFENCE_ENTER" -> "📍" to "Chegou em ${p?.get("place") ?: "local"}"
        "GEOFENCE_EXIT" -> "📍" to "Saiu de ${p?.get("place") ?: "local"}"
        "BLUETOOTH_CONNECTED" -> "🔵" to "Bluetooth pareado: ${p?.get("label") ?: "dispositivo"}"
        "BLUETOOTH_FOUND" -> "🔵" to "Bluetooth: ${p?.get("label") ?: "dispositivo"}"
        "NFC_DETECTED" -> "🏷️" to "Tag NFC: ${p?.get("tag") ?: "?"}"
        "APP_USAGE" -> "📱" to "${p?.get("label") ?: p?.get("pkg")} — ${
            fmtDuration((p?.get("durationMs") as? Number)?.toLong() ?: 0)
        }"
        "NETWORK_CHANGE" -> "📡" to "Rede: ${p?.get("tech") ?: "?"}"
        "SIGNAL_CHANGE" -> "📶" to "Sinal ${p?.get("dbm")} dBm (${p?.get("tech") ?: "?"})"
        "CELL_CHANGE" -> "📡" to "Mudança de célula (${p?.get("tech") ?: "?"})"
        "DEVICE_BOOT" -> "🔌" to "Aparelho iniciado"
        else -> "•" to e.type
    }
}
