/*
 * Opens and checks the Room database behind MonitorDatabase and hands out its single DAO. Room
 * calls the delegate from createOpenDelegate. On a fresh file it builds five tables: events,
 * places, place_state, devices and meta. On later opens it compares each table's stored columns
 * and indices against the expected layout. The invalidation tracker and clearAllTables work from
 * the same five table names, so adding a table means changing createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables together.
 */
package com.raldedor.mobilemonitor.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class MonitorDatabase_Impl : MonitorDatabase() {
  /**
   * Built on the first dao() call and reused afterwards. Kotlin's default lazy mode is
   * synchronized, so concurrent first calls still share one MonitorDao_Impl.
   */
  private val _monitorDao: Lazy<MonitorDao> = lazy {
    MonitorDao_Impl(this)
  }


  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1. The first hash is the same string stored in room_master_table by
    // createAllTables, and Room compares the two when the file is opened. Changing any table
    // without changing these values lets the schema check below fail at runtime.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "d1857ed18e0286161a5487cb41565fcc", "467620a9eab19c4e6a7478004116d724") {
      // Runs when the database file is new. IF NOT EXISTS makes a repeated run leave existing
      // tables and data untouched.
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT makes SQLite never reuse an id from a deleted row. The location and
        // payload columns are the only nullable ones here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ts` INTEGER NOT NULL, `type` TEXT NOT NULL, `source` TEXT, `lat` REAL, `lon` REAL, `accuracy` REAL, `payload` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_ts` ON `events` (`ts`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_type` ON `events` (`type`)")
        // The places key is a caller-supplied text id, not a generated number. deletedAt is the
        // only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `targetRadius` REAL NOT NULL, `exitRadius` REAL NOT NULL, `monitoringRadius` REAL NOT NULL, `active` INTEGER NOT NULL, `deletedAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `place_state` (`placeId` TEXT NOT NULL, `snapshot` TEXT NOT NULL, PRIMARY KEY(`placeId`))")
        // Keyed by the text key, so one row per key. The last signal strength and last position
        // may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`key` TEXT NOT NULL, `kind` TEXT NOT NULL, `label` TEXT, `firstSeen` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, `count` INTEGER NOT NULL, `lastRssi` INTEGER, `lastLat` REAL, `lastLon` REAL, `bonded` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_devices_kind` ON `devices` (`kind`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_devices_lastSeen` ON `devices` (`lastSeen`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meta` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))")
        // Holds the schema identity that Room checks on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 together with INSERT OR REPLACE keeps exactly one identity row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd1857ed18e0286161a5487cb41565fcc')")
      }

      // Removes only the five entity tables. room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `places`")
        connection.execSQL("DROP TABLE IF EXISTS `place_state`")
        connection.execSQL("DROP TABLE IF EXISTS `devices`")
        connection.execSQL("DROP TABLE IF EXISTS `meta`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Hooks this connection into the invalidation tracker, so writes to the watched tables reach
      // observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step on this connection.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks tables in the order events, places, place_state, devices, meta. It returns at the
      // first mismatch, so a report names only one table even when several differ.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are name, SQL type, not-null flag, primary-key position and default.
        // Position 1 marks id as the first and only key column; 0 means not part of the key.
        val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf("id" to TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
            "ts" to TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "type" to TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "source" to TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "lat" to TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "lon" to TableInfo.Column("lon", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "accuracy" to TableInfo.Column("accuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "payload" to TableInfo.Column("payload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Two non-unique, single-column ascending indices. Their names must match the CREATE INDEX
        // statements exactly.
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf(TableInfo.Index("index_events_ts", false, listOf("ts"), listOf("ASC")), TableInfo.Index("index_events_type", false, listOf("type"), listOf("ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
        val _existingEvents: TableInfo = read(connection, "events")
        // TableInfo equality covers columns, foreign keys and indices. For example, a missing
        // index_events_type or a nullable ts column makes this check fail.
        if (!_infoEvents.equals(_existingEvents)) {
          // trimMargin strips everything up to each leading bar. The message shows the entity
          // class, then the expected and found layouts one after the other.
          return RoomOpenDelegate.ValidationResult(false, """
              |events(com.raldedor.mobilemonitor.data.Event).
               | Expected:
              |${_infoEvents}
               | Found:
              |${_existingEvents}
              """.trimMargin())
        }
        // Every places column except deletedAt must be NOT NULL, matching the non-null Kotlin
        // types in Place.
        val _columnsPlaces: MutableMap<String, TableInfo.Column> = mutableMapOf("id" to TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
            "name" to TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "lat" to TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "lon" to TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "targetRadius" to TableInfo.Column("targetRadius", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "exitRadius" to TableInfo.Column("exitRadius", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "monitoringRadius" to TableInfo.Column("monitoringRadius", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "active" to TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "deletedAt" to TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "createdAt" to TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "updatedAt" to TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaces: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaces: TableInfo = TableInfo("places", _columnsPlaces, _foreignKeysPlaces, _indicesPlaces)
        val _existingPlaces: TableInfo = read(connection, "places")
        if (!_infoPlaces.equals(_existingPlaces)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |places(com.raldedor.mobilemonitor.data.Place).
               | Expected:
              |${_infoPlaces}
               | Found:
              |${_existingPlaces}
              """.trimMargin())
        }
        // place_state is just a text key and a non-null text snapshot.
        val _columnsPlaceState: MutableMap<String, TableInfo.Column> = mutableMapOf("placeId" to TableInfo.Column("placeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
            "snapshot" to TableInfo.Column("snapshot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaceState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaceState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaceState: TableInfo = TableInfo("place_state", _columnsPlaceState, _foreignKeysPlaceState, _indicesPlaceState)
        val _existingPlaceState: TableInfo = read(connection, "place_state")
        if (!_infoPlaceState.equals(_existingPlaceState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |place_state(com.raldedor.mobilemonitor.data.PlaceStateRow).
               | Expected:
              |${_infoPlaceState}
               | Found:
              |${_existingPlaceState}
              """.trimMargin())
        }
        // bonded and count are stored as INTEGER. Only label, lastRssi, lastLat and lastLon may be
        // null.
        val _columnsDevices: MutableMap<String, TableInfo.Column> = mutableMapOf("key" to TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
            "kind" to TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "label" to TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "firstSeen" to TableInfo.Column("firstSeen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "lastSeen" to TableInfo.Column("lastSeen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "count" to TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "lastRssi" to TableInfo.Column("lastRssi", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "lastLat" to TableInfo.Column("lastLat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "lastLon" to TableInfo.Column("lastLon", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
            "bonded" to TableInfo.Column("bonded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Same index form as events, on kind and lastSeen.
        val _indicesDevices: MutableSet<TableInfo.Index> = mutableSetOf(TableInfo.Index("index_devices_kind", false, listOf("kind"), listOf("ASC")), TableInfo.Index("index_devices_lastSeen", false, listOf("lastSeen"), listOf("ASC")))
        val _infoDevices: TableInfo = TableInfo("devices", _columnsDevices, _foreignKeysDevices, _indicesDevices)
        val _existingDevices: TableInfo = read(connection, "devices")
        if (!_infoDevices.equals(_existingDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |devices(com.raldedor.mobilemonitor.data.DeviceRow).
               | Expected:
              |${_infoDevices}
               | Found:
              |${_existingDevices}
              """.trimMargin())
        }
        // meta allows a null value but not a null key.
        val _columnsMeta: MutableMap<String, TableInfo.Column> = mutableMapOf("key" to TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
            "value" to TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMeta: TableInfo = TableInfo("meta", _columnsMeta, _foreignKeysMeta, _indicesMeta)
        val _existingMeta: TableInfo = read(connection, "meta")
        if (!_infoMeta.equals(_existingMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |meta(com.raldedor.mobilemonitor.data.MetaRow).
               | Expected:
              |${_infoMeta}
               | Found:
              |${_existingMeta}
              """.trimMargin())
        }
        // Reached only after all five tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * With no shadow tables and no views, the tracker maps each write directly to one of these five
   * table names.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Observers can watch only tables listed here, so a new entity table must be added to this
    // list.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "events", "places", "place_state", "devices", "meta")
  }

  public override fun clearAllTables() {
    // The false flag says no table declares foreign keys, which agrees with every empty
    // foreign-key set above. The five tables are emptied but not dropped.
    super.performClear(false, "events", "places", "place_state", "devices", "meta")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val __typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the converter classes the DAO needs, as reported by MonitorDao_Impl, so Room can
    // check they were supplied when the database was built.
    __typeConvertersMap.put(MonitorDao::class, MonitorDao_Impl.getRequiredConverters())
    return __typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so the set stays empty.
    val __autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return __autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // No automatic migrations exist for schema version 1, so this list is empty. Any version
    // change relies on migrations registered elsewhere.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the one instance held by _monitorDao.
   */
  public override fun dao(): MonitorDao = _monitorDao.value
}
