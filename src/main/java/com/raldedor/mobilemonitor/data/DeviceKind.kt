package com.raldedor.mobilemonitor.data

/** String-typed kind markers for the `i` column in `devices`. */
object DeviceKind {
    /**
     * These strings are stored verbatim, so renaming one leaves existing rows unmatched.
     */
    const val BLE = "BLE"
    const val BT_CLASSIC = "BT_CLASSIC"
    const val WIFI = "WIFI"
}
