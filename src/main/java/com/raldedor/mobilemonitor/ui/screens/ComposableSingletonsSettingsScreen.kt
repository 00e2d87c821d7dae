/*
 * Holds the settings screen's fixed Portuguese captions as composable lambdas inside a singleton
 * object, so each lambda is created once and the same instance is handed to every composition that
 * uses it. Lambdas with a RowScope receiver match the content slot of Material3 buttons, while the
 * receiver-less ones match label or title slots. None reads or captures state, so they can be used
 * in any order.
 */
package com.raldedor.mobilemonitor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the settings screen.
internal object `ComposableSingletons$SettingsScreenKt` {

    /**
     * The RowScope receiver is what lets this, and the other RowScope lambdas here, be passed as a
     * Button's content block.
     */
    internal val batteryOptimizationIgnoreButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ignorar otimização de bateria (opcional)"
        )
    }

    internal val removeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remover"
        )
    }

    internal val addLocationButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Adicionar local"
        )
    }

    /**
     * This has no receiver, so it fits a text field label slot rather than button content.
     */
    internal val serverEndpointLabel: @Composable () -> Unit = { Text(
        text = "Servidor (endpoint)"
    ) }

    internal val tokenLabel: @Composable () -> Unit = { Text(
        text = "Token"
    ) }

    internal val backupPasswordHintLabel: @Composable () -> Unit = { Text(
        text = "Senha de backup (guarde-a!)"
    ) }

    /**
     * This shows the same caption as saveButtonText but is a separate instance, so editing one
     * leaves the other unchanged.
     */
    internal val saveOutlinedButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Salvar"
        )
    }

    internal val backupNowButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Backup agora"
        )
    }

    /**
     * The caption names the .mmenc extension, so it must be updated if the expected backup file
     * extension changes.
     */
    internal val restoreBackupFileButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restaurar backup (.mmenc)"
        )
    }

    internal val restoreButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restaurar"
        )
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar"
        )
    }

    internal val restoreBackupLabel: @Composable () -> Unit = { Text(
        text = "Restaurar backup"
    ) }

    internal val backupPasswordLabel: @Composable () -> Unit = { Text(
        text = "Senha de backup"
    ) }

    internal val allowButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Permitir"
        )
    }

    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Salvar"
        )
    }

    internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar"
        )
    }

    /**
     * The words match addLocationButtonText, but this has no RowScope receiver, so the two cannot
     * be swapped between slots.
     */
    internal val addLocationLabel: @Composable () -> Unit = { Text(
        text = "Adicionar local"
    ) }

    internal val nameLabel: @Composable () -> Unit = { Text(
        text = "Nome (ex.: Casa)"
    ) }

    internal val latitudeLabel: @Composable () -> Unit = { Text(
        text = "Latitude"
    ) }

    internal val longitudeLabel: @Composable () -> Unit = { Text(
        text = "Longitude"
    ) }
}
