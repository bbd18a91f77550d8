/*
 * Implements LoginDao on a Room database by pairing each method with fixed SQL against the
 * login_history and server tables. The constructor prepares the insert adapters and a shared
 * DELETE statement once, so each later call only binds values and runs them. Write methods wrap
 * their statement in a transaction, and read methods map cursor rows back into LoginRecord fields
 * or a single column. Every DAO method starts with assertNotMainThread, so callers must run them
 * off the main thread. Login rows point at a server through the serverID column, which
 * findServerIdByUrl supplies and findByServerId filters on.
 */
package app.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class LoginDaoImpl implements LoginDao {
  // Database that owns every adapter and statement below; all transactions and queries in this
  // class go through it.
  private final RoomDatabase __db;

  // Used by insert. OR IGNORE skips a row that breaks a constraint instead of raising an error, so
  // a duplicate id leaves the stored row unchanged.
  private final EntityInsertionAdapter<LoginRecord> __insertAdapterOfLoginRecord;

  // Used by insertServer, with the same skip-on-conflict rule applied to the server table.
  private final EntityInsertionAdapter<ServerRecord> __insertAdapterOfServerRecord;

  private final EntityInsertionAdapter<LoginRecord> __insertAdapterOfLoginRecord_1;

  // Used by insertServers. OR ABORT raises an error on a conflict instead of skipping the row.
  private final EntityInsertionAdapter<ServerRecord> __insertAdapterOfServerRecord_1;

  private final EntityDeletionOrUpdateAdapter<LoginRecord> __deletionAdapterOfLoginRecord;

  private final EntityDeletionOrUpdateAdapter<LoginRecord> __updateAdapterOfLoginRecord;

  private final SharedSQLiteStatement __preparedStmtOfClearLogins;

  // Shared DELETE for the whole server table. deleteAllServers acquires it and releases it on each
  // call, so the compiled statement can be reused.
  private final SharedSQLiteStatement __preparedStmtOfClearServers;

  // Builds every adapter and statement up front. Their SQL text is fixed, so later calls only bind
  // values.
  public LoginDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfLoginRecord = new EntityInsertionAdapter<LoginRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a record that has not been saved yet does
        // not claim key 0. For example, id 0 is stored as NULL and the table picks the key, while
        // id 7 is stored as 7.
        return "INSERT OR IGNORE INTO `login_history` (`id`,`result`,`userID`,`timestamp`,`androidID`,`osVersion`,`deviceModel`,`appVersion`,`actionType`,`geoLatitude`,`geoLongitude`,`serverID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LoginRecord entity) {
        // Bind positions follow the column list in createQuery. Position 1 is id, 5 is androidID
        // (filled from getDeviceId), 10 and 11 are the geo columns, and 12 is serverID. Reordering
        // one side without the other writes values into the wrong columns.
        statement.bindLong(1, entity.getId());
        // Nullable strings need an explicit bindNull. Primitive fields such as timestamp, the
        // coordinates and serverId are bound directly, so they never reach the table as NULL.
        if (entity.getResult() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getResult());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUserId());
        }
        statement.bindLong(4, entity.getTimestamp());
        if (entity.getDeviceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDeviceId());
        }
        if (entity.getOsVersion() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOsVersion());
        }
        if (entity.getDeviceModel() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDeviceModel());
        }
        if (entity.getAppVersion() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAppVersion());
        }
        if (entity.getActionType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getActionType());
        }
        statement.bindDouble(10, entity.getLatitude());
        statement.bindDouble(11, entity.getLongitude());
        statement.bindLong(12, entity.getServerId());
      }
    };
    this.__insertAdapterOfServerRecord = new EntityInsertionAdapter<ServerRecord>(__db) {
      @Override
      public String createQuery() {
        // Same nullif rule as login_history. A ServerRecord whose id is still 0, such as one built
        // from JSON that only carries a url, gets NULL as its id.
        return "INSERT OR IGNORE INTO `server` (`id`,`url`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ServerRecord entity) {
        // The int id is widened to long because SupportSQLiteStatement binds integers only through
        // bindLong.
        statement.bindLong(1, entity.getId());
        if (entity.getUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUrl());
        }
      }
    };
    this.__insertAdapterOfLoginRecord_1 = new EntityInsertionAdapter<LoginRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `login_history` (`id`,`result`,`userID`,`timestamp`,`androidID`,`osVersion`,`deviceModel`,`appVersion`,`actionType`,`geoLatitude`,`geoLongitude`,`serverID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LoginRecord entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getResult() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getResult());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUserId());
        }
        statement.bindLong(4, entity.getTimestamp());
        if (entity.getDeviceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDeviceId());
        }
        if (entity.getOsVersion() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOsVersion());
        }
        if (entity.getDeviceModel() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDeviceModel());
        }
        if (entity.getAppVersion() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAppVersion());
        }
        if (entity.getActionType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getActionType());
        }
        statement.bindDouble(10, entity.getLatitude());
        statement.bindDouble(11, entity.getLongitude());
        statement.bindLong(12, entity.getServerId());
      }
    };
    this.__insertAdapterOfServerRecord_1 = new EntityInsertionAdapter<ServerRecord>(__db) {
      @Override
      public String createQuery() {
        // Differs from the server adapter above only in OR ABORT, which makes a conflicting row
        // raise an error.
        return "INSERT OR ABORT INTO `server` (`id`,`url`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ServerRecord entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUrl());
        }
      }
    };
    this.__deletionAdapterOfLoginRecord = new EntityDeletionOrUpdateAdapter<LoginRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `login_history` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LoginRecord entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfLoginRecord = new EntityDeletionOrUpdateAdapter<LoginRecord>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `login_history` SET `id` = ?,`result` = ?,`userID` = ?,`timestamp` = ?,`androidID` = ?,`osVersion` = ?,`deviceModel` = ?,`appVersion` = ?,`actionType` = ?,`geoLatitude` = ?,`geoLongitude` = ?,`serverID` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LoginRecord entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getResult() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getResult());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUserId());
        }
        statement.bindLong(4, entity.getTimestamp());
        if (entity.getDeviceId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDeviceId());
        }
        if (entity.getOsVersion() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getOsVersion());
        }
        if (entity.getDeviceModel() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDeviceModel());
        }
        if (entity.getAppVersion() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAppVersion());
        }
        if (entity.getActionType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getActionType());
        }
        statement.bindDouble(10, entity.getLatitude());
        statement.bindDouble(11, entity.getLongitude());
        statement.bindLong(12, entity.getServerId());
        statement.bindLong(13, entity.getId());
      }
    };
    this.__preparedStmtOfClearLogins = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM login_history";
        return _query;
      }
    };
    this.__preparedStmtOfClearServers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from server";
        return _query;
      }
    };
  }

  @Override
  public long insert(final LoginRecord record) {
    // Room's check that the call is not on the main thread. It throws there unless the database
    // was built to allow main-thread queries.
    __db.assertNotMainThread();
    // The insert is committed only if setTransactionSuccessful runs. An exception skips that call,
    // and endTransaction in finally then rolls the work back.
    __db.beginTransaction();
    try {
      // Returns the new row id. A skipped insert returns the value that insertAndReturnId gives for an ignored
      // row.
      final long _result = __insertAdapterOfLoginRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertServers(final List<ServerRecord> serverRecords) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction. With OR ABORT, a conflicting row raises an error,
      // so setTransactionSuccessful is never reached and the batch is not committed.
      __insertAdapterOfServerRecord_1.insert(serverRecords);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllServers() {
    __db.assertNotMainThread();
    // The statement is acquired before the transaction and released only after endTransaction. It
    // is therefore held until the delete is committed or rolled back, and only then handed back
    // for reuse by the next call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearServers.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of deleted rows, which this method discards.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearServers.release(_stmt);
    }
  }

  @Override
  public List<LoginRecord> findByServerId(final long serverId) {
    // SELECT * means the columns are found by name below, not by position. ORDER BY timestamp ASC
    // returns the oldest rows first: stored timestamps 300, 100, 200 come back as 100, 200, 300.
    final String _sql = "SELECT * from login_history where serverID = ? ORDER BY timestamp ASC";
    // Takes a pooled query object sized for one argument. It has to be released afterwards, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, serverId);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if a column is missing from the result set, so a renamed
      // column fails here instead of filling fields from the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "androidID");
      final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "osVersion");
      final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
      final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
      final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "actionType");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "geoLatitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "geoLongitude");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
      // Presized to the row count. When no row matches, the loop never runs and the method returns
      // an empty list, never null.
      final List<LoginRecord> _result = new ArrayList<LoginRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LoginRecord _item;
        _item = new LoginRecord();
        final long _tmpId;
        // Primitive columns are read without a NULL check. The string columns below are checked
        // with isNull first, so an SQL NULL becomes a null field.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpResult;
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _tmpResult = null;
        } else {
          _tmpResult = _cursor.getString(_cursorIndexOfResult);
        }
        _item.setResult(_tmpResult);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _item.setUserId(_tmpUserId);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        } else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _item.setDeviceId(_tmpDeviceId);
        final String _tmpOsVersion;
        if (_cursor.isNull(_cursorIndexOfOsVersion)) {
          _tmpOsVersion = null;
        } else {
          _tmpOsVersion = _cursor.getString(_cursorIndexOfOsVersion);
        }
        _item.setOsVersion(_tmpOsVersion);
        final String _tmpDeviceModel;
        if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
          _tmpDeviceModel = null;
        } else {
          _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
        }
        _item.setDeviceModel(_tmpDeviceModel);
        final String _tmpAppVersion;
        if (_cursor.isNull(_cursorIndexOfAppVersion)) {
          _tmpAppVersion = null;
        } else {
          _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
        }
        _item.setAppVersion(_tmpAppVersion);
        final String _tmpActionType;
        if (_cursor.isNull(_cursorIndexOfActionType)) {
          _tmpActionType = null;
        } else {
          _tmpActionType = _cursor.getString(_cursorIndexOfActionType);
        }
        _item.setActionType(_tmpActionType);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final long _tmpServerId;
        _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
        _item.setServerId(_tmpServerId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled statement is released, on a normal return and on an
      // exception alike.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long findServerIdByUrl(final String url) {
    // Returns only the id column. For example, if a row has id 3 and url "u", then calling with
    // "u" yields 3.
    final String _sql = "SELECT id from server where url = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null url binds NULL. Because url = NULL is never true in SQL, a null argument always ends
    // in the 0 result below.
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // Only the first row is read. The query has no ORDER BY, so it does not fix which row comes
      // first when several servers share a url.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // 0 means no row matched. The insert adapters never bind 0 as an id, because nullif turns
        // it into NULL.
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insertServer(final ServerRecord serverRecord) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Uses the OR IGNORE adapter, unlike insertServers, so a conflicting server row produces no
      // error.
      final long _result = __insertAdapterOfServerRecord.insertAndReturnId(serverRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByIds(final List<Long> ids) {
    __db.assertNotMainThread();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM login_history where id in (");
    // Adds one placeholder per id. For ids [4, 9, 12], the SQL becomes DELETE FROM login_history
    // where id in (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call because the placeholder count depends on the list size, so one
    // shared statement cannot serve every call.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Binds the ids in list order, starting at index 1. A null element binds NULL, which matches
    // no row in an IN list.
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The transaction begins only after binding. The delete then removes every listed id that
    // exists, or on failure it removes none.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<String> findAllUrls() {
    final String _sql = "SELECT url from server";
    // The query takes zero arguments, so nothing is bound before it runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column 0 is url, the only selected column. NULL urls are kept as null entries, so the list
      // length equals the number of server rows. With no ORDER BY, the order is whatever SQLite
      // returns.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every mapped field is a primitive or a String, which Room binds without type
  // converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
