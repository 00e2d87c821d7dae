/*
 * Detects when the registered serving cell changes and logs CELL_CHANGE only then. snapshot takes
 * the first registered entry from allCellInfo and reduces it with identify to a technology name
 * and an area-cell id. It compares the joined "tech:id" string with the value kept in the meta
 * table. The stored value is written before the event is logged, so repeated snapshots on the same
 * cell log nothing.
 */
package com.raldedor.mobilemonitor.collectors

import android.content.Context
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import com.raldedor.mobilemonitor.data.EventType
import com.raldedor.mobilemonitor.data.MetaRow
import com.raldedor.mobilemonitor.data.dao
import com.raldedor.mobilemonitor.engine.EventLog
import com.raldedor.mobilemonitor.engine.Fix
import com.raldedor.mobilemonitor.engine.Permissions

/** Célula serving: registra CELL_CHANGE quando ela muda. */
object CellCollector {
    /** Last serving cell as "tech:id". */
    private const val LAST_CELL = "cell_last"

    fun snapshot(context: Context, fix: Fix) {
        // allCellInfo requires fine location.
        if (!Permissions.fineLocation(context)) return
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        // No cell info, or no registered entry, ends the call without touching the stored value.
        val serving = tm.allCellInfo?.firstOrNull { it.isRegistered } ?: return
        // An unrecognised CellInfo kind returns null from identify and ends the call.
        val (tech, id) = identify(serving) ?: return
        val d = dao(context)
        // For example, LTE with tac 1234 and ci 567 gives "LTE:1234-567". An equal stored value
        // means no change.
        if (d.meta(LAST_CELL) == "$tech:$id") return
        d.putMeta(MetaRow(LAST_CELL, "$tech:$id"))
        EventLog.log(context, EventType.CELL_CHANGE, fix, "cell", mapOf("tech" to tech, "cell" to id))
    }

    /** Technology and area-cell id of a cell, or null for an unknown kind. */
    private fun identify(info: CellInfo): Pair<String, String>? = when {
        // Each branch joins an area code and a cell id with a dash. NR is tested only from API 29,
        // where CellInfoNr exists, and its identity needs a cast to CellIdentityNr.
        info is CellInfoLte -> info.cellIdentity.let { "LTE" to "${it.tac}-${it.ci}" }
        Build.VERSION.SDK_INT >= 29 && info is CellInfoNr ->
            (info.cellIdentity as CellIdentityNr).let { "NR" to "${it.tac}-${it.nci}" }
        info is CellInfoWcdma -> info.cellIdentity.let { "WCDMA" to "${it.lac}-${it.cid}" }
        info is CellInfoGsm -> info.cellIdentity.let { "GSM" to "${it.lac}-${it.cid}" }
        info is CellInfoCdma -> info.cellIdentity.let { "CDMA" to "${it.networkId}-${it.basestationId}" }
        else -> null
    }
}
