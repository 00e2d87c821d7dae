package com.raldedor.mobilemonitor.ui.screens

import android.content.Context
import android.net.Uri

import com.raldedor.mobilemonitor.ui.AppViewModel

suspend fun exportAllTo(model: AppViewModel, format: String, context: Context, uri: Uri): Boolean {
    val bytes = model.exportAll(format)
    // False when the destination cannot be opened (a null stream too) or the write fails.
    return runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }.isSuccess
}
