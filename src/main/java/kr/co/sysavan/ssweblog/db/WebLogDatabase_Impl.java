/*
 * Room's generated implementation of WebLogDatabase: a single WebLogEvent table holding a JSON
 * text column and an auto-incremented id. createOpenDelegate supplies the hooks that create, drop,
 * open and validate the schema when a connection is opened. The invalidation tracker,
 * type-converter map and auto-migration lists are built from that one table. webLogEventDao lazily
 * builds one shared WebLogEventDao_Impl bound to this database, and all reads and writes go
 * through that DAO.
 */
package kr.co.sysavan.ssweblog.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WebLogDatabase_Impl extends WebLogDatabase {
  // Volatile so the null check outside the lock in webLogEventDao sees a fully built DAO published
  // by another thread.
  private volatile WebLogEventDao _webLogEventDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 3; Room compares the identity hash written to room_master_table against the
    // one given here to decide whether the stored schema matches.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(3, "217838cb27a0abeb68556abca1943ace", "5c2d11aed8cbb6773f6d6f1d89ef40aa") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // AUTOINCREMENT on id means ids are never reused after deletes, so ascending id order
        // stays insertion order.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `WebLogEvent` (`event_json` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity hash so a later open can tell that this schema created the file.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '217838cb27a0abeb68556abca1943ace')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops only the entity table; room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `WebLogEvent`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Registers the tracked table on every opened connection so change notifications for
        // WebLogEvent work.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Clears any FTS sync triggers before migrations run; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Builds the expected shape: event_json is TEXT NOT NULL and not part of the key (position
        // 0), and id is INTEGER NOT NULL at primary-key position 1.
        final Map<String, TableInfo.Column> _columnsWebLogEvent = new HashMap<String, TableInfo.Column>(2);
        _columnsWebLogEvent.put("event_json", new TableInfo.Column("event_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebLogEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysWebLogEvent = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesWebLogEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWebLogEvent = new TableInfo("WebLogEvent", _columnsWebLogEvent, _foreignKeysWebLogEvent, _indicesWebLogEvent);
        // Reads the table as it actually exists on disk; any difference in columns, keys or
        // indices fails validation with both shapes in the message.
        final TableInfo _existingWebLogEvent = TableInfo.read(connection, "WebLogEvent");
        if (!_infoWebLogEvent.equals(_existingWebLogEvent)) {
          return new RoomOpenDelegate.ValidationResult(false, "WebLogEvent(kr.co.sysavan.ssweblog.db.entity.WebLogEvent).\n"
                  + " Expected:\n" + _infoWebLogEvent + "\n"
                  + " Found:\n" + _existingWebLogEvent);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables and no views, so only WebLogEvent is watched.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WebLogEvent");
  }

  @Override
  public void clearAllTables() {
    // The false flag tells Room the schema has no foreign keys.
    super.performClear(false, "WebLogEvent");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO declares an empty converter list.
    _typeConvertersMap.put(WebLogEventDao.class, WebLogEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs(
      ) {
    // No auto-migration specs or auto-migrations exist, so both collections are returned empty.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public WebLogEventDao webLogEventDao() {
    if (_webLogEventDao != null) {
      return _webLogEventDao;
    } else {
      // Double-checked locking: the second null check inside the lock stops two threads that both
      // saw null from each creating a DAO.
      synchronized(this) {
        if(_webLogEventDao == null) {
          _webLogEventDao = new WebLogEventDao_Impl(this);
        }
        return _webLogEventDao;
      }
    }
  }
}
