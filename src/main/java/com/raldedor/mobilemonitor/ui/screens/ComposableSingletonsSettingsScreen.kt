package com.raldedor.mobilemonitor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the settings screen.
internal object `ComposableSingletons$SettingsScreenKt` {

    @get:JvmName("getLambda\$_14466676\$app_release")
    internal val batteryOptimizationIgnoreButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ignorar otimização de bateria (opcional)"
        )
    }

    @get:JvmName("getLambda\$769930550\$app_release")
    internal val removeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remover"
        )
    }

    @get:JvmName("getLambda\$1331273973\$app_release")
    internal val addLocationButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Adicionar local"
        )
    }

    @get:JvmName("getLambda\$_890682998\$app_release")
    internal val serverEndpointLabel: @Composable () -> Unit = { Text(
        text = "Servidor (endpoint)"
    ) }

    @get:JvmName("getLambda\$_697682943\$app_release")
    internal val tokenLabel: @Composable () -> Unit = { Text(
        text = "Token"
    ) }

    @get:JvmName("getLambda\$_1216975230\$app_release")
    internal val backupPasswordHintLabel: @Composable () -> Unit = { Text(
        text = "Senha de backup (guarde-a!)"
    ) }

    /**
     * This has the same text as saveButtonText but is a separate value, so rewording one leaves
     * the other unchanged.
     */
    @get:JvmName("getLambda\$_1710040890\$app_release")
    internal val saveOutlinedButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Salvar"
        )
    }

    @get:JvmName("getLambda\$41212228\$app_release")
    internal val backupNowButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Backup agora"
        )
    }

    @get:JvmName("getLambda\$205882247\$app_release")
    internal val restoreBackupFileButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restaurar backup (.mmenc)"
        )
    }

    @get:JvmName("getLambda\$_1406890128\$app_release")
    internal val restoreButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Restaurar"
        )
    }

    /**
     * This duplicates the text of cancelDialogButtonText. Both must be edited to change the
     * wording everywhere.
     */
    @get:JvmName("getLambda\$1341458945\$app_release")
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar"
        )
    }

    @get:JvmName("getLambda\$1357039836\$app_release")
    internal val restoreBackupLabel: @Composable () -> Unit = { Text(
        text = "Restaurar backup"
    ) }

    @get:JvmName("getLambda\$_1716233173\$app_release")
    internal val backupPasswordLabel: @Composable () -> Unit = { Text(
        text = "Senha de backup"
    ) }

    @get:JvmName("getLambda\$_261518388\$app_release")
    internal val allowButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Permitir"
        )
    }

    @get:JvmName("getLambda\$_39021032\$app_release")
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Salvar"
        )
    }

    @get:JvmName("getLambda\$1941635369\$app_release")
    internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar"
        )
    }

    /**
     * This is the label form of the same words that addLocationButtonText shows as button content.
     */
    @get:JvmName("getLambda\$_721918588\$app_release")
    internal val addLocationLabel: @Composable () -> Unit = { Text(
        text = "Adicionar local"
    ) }

    @get:JvmName("getLambda\$_746719149\$app_release")
    internal val nameLabel: @Composable () -> Unit = { Text(
        text = "Nome (ex.: Casa)"
    ) }

    @get:JvmName("getLambda\$1665314556\$app_release")
    internal val latitudeLabel: @Composable () -> Unit = { Text(
        text = "Latitude"
    ) }

    @get:JvmName("getLambda\$1231350875\$app_release")
    internal val longitudeLabel: @Composable () -> Unit = { Text(
        text = "Longitude"
    ) }
}
