package com.raldedor.mobilemonitor.engine

import android.content.Context
import com.google.gson.Gson
import com.raldedor.mobilemonitor.data.Event
import com.raldedor.mobilemonitor.data.dao

/** Grava um evento observado, com a posição conhecida e os dados como payload JSON. */
object EventLog {
    private val gson = Gson()

    fun log(context: Context, type: String, fix: Fix?, source: String? = null, data: Map<String, Any?>? = null): Long =
        dao(context).insertBlocking(
            Event(
                ts = System.currentTimeMillis(),
                type = type,
                source = source,
                lat = fix?.lat,
                lon = fix?.lon,
                accuracy = fix?.accuracy,
                payload = data?.let { gson.toJson(it) },
            )
        )
}
