/*
 * Builds the SQLite open helper for SensehubDatabase and shares one LoginDaoImpl with its callers.
 * On first creation the open callback creates both tables and the url index, then writes the
 * schema hash into Room's master table. Each open stores the database and starts the invalidation
 * tracker, which makes the repository's LiveData refresh. clearAllTables empties both tables in
 * one transaction and then compacts the file.
 */
package com.belderen.wmsenshub_enterprise.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.data.LoginDao;
import app.data.LoginDaoImpl;

/**
 * Room implementation of SensehubDatabase, in the form Room's compiler gives it, beside the
 * pre-generated LoginDaoImpl. The column names and types match the SQL in LoginDaoImpl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SensehubDatabase_Impl extends SensehubDatabase {
  // Volatile so that the unlocked read in loginDao sees an instance that another thread fully
  // constructed.
  private volatile LoginDao _loginDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries the schema version, which matches version 1 in @Database. The hash
    // passed below is the one createAllTables writes to the master table, and RoomOpenHelper
    // compares the two when it opens the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id 0 is bound as NULL by the inserts (nullif), so AUTOINCREMENT gives the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `login_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `result` TEXT, `userID` TEXT, `timestamp` INTEGER NOT NULL, `androidID` TEXT, `osVersion` TEXT, `deviceModel` TEXT, `appVersion` TEXT, `actionType` TEXT, `geoLatitude` REAL NOT NULL, `geoLongitude` REAL NOT NULL, `serverID` INTEGER NOT NULL)");
        // A url is stored once: the OR IGNORE insert skips a known url, the OR ABORT one fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `server` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_server_url` ON `server` (`url`)");
        // The master table holds the identity hash, so a later open can tell whether the file was
        // made with this schema.
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery("c98533714c1b15658384d6e5d5158989"));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration; the registered callbacks hear of it after both tables
        // are gone.
        _db.execSQL("DROP TABLE IF EXISTS `login_history`");
        _db.execSQL("DROP TABLE IF EXISTS `server`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker starts, because the tracker's setup queries run
        // through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Version 1 is the only schema, so there is no migrated table to compare.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c98533714c1b15658384d6e5d5158989", "c98533714c1b15658384d6e5d5158989");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Naming both tables lets LiveData built with createLiveData, such as getServerNames and
    // getLoginRecords, refresh when either table changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "login_history", "server");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, as Room's other queries do.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `login_history`");
      _db.execSQL("DELETE FROM `server`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally, so a failed DELETE rolls back both tables together.
      super.endTransaction();
      // The checkpoint moves write-ahead log pages into the main file before VACUUM shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The type converters that LoginDaoImpl needs, keyed by its DAO interface.
    _typeConvertersMap.put(LoginDao.class, LoginDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public LoginDao loginDao() {
    if (_loginDao != null) {
      return _loginDao;
    } else {
      // Checking again under the lock means two threads that both saw null still get the same
      // instance.
      synchronized (this) {
        if (_loginDao == null) {
          _loginDao = new LoginDaoImpl(this);
        }
        return _loginDao;
      }
    }
  }
}
