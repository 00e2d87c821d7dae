package com.raldedor.mobilemonitor.engine

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.raldedor.mobilemonitor.sync.BackupManager
import com.raldedor.mobilemonitor.sync.BackupResult
import java.util.concurrent.TimeUnit

/** Backup periódico (diário, com rede) pelo WorkManager. */
object BackupScheduler {
    const val WORK_NAME = "mm_backup"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<BackupWorker>(24, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}

/** Uma execução do backup; falhas são tentadas de novo pelo WorkManager. */
class BackupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = when (BackupManager.run(applicationContext)) {
        is BackupResult.Ok -> Result.success()
        is BackupResult.Error -> Result.retry()
    }
}
