package com.raldedor.mobilemonitor.ui.screens

import androidx.compose.runtime.MutableState

import com.raldedor.mobilemonitor.ui.AppViewModel

// "Enviar agora": executa o backup e mostra a mensagem devolvida no status.
suspend fun runBackupNowToStatus(model: AppViewModel, status: MutableState<String>) {
    // The returned message replaces whatever the status held before, whether it reports success or
    // failure.
    status.value = model.runBackupNow()
}
