package com.raldedor.mobilemonitor.ui.screens

import android.content.Context
import android.net.Uri

import com.raldedor.mobilemonitor.ui.AppViewModel

suspend fun exportAllTo(model: AppViewModel, format: String, context: Context, uri: Uri) {
    val bytes = model.exportAll(format)
    // Write failures and a null stream are swallowed, so the caller gets no signal that nothing
    // was written.
    runCatching { context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } }
}
