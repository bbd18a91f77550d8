package com.belderen.wmsenshub_enterprise.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import app.data.LoginDao;
import app.data.LoginRecord;
import app.data.ServerRecord;

/**
 * The app's local database: the login_history and server tables that LoginDao reads and writes.
 * Room.databaseBuilder finds its implementation, SensehubDatabase_Impl, by name.
 */
@Database(entities = {LoginRecord.class, ServerRecord.class}, version = 1, exportSchema = false)
public abstract class SensehubDatabase extends RoomDatabase {

    public abstract LoginDao loginDao();
}
