package com.raldedor.mobilemonitor.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.raldedor.mobilemonitor.ui.AppViewModel

// Restaura o backup escolhido e reporta o resultado.
suspend fun restoreBackupToStatus(
    model: AppViewModel,
    uri: Uri,
    restorePass: MutableState<String>,
    status: MutableState<String>,
) {
    // The passphrase is read once at call time, so edits made during the restore do not affect it.
    status.value = model.restoreFrom(uri, restorePass.value)
}
