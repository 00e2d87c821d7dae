package com.raldedor.mobilemonitor.data

import android.content.Context

/** Convenience accessor for the shared DAO. */
fun Context.dao(): MonitorDao = MonitorDatabase.get(this).dao()

@JvmName("daoOf")
fun dao(context: Context): MonitorDao = context.dao()
