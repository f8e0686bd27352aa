/*
 * Room's generated DAO over the WebLogEvent table, used as a queue of JSON events. insert adds
 * events, getAll reads the oldest ones by ascending id up to a limit, and deletes removes every
 * row whose id is at or below a given id. Each method runs through DBUtil.performSuspending, so
 * callers use it as a Kotlin suspend function, passing a Continuation and getting back an Object.
 * Reading a batch with getAll and then calling deletes with the batch's last id drops that batch
 * from the front of the queue.
 */
package kr.co.sysavan.ssweblog.db;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kr.co.sysavan.ssweblog.db.entity.WebLogEvent;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WebLogEventDao_Impl implements WebLogEventDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert call.
  private final EntityInsertAdapter<WebLogEvent> __insertAdapterOfWebLogEvent;

  public WebLogEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfWebLogEvent = new EntityInsertAdapter<WebLogEvent>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL so SQLite assigns the next AUTOINCREMENT value. For
        // example, an entity with id 0 gets a fresh id, while id 7 is inserted as 7. OR ABORT
        // makes a duplicate id fail the statement.
        return "INSERT OR ABORT INTO `WebLogEvent` (`event_json`,`id`) VALUES (?,nullif(?, 0))";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final WebLogEvent entity) {
        if (entity.getEventJson() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getEventJson());
        }
        // The id is always bound as a long; the nullif in the query handles the 0 case.
        statement.bindLong(2, entity.getId());
      }
    };
  }

  @Override
  public Object insert(final WebLogEvent[] webLogEvent,
      final Continuation<? super Unit> $completion) {
    // Writable (read-only false) and inside a transaction, so an array of events is inserted all
    // together or not at all.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfWebLogEvent.insert(_connection, webLogEvent);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getAll(final int limitCount, final Continuation<? super List<WebLogEvent>> $completion) {
    // Ascending id returns the oldest events first. For example, limit 50 over ids 1..120 yields
    // ids 1..50. In SQLite a negative LIMIT means no limit.
    final String _sql = "SELECT * FROM weblogevent ORDER BY ID ASC LIMIT ?";
    // Read-only and without a transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, limitCount);
        final int _columnIndexOfEventJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "event_json");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<WebLogEvent> _result = new ArrayList<WebLogEvent>();
        while (_stmt.step()) {
          final WebLogEvent _item;
          final String _tmpEventJson;
          // The NULL check is kept although the column is declared NOT NULL.
          if (_stmt.isNull(_columnIndexOfEventJson)) {
            _tmpEventJson = null;
          } else {
            _tmpEventJson = _stmt.getText(_columnIndexOfEventJson);
          }
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          _item = new WebLogEvent(_tmpEventJson,_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closed in finally so the prepared statement is released even if a row fails to map.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deletes(final long lastId, final Continuation<? super Unit> $completion) {
    // Deletes every row with id <= lastId. After getAll returned ids 1..50, calling this with 50
    // removes exactly those rows unless lower ids were inserted explicitly in between.
    final String _sql = "DELETE FROM weblogevent where id <= ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, lastId);
        // A single step runs the DELETE; it produces no rows to read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
