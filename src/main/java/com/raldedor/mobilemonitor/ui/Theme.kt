/*
 * Applies Material 3 theming with a blue primary and green secondary color. On each composition it
 * chooses the dark or light scheme from the system dark-mode setting.
 */
package com.raldedor.mobilemonitor.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Blue = Color(0xFF2F6BFF)
private val BlueDark = Color(0xFF0B1E3F)
private val Green = Color(0xFF2ECC71)

/**
 * The dark scheme overrides both background and surface, while the light scheme overrides only
 * background.
 */
private val Dark = darkColorScheme(
    primary = Blue,
    secondary = Green, background = Color(0xFF0B1220), surface = Color(0xFF141C2E)
)
private val Light = lightColorScheme(
    primary = Blue,
    secondary = Green, background = Color(0xFFF4F6FB)
)

@Composable
fun MonitorTheme(content: @Composable () -> Unit) {
    // Content is passed straight through, so every composable inside it reads these colors from
    // MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = content
    )
}
