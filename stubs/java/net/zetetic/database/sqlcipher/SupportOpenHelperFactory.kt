// STAND-IN for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android), whose native
// library cannot run on a JVM. It hands the database to androidx.sqlite's framework helper, so the
// file is NOT encrypted here; the passphrase is only kept. Build and tests use it in place of the AAR.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
