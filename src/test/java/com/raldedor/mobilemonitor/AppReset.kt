package com.raldedor.mobilemonitor

import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.raldedor.mobilemonitor.data.MonitorDatabase
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric creates no content provider, so this starts the manifest's androidx.startup one
 * (WorkManager) as a device would. Each test gets a fresh app but the statics of one sandbox stay:
 * the database, WorkManager, androidx.startup and the view-model factory (which holds the
 * Application) are dropped after the test. Use as the outermost rule: `@get:Rule(order = 0)`.
 */
class AppReset : ExternalResource() {
    override fun before() {
        // A device's system always names the app's process. Robolectric leaves that name unset when
        // <application> holds meta-data, and WorkManager then takes itself for a secondary process.
        RuntimeEnvironment.getApplication().applicationInfo.run { if (processName == null) processName = packageName }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.raldedor.mobilemonitor.androidx-startup")
    }

    override fun after() {
        static(MonitorDatabase::class.java, "instance")?.let { (it as MonitorDatabase).close() }
        static(MonitorDatabase::class.java, "instance", clear = true)
        static(WorkManagerImpl::class.java, "sDelegatedInstance", clear = true)
        static(WorkManagerImpl::class.java, "sDefaultInstance", clear = true)
        static(AppInitializer::class.java, "sInstance", clear = true)
        static(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", clear = true)
    }

    private fun static(cls: Class<*>, name: String, clear: Boolean = false): Any? =
        cls.getDeclaredField(name).run { isAccessible = true; get(null).also { if (clear) set(null, null) } }
}
