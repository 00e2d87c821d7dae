/*
 * Implements MonitorDao on a RoomDatabase with explicitly bound SQLite statements for the events,
 * devices, places, place_state and meta tables. Writes go through EntityInsertAdapter objects
 * built once in init, each pairing one INSERT statement with a bind routine. Reads prepare a
 * statement on a connection, bind arguments by 1-based index, map rows through shared reader
 * helpers and close the statement in a finally block. Calls come in three shapes: blocking through
 * performBlocking, suspending through performSuspending, and Flow queries through createFlow that
 * run again when the named tables change. The two booleans passed to perform calls mark reads as
 * read-only and writes as run in a transaction.
 */
package com.raldedor.mobilemonitor.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every statement below is written against the tables that MonitorDatabase_Impl.createAllTables
 * creates (events.ts/type, devices.key/kind/lastSeen, places.name/deletedAt,
 * place_state.placeId/snapshot), because that is the schema the app runs on.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class MonitorDao_Impl(
  __db: RoomDatabase,
) : MonitorDao {
  /**
   * Every perform and createFlow call takes its connection from this database.
   */
  private val __db: RoomDatabase

  /**
   * Normal event insert: OR ABORT makes a conflicting id fail the statement instead of overwriting
   * a stored event.
   */
  private val __insertAdapterOfEvent: EntityInsertAdapter<Event>

  /**
   * Shared by putDevice and restoreDevices. REPLACE overwrites the whole row with the same key,
   * which is how a device's count and last-seen values get updated.
   */
  private val __insertAdapterOfDeviceRow: EntityInsertAdapter<DeviceRow>

  /**
   * Upsert by id, shared by upsertPlace, upsertPlaceBlocking and restorePlaces.
   */
  private val __insertAdapterOfPlace: EntityInsertAdapter<Place>

  /**
   * One snapshot string per place id; saving again replaces the previous snapshot.
   */
  private val __insertAdapterOfPlaceStateRow: EntityInsertAdapter<PlaceStateRow>

  /**
   * Key-value store. A null value is stored as SQL NULL, and meta() then returns null, the same as
   * for a missing key.
   */
  private val __insertAdapterOfMetaRow: EntityInsertAdapter<MetaRow>

  /**
   * Restore variant of the event insert. OR REPLACE lets a restored event overwrite a row with the
   * same id, while id 0 still gets a fresh id through nullif.
   */
  private val __insertAdapterOfEvent_1: EntityInsertAdapter<Event>
  /**
   * All adapters exist before any method runs. Each createQuery column list must match its bind
   * routine's 1-based indices, or values land in the wrong columns.
   */
  init {
    this.__db = __db
    // nullif(?, 0) turns the default id 0 into NULL, so SQLite picks the next AUTOINCREMENT id.
    this.__insertAdapterOfEvent = object : EntityInsertAdapter<Event>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `events` (`id`,`ts`,`type`,`source`,`lat`,`lon`,`accuracy`,`payload`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Event) {
        __bindEvent(statement, entity)
      }
    }
    this.__insertAdapterOfDeviceRow = object : EntityInsertAdapter<DeviceRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `devices` (`key`,`kind`,`label`,`firstSeen`,`lastSeen`,`count`,`lastRssi`,`lastLat`,`lastLon`,`bonded`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Indices 1 to 10 follow the column list above. Nullable fields bind SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: DeviceRow) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.kind)
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLabel)
        }
        statement.bindLong(4, entity.firstSeen)
        statement.bindLong(5, entity.lastSeen)
        // count is an Int in the row and is widened to a long for binding.
        statement.bindLong(6, entity.count.toLong())
        val _tmpLastRssi: Int? = entity.lastRssi
        if (_tmpLastRssi == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLastRssi.toLong())
        }
        val _tmpLastLat: Double? = entity.lastLat
        if (_tmpLastLat == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLastLat)
        }
        val _tmpLastLon: Double? = entity.lastLon
        if (_tmpLastLon == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpLastLon)
        }
        // bonded is stored as an integer, 1 or 0; __readDeviceRows reads any non-zero value back
        // as true.
        val _tmp: Int = if (entity.bonded) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }
    this.__insertAdapterOfPlace = object : EntityInsertAdapter<Place>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `places` (`id`,`name`,`lat`,`lon`,`targetRadius`,`exitRadius`,`monitoringRadius`,`active`,`deletedAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Indices 1 to 11 follow the places column list. active is stored as 1 or 0.
      protected override fun bind(statement: SQLiteStatement, entity: Place) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lon)
        statement.bindDouble(5, entity.targetRadius)
        statement.bindDouble(6, entity.exitRadius)
        statement.bindDouble(7, entity.monitoringRadius)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        // A NULL deletedAt marks a place as not soft-deleted, which activePlaces filters on.
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDeletedAt)
        }
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
      }
    }
    this.__insertAdapterOfPlaceStateRow = object : EntityInsertAdapter<PlaceStateRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `place_state` (`placeId`,`snapshot`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaceStateRow) {
        statement.bindText(1, entity.placeId)
        statement.bindText(2, entity.snapshot)
      }
    }
    this.__insertAdapterOfMetaRow = object : EntityInsertAdapter<MetaRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `meta` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MetaRow) {
        statement.bindText(1, entity.key)
        // A null meta value is stored as SQL NULL rather than as an empty string.
        val _tmpValue: String? = entity.value
        if (_tmpValue == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpValue)
        }
      }
    }
    this.__insertAdapterOfEvent_1 = object : EntityInsertAdapter<Event>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `events` (`id`,`ts`,`type`,`source`,`lat`,`lon`,`accuracy`,`payload`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Event) {
        __bindEvent(statement, entity)
      }
    }
  }

  /**
   * Returns the row id SQLite assigned. For a new Event with id 0, nullif turns the id into NULL,
   * so the database picks the next one.
   */
  public override suspend fun insert(event: Event): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfEvent.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * Same insert and same returned id as insert(), but it blocks the calling thread, for callers
   * outside coroutines.
   */
  public override fun insertBlocking(event: Event): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfEvent.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * Blocking. recordDevice pairs it with device() to carry firstSeen and count forward: a device
   * stored with count 3 is written back with count 4.
   */
  public override fun putDevice(row: DeviceRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfDeviceRow.insert(_connection, row)
  }

  public override suspend fun upsertPlace(place: Place): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlace.insert(_connection, place)
  }

  /**
   * Blocking twin of upsertPlace, with the same replace-by-id behaviour.
   */
  public override fun upsertPlaceBlocking(place: Place): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfPlace.insert(_connection, place)
  }

  /**
   * Replaces any previous snapshot for the same placeId.
   */
  public override fun saveState(row: PlaceStateRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfPlaceStateRow.insert(_connection, row)
  }

  /**
   * The collectors use this to remember the last serving cell or connected network. Replacing the
   * row advances that remembered value.
   */
  public override fun putMeta(row: MetaRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMetaRow.insert(_connection, row)
  }

  /**
   * The whole list is inserted within one transaction. With OR REPLACE, an event whose id already
   * exists is overwritten, and one with id 0 gets a new id.
   */
  public override suspend fun restoreEvents(events: List<Event>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEvent_1.insert(_connection, events)
  }

  /**
   * Devices are replaced by key, so restoring a key that already exists overwrites its counts and
   * timestamps.
   */
  public override suspend fun restoreDevices(devices: List<DeviceRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceRow.insert(_connection, devices)
  }

  /**
   * Places are replaced by id, soft-deletion state included, because deletedAt is part of the
   * bound row.
   */
  public override suspend fun restorePlaces(places: List<Place>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlace.insert(_connection, places)
  }

  /**
   * Live version of eventsBetweenList: the same query, oldest first.
   */
  public override fun eventsBetween(from: Long, to: Long): Flow<List<Event>> {
    // BETWEEN includes both ends, so an event at exactly `to` is returned.
    val _sql: String = "SELECT * FROM events WHERE ts BETWEEN ? AND ? ORDER BY ts ASC"
    // createFlow watches the events table, so this list is queried again after writes to events.
    return createFlow(__db, false, arrayOf("events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        __readEvents(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same range; an empty range returns an empty list.
   */
  public override suspend fun eventsBetweenList(from: Long, to: Long): List<Event> {
    val _sql: String = "SELECT * FROM events WHERE ts BETWEEN ? AND ? ORDER BY ts ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        __readEvents(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like eventsBetweenList, but with the type matched exactly as text and bound first, followed by
   * the two range ends.
   */
  public override suspend fun eventsOfType(
    type: String,
    from: Long,
    to: Long,
  ): List<Event> {
    val _sql: String = "SELECT * FROM events WHERE type = ? AND ts BETWEEN ? AND ? ORDER BY ts ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, from)
        _argIndex = 3
        _stmt.bindLong(_argIndex, to)
        __readEvents(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest event of the type by ts, not by id. Returns null when no event of that type exists.
   */
  public override suspend fun lastOfType(type: String): Event? {
    val _sql: String = "SELECT * FROM events WHERE type = ? ORDER BY ts DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        __readEvents(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live per-type totals for a time range, queried again after writes to events.
   */
  public override fun countsBetween(from: Long, to: Long): Flow<List<TypeCount>> {
    // Types with no event in the range produce no row at all.
    val _sql: String = "SELECT type AS type, COUNT(*) AS count FROM events WHERE ts BETWEEN ? AND ? GROUP BY type"
    return createFlow(__db, false, arrayOf("events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        // Fixed indices 0 and 1 follow the column order of this SELECT, so no name lookup is
        // needed.
        val _columnIndexOfType: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<TypeCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: TypeCount
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCount: Int
          // COUNT(*) is read as a long and narrowed to Int.
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = TypeCount(_tmpType,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purgeBefore(before: Long): Int {
    // Strict less-than, so events at exactly `before` survive; the result is the number of rows deleted.
    val _sql: String = "DELETE FROM events WHERE ts < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
        // getTotalChangedRows reads the count of rows changed by the DELETE. For example, with
        // five events older than the cutoff it returns 5.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A full read with no range bounds, oldest first.
   */
  public override suspend fun allEvents(): List<Event> {
    val _sql: String = "SELECT * FROM events ORDER BY ts ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readEvents(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only event rows; devices, places, place_state and meta are left untouched.
   */
  public override suspend fun clearEvents() {
    val _sql: String = "DELETE FROM events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live device list, most recently seen first, queried again after writes to devices.
   */
  public override fun devicesFlow(): Flow<List<DeviceRow>> {
    val _sql: String = "SELECT * FROM devices ORDER BY lastSeen DESC"
    return createFlow(__db, false, arrayOf("devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readDeviceRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches against the stored kind strings, most recently seen first.
   */
  public override suspend fun devicesByKind(kinds: List<String>): List<DeviceRow> {
    // One placeholder per kind: an empty list gives IN (), which matches no rows.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM devices WHERE kind IN (")
    val _inputSize: Int = kinds.size
    // With kinds [WIFI, BLE] this appends two comma-separated placeholders, bound below in list
    // order starting at index 1.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY lastSeen DESC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in kinds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        __readDeviceRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blocking lookup by key. Returns null when the key has never been recorded, which recordDevice
   * treats as a new device starting at count 1.
   */
  public override fun device(key: String): DeviceRow? {
    val _sql: String = "SELECT * FROM devices WHERE `key` = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        __readDeviceRows(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Includes soft-deleted places, and the name ordering ignores letter case.
   */
  public override fun placesFlow(): Flow<List<Place>> {
    val _sql: String = "SELECT * FROM places ORDER BY name COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("places")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readPlaces(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun activePlaces(): List<Place> {
    // A soft-deleted place has deletedAt set: only rows without a deletion time are listed here.
    val _sql: String = "SELECT * FROM places WHERE deletedAt IS NULL ORDER BY name COLLATE NOCASE ASC"
    // Blocking read, so it must not be called where blocking the thread is a problem.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readPlaces(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No deletedAt filter is applied, so a soft-deleted place is still returned by id.
   */
  public override fun place(id: String): Place? {
    val _sql: String = "SELECT * FROM places WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        __readPlaces(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun loadState(placeId: String): String? {
    // Only the snapshot column is selected, since the first column of a place_state row is the id.
    val _sql: String = "SELECT snapshot FROM place_state WHERE placeId = ?"
    // Returns null both when no row exists for the place and when its snapshot column is NULL.
    return __readText(_sql, placeId)
  }

  /**
   * Removing a place's row makes loadState return null for it afterwards.
   */
  public override fun clearState(placeId: String) {
    val _sql: String = "DELETE FROM place_state WHERE placeId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, placeId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun meta(key: String): String? {
    val _sql: String = "SELECT value FROM meta WHERE `key` = ?"
    // The collectors compare this value against a freshly built string to decide whether to log a
    // change event.
    return __readText(_sql, key)
  }

  /** The first column of the first row, for a query with one text parameter; null when no row. */
  private fun __readText(_sql: String, _arg: String): String? {
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, _arg)
        // Only the first row is examined, and any further rows are ignored.
        val _result: String?
        if (_stmt.step()) {
          // A NULL column and a missing row both give null, so callers cannot tell them apart.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /** Binds every column of an event; both event insert adapters share it. */
  private fun __bindEvent(statement: SQLiteStatement, entity: Event) {
    // A new event's id 0 is bound as 0 here; nullif in both insert statements turns it into NULL
    // so the database assigns the id.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.ts)
    statement.bindText(3, entity.type)
    val _tmpSource: String? = entity.source
    if (_tmpSource == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpSource)
    }
    val _tmpLat: Double? = entity.lat
    if (_tmpLat == null) {
      statement.bindNull(5)
    } else {
      statement.bindDouble(5, _tmpLat)
    }
    val _tmpLon: Double? = entity.lon
    if (_tmpLon == null) {
      statement.bindNull(6)
    } else {
      statement.bindDouble(6, _tmpLon)
    }
    val _tmpAccuracy: Double? = entity.accuracy
    if (_tmpAccuracy == null) {
      statement.bindNull(7)
    } else {
      statement.bindDouble(7, _tmpAccuracy)
    }
    val _tmpPayload: String? = entity.payload
    if (_tmpPayload == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpPayload)
    }
  }

  /** Reads every row of a `SELECT *` on events. */
  private fun __readEvents(_stmt: SQLiteStatement): List<Event> {
    // Column positions are looked up by name once per query, before stepping, so the mapping does
    // not depend on the column order of SELECT *. A missing column throws.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
    val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
    val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
    val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
    val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
    val _result: MutableList<Event> = mutableListOf()
    // Each step reads one row, and an empty result gives an empty list.
    while (_stmt.step()) {
      val _item: Event
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpTs: Long
      _tmpTs = _stmt.getLong(_columnIndexOfTs)
      val _tmpType: String
      _tmpType = _stmt.getText(_columnIndexOfType)
      val _tmpSource: String?
      if (_stmt.isNull(_columnIndexOfSource)) {
        _tmpSource = null
      } else {
        _tmpSource = _stmt.getText(_columnIndexOfSource)
      }
      val _tmpLat: Double?
      if (_stmt.isNull(_columnIndexOfLat)) {
        _tmpLat = null
      } else {
        _tmpLat = _stmt.getDouble(_columnIndexOfLat)
      }
      val _tmpLon: Double?
      if (_stmt.isNull(_columnIndexOfLon)) {
        _tmpLon = null
      } else {
        _tmpLon = _stmt.getDouble(_columnIndexOfLon)
      }
      val _tmpAccuracy: Double?
      if (_stmt.isNull(_columnIndexOfAccuracy)) {
        _tmpAccuracy = null
      } else {
        _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy)
      }
      val _tmpPayload: String?
      if (_stmt.isNull(_columnIndexOfPayload)) {
        _tmpPayload = null
      } else {
        _tmpPayload = _stmt.getText(_columnIndexOfPayload)
      }
      _item = Event(_tmpId,_tmpTs,_tmpType,_tmpSource,_tmpLat,_tmpLon,_tmpAccuracy,_tmpPayload)
      _result.add(_item)
    }
    return _result
  }

  /** Reads every row of a `SELECT *` on devices. */
  private fun __readDeviceRows(_stmt: SQLiteStatement): List<DeviceRow> {
    // Same lookup-by-name scheme as __readEvents, applied to the ten device columns.
    val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
    val _columnIndexOfFirstSeen: Int = getColumnIndexOrThrow(_stmt, "firstSeen")
    val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
    val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
    val _columnIndexOfLastRssi: Int = getColumnIndexOrThrow(_stmt, "lastRssi")
    val _columnIndexOfLastLat: Int = getColumnIndexOrThrow(_stmt, "lastLat")
    val _columnIndexOfLastLon: Int = getColumnIndexOrThrow(_stmt, "lastLon")
    val _columnIndexOfBonded: Int = getColumnIndexOrThrow(_stmt, "bonded")
    val _result: MutableList<DeviceRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: DeviceRow
      val _tmpKey: String
      _tmpKey = _stmt.getText(_columnIndexOfKey)
      val _tmpKind: String
      _tmpKind = _stmt.getText(_columnIndexOfKind)
      val _tmpLabel: String?
      if (_stmt.isNull(_columnIndexOfLabel)) {
        _tmpLabel = null
      } else {
        _tmpLabel = _stmt.getText(_columnIndexOfLabel)
      }
      val _tmpFirstSeen: Long
      _tmpFirstSeen = _stmt.getLong(_columnIndexOfFirstSeen)
      val _tmpLastSeen: Long
      _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
      val _tmpCount: Int
      // Stored counts are read as longs and narrowed to Int, matching how putDevice widened them.
      _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
      val _tmpLastRssi: Int?
      if (_stmt.isNull(_columnIndexOfLastRssi)) {
        _tmpLastRssi = null
      } else {
        _tmpLastRssi = _stmt.getLong(_columnIndexOfLastRssi).toInt()
      }
      val _tmpLastLat: Double?
      if (_stmt.isNull(_columnIndexOfLastLat)) {
        _tmpLastLat = null
      } else {
        _tmpLastLat = _stmt.getDouble(_columnIndexOfLastLat)
      }
      val _tmpLastLon: Double?
      if (_stmt.isNull(_columnIndexOfLastLon)) {
        _tmpLastLon = null
      } else {
        _tmpLastLon = _stmt.getDouble(_columnIndexOfLastLon)
      }
      val _tmpBonded: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfBonded).toInt()
      // Any non-zero integer reads back as bonded.
      _tmpBonded = _tmp != 0
      _item = DeviceRow(_tmpKey,_tmpKind,_tmpLabel,_tmpFirstSeen,_tmpLastSeen,_tmpCount,_tmpLastRssi,_tmpLastLat,_tmpLastLon,_tmpBonded)
      _result.add(_item)
    }
    return _result
  }

  /** Reads every row of a `SELECT *` on places. */
  private fun __readPlaces(_stmt: SQLiteStatement): List<Place> {
    // Same lookup-by-name scheme, applied to the eleven place columns.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
    val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
    val _columnIndexOfTargetRadius: Int = getColumnIndexOrThrow(_stmt, "targetRadius")
    val _columnIndexOfExitRadius: Int = getColumnIndexOrThrow(_stmt, "exitRadius")
    val _columnIndexOfMonitoringRadius: Int = getColumnIndexOrThrow(_stmt, "monitoringRadius")
    val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
    val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<Place> = mutableListOf()
    while (_stmt.step()) {
      val _item: Place
      val _tmpId: String
      _tmpId = _stmt.getText(_columnIndexOfId)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpLat: Double
      _tmpLat = _stmt.getDouble(_columnIndexOfLat)
      val _tmpLon: Double
      _tmpLon = _stmt.getDouble(_columnIndexOfLon)
      val _tmpTargetRadius: Double
      _tmpTargetRadius = _stmt.getDouble(_columnIndexOfTargetRadius)
      val _tmpExitRadius: Double
      _tmpExitRadius = _stmt.getDouble(_columnIndexOfExitRadius)
      val _tmpMonitoringRadius: Double
      _tmpMonitoringRadius = _stmt.getDouble(_columnIndexOfMonitoringRadius)
      val _tmpActive: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
      // Any non-zero integer reads back as active.
      _tmpActive = _tmp != 0
      val _tmpDeletedAt: Long?
      if (_stmt.isNull(_columnIndexOfDeletedAt)) {
        _tmpDeletedAt = null
      } else {
        _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
      }
      val _tmpCreatedAt: Long
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpUpdatedAt: Long
      _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
      _item = Place(_tmpId,_tmpName,_tmpLat,_tmpLon,_tmpTargetRadius,_tmpExitRadius,_tmpMonitoringRadius,_tmpActive,_tmpDeletedAt,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Every column maps to a String, Long, Int, Double or Boolean, and each is converted inline,
     * so no type converters are declared.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
