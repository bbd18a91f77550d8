package app.data;

import android.database.Cursor;

import androidx.room.f0_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import q0.f_2;
import q0.g_2;
import q0.l_2;
import q0.m_2;

import t0.k_2;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class LoginDaoImpl implements LoginDao {
  private final f0_2 __db;

  private final g_2<LoginRecord> __insertAdapterOfLoginRecord;

  private final g_2<ServerRecord> __insertAdapterOfServerRecord;

  private final g_2<LoginRecord> __insertAdapterOfLoginRecord_1;

  private final g_2<ServerRecord> __insertAdapterOfServerRecord_1;

  private final f_2<LoginRecord> __deletionAdapterOfLoginRecord;

  private final f_2<LoginRecord> __updateAdapterOfLoginRecord;

  private final m_2 __preparedStmtOfClearLogins;

  private final m_2 __preparedStmtOfClearServers;

  // Builds one adapter or statement per SQL text. Only some of them are used by the methods below.
  public LoginDaoImpl(final f0_2 __db) {
    this.__db = __db;
    this.__insertAdapterOfLoginRecord = new g_2<LoginRecord>(__db) {
      @Override
      public String d() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new record gets a generated key. With OR
        // IGNORE, a row that conflicts is skipped and not raised as an error.
        return "INSERT OR IGNORE INTO `login_history` (`id`,`result`,`userID`,`timestamp`,`androidID`,`osVersion`,`deviceModel`,`appVersion`,`actionType`,`geoLatitude`,`geoLongitude`,`serverID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(final k_2 statement, final LoginRecord entity) {
        // Binding order must match the column list above, position by position, from 1 to 12.
        // Adding a column means adding it in both places.
        statement.h0(1, entity.getId());
        if (entity.getResult() == null) {
          statement.O(2);
        } else {
          statement.x(2, entity.getResult());
        }
        if (entity.getUserId() == null) {
          statement.O(3);
        } else {
          statement.x(3, entity.getUserId());
        }
        statement.h0(4, entity.getTimestamp());
        if (entity.getDeviceId() == null) {
          statement.O(5);
        } else {
          statement.x(5, entity.getDeviceId());
        }
        if (entity.getOsVersion() == null) {
          statement.O(6);
        } else {
          statement.x(6, entity.getOsVersion());
        }
        if (entity.getDeviceModel() == null) {
          statement.O(7);
        } else {
          statement.x(7, entity.getDeviceModel());
        }
        if (entity.getAppVersion() == null) {
          statement.O(8);
        } else {
          statement.x(8, entity.getAppVersion());
        }
        if (entity.getActionType() == null) {
          statement.O(9);
        } else {
          statement.x(9, entity.getActionType());
        }
        // Latitude and longitude are primitives, so they are always bound. A missing location is
        // stored as 0.0, not NULL.
        statement.Q(10, entity.getLatitude());
        statement.Q(11, entity.getLongitude());
        statement.h0(12, entity.getServerId());
      }
    };
    this.__insertAdapterOfServerRecord = new g_2<ServerRecord>(__db) {
      @Override
      public String d() {
        // An id of 0 becomes NULL here too. Conflicting rows are silently skipped.
        return "INSERT OR IGNORE INTO `server` (`id`,`url`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void g(final k_2 statement, final ServerRecord entity) {
        statement.h0(1, entity.getId());
        if (entity.getUrl() == null) {
          statement.O(2);
        } else {
          statement.x(2, entity.getUrl());
        }
      }
    };
    this.__insertAdapterOfLoginRecord_1 = new g_2<LoginRecord>(__db) {
      @Override
      public String d() {
        // Same as the OR IGNORE insert, except that a conflict aborts the statement.
        return "INSERT OR ABORT INTO `login_history` (`id`,`result`,`userID`,`timestamp`,`androidID`,`osVersion`,`deviceModel`,`appVersion`,`actionType`,`geoLatitude`,`geoLongitude`,`serverID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(final k_2 statement, final LoginRecord entity) {
        statement.h0(1, entity.getId());
        if (entity.getResult() == null) {
          statement.O(2);
        } else {
          statement.x(2, entity.getResult());
        }
        if (entity.getUserId() == null) {
          statement.O(3);
        } else {
          statement.x(3, entity.getUserId());
        }
        statement.h0(4, entity.getTimestamp());
        if (entity.getDeviceId() == null) {
          statement.O(5);
        } else {
          statement.x(5, entity.getDeviceId());
        }
        if (entity.getOsVersion() == null) {
          statement.O(6);
        } else {
          statement.x(6, entity.getOsVersion());
        }
        if (entity.getDeviceModel() == null) {
          statement.O(7);
        } else {
          statement.x(7, entity.getDeviceModel());
        }
        if (entity.getAppVersion() == null) {
          statement.O(8);
        } else {
          statement.x(8, entity.getAppVersion());
        }
        if (entity.getActionType() == null) {
          statement.O(9);
        } else {
          statement.x(9, entity.getActionType());
        }
        statement.Q(10, entity.getLatitude());
        statement.Q(11, entity.getLongitude());
        statement.h0(12, entity.getServerId());
      }
    };
    this.__insertAdapterOfServerRecord_1 = new g_2<ServerRecord>(__db) {
      @Override
      public String d() {
        return "INSERT OR ABORT INTO `server` (`id`,`url`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void g(final k_2 statement, final ServerRecord entity) {
        statement.h0(1, entity.getId());
        if (entity.getUrl() == null) {
          statement.O(2);
        } else {
          statement.x(2, entity.getUrl());
        }
      }
    };
    this.__deletionAdapterOfLoginRecord = new f_2<LoginRecord>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `login_history` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfLoginRecord = new f_2<LoginRecord>(__db) {
      @Override
      public String d() {
        // The last placeholder, number 13, is the WHERE id. The SET list uses positions 1 to 12.
        return "UPDATE OR ABORT `login_history` SET `id` = ?,`result` = ?,`userID` = ?,`timestamp` = ?,`androidID` = ?,`osVersion` = ?,`deviceModel` = ?,`appVersion` = ?,`actionType` = ?,`geoLatitude` = ?,`geoLongitude` = ?,`serverID` = ? WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfClearLogins = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM login_history";
        return _query;
      }
    };
    this.__preparedStmtOfClearServers = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE from server";
        return _query;
      }
    };
  }

  @Override
  public long insert(final LoginRecord record) {
    __db.d();
    __db.e();
    try {
      // Returns the new row id. A skipped insert returns the value that g_2.i gives for an ignored
      // row.
      final long _result = __insertAdapterOfLoginRecord.i(record);
      __db.A();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public void insertServers(final List<ServerRecord> serverRecords) {
    __db.d();
    __db.e();
    try {
      // The whole list goes in one transaction. With OR ABORT, a conflicting row raises an error,
      // so A is never reached and the batch is not committed.
      __insertAdapterOfServerRecord_1.h(serverRecords);
      __db.A();
    } finally {
      __db.i();
    }
  }

  // Clears only the server table. login_history rows are left as they are, even though they
  // reference server ids.
  @Override
  public void deleteAll() {
    __db.d();
    // The pooled statement is taken before the transaction starts and handed back in finally, even
    // if execution throws.
    final k_2 _stmt = __preparedStmtOfClearServers.a();
    __db.e();
    try {
      _stmt.E();
      __db.A();
    } finally {
      __db.i();
      __preparedStmtOfClearServers.f(_stmt);
    }
  }

  @Override
  public List<LoginRecord> findByServerId(final long serverId) {
    // Ordered oldest first by timestamp. Rows with equal timestamps have no defined order among
    // themselves.
    final String _sql = "SELECT * from login_history where serverID = ? ORDER BY timestamp ASC";
    final l_2 _statement = l_2.c(_sql, 1);
    int _argIndex = 1;
    _statement.h0(_argIndex, serverId);
    __db.d();
    final Cursor _cursor = s0.c_2.b(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so their positions in SELECT * do not matter. The names
      // used are the table names, such as androidID, not the field names.
      final int _cursorIndexOfId = s0.b_2.e(_cursor, "id");
      final int _cursorIndexOfResult = s0.b_2.e(_cursor, "result");
      final int _cursorIndexOfUserId = s0.b_2.e(_cursor, "userID");
      final int _cursorIndexOfTimestamp = s0.b_2.e(_cursor, "timestamp");
      final int _cursorIndexOfDeviceId = s0.b_2.e(_cursor, "androidID");
      final int _cursorIndexOfOsVersion = s0.b_2.e(_cursor, "osVersion");
      final int _cursorIndexOfDeviceModel = s0.b_2.e(_cursor, "deviceModel");
      final int _cursorIndexOfAppVersion = s0.b_2.e(_cursor, "appVersion");
      final int _cursorIndexOfActionType = s0.b_2.e(_cursor, "actionType");
      final int _cursorIndexOfLatitude = s0.b_2.e(_cursor, "geoLatitude");
      final int _cursorIndexOfLongitude = s0.b_2.e(_cursor, "geoLongitude");
      final int _cursorIndexOfServerId = s0.b_2.e(_cursor, "serverID");
      // getCount sizes the list up front. An empty result gives an empty list, not null.
      final List<LoginRecord> _result = new ArrayList<LoginRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LoginRecord _item;
        _item = new LoginRecord();
        final long _tmpId;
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
      _cursor.close();
      _statement.f();
    }
  }

  @Override
  public long findServerIdByUrl(final String url) {
    final String _sql = "SELECT id from server where url = ?";
    final l_2 _statement = l_2.c(_sql, 1);
    int _argIndex = 1;
    // A null url binds NULL. Since url = NULL never matches, the result is then always 0.
    if (url == null) {
      _statement.O(_argIndex);
    } else {
      _statement.x(_argIndex, url);
    }
    __db.d();
    final Cursor _cursor = s0.c_2.b(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // No match is reported as 0, which the insert SQL also treats as "no id".
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.f();
    }
  }

  @Override
  public long insertServer(final ServerRecord serverRecord) {
    __db.d();
    __db.e();
    try {
      // Uses the OR IGNORE adapter, so inserting a duplicate does not throw.
      final long _result = __insertAdapterOfServerRecord.i(serverRecord);
      __db.A();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public void deleteByIds(final List<Long> ids) {
    __db.d();
    // The placeholder count equals ids.size(). For example, 3 ids give "in (?,?,?)". An empty list
    // gives "in ()".
    final StringBuilder _stringBuilder = s0.f_2.b();
    _stringBuilder.append("DELETE FROM login_history where id in (");
    s0.f_2.a(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final k_2 _stmt = __db.f(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      // Null entries bind NULL and match no row. The position still advances, so later ids stay
      // aligned with their placeholders.
      if (_item == null) {
        _stmt.O(_argIndex);
      } else {
        _stmt.h0(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is compiled and bound before the transaction, then run inside it.
    __db.e();
    try {
      _stmt.E();
      __db.A();
    } finally {
      __db.i();
    }
  }

  @Override
  public List<String> findAllUrls() {
    final String _sql = "SELECT url from server";
    // The statement has no arguments, so it takes 0 bind slots.
    final l_2 _statement = l_2.c(_sql, 0);
    __db.d();
    final Cursor _cursor = s0.c_2.b(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // A NULL url in the table comes back as a null element in the list.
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
      _statement.f();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
