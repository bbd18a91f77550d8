package com.belderen.wmsenshub_enterprise.database;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import com.belderen.wmsenshub_enterprise.App;

import java.util.List;
import java.util.concurrent.Executor;

import app.data.LoginDao;
import app.data.LoginRecord;
import app.data.ServerRecord;

/**
 * The app's access to its local database: the servers offered on the login screen and the login
 * records kept until they are uploaded. Room runs no query on the main thread, so writes go to
 * Room's transaction executor, which runs them one at a time in the order they are made, and reads
 * come back as LiveData that Room refreshes whenever a table they read changes.
 */
public class SensehubRepository {

    private final SensehubDatabase database;
    private final LoginDao loginDao;
    private final Executor writeExecutor;

    public SensehubRepository(App app) {
        database = Room.databaseBuilder(app, SensehubDatabase.class, "sensehub.db").build();
        loginDao = database.loginDao();
        writeExecutor = database.getTransactionExecutor();
    }

    public LiveData<List<String>> getServerNames() {
        return database.getInvalidationTracker().createLiveData(new String[]{"server"}, false, loginDao::findAllUrls);
    }

    public void clearServers() {
        writeExecutor.execute(loginDao::deleteAllServers);
    }

    public void insertServers(List<ServerRecord> serverRecords) {
        writeExecutor.execute(() -> loginDao.insertServers(serverRecords));
    }

    public void insertServer(ServerRecord serverRecord) {
        writeExecutor.execute(() -> loginDao.insertServer(serverRecord));
    }

    /**
     * Stores the record under the id of its server, which is added first when it is new.
     */
    public void saveLoginRecord(LoginRecord record, String serverUrl) {
        writeExecutor.execute(() -> {
            long serverId = loginDao.findServerIdByUrl(serverUrl);
            if (serverId == 0) {
                ServerRecord server = new ServerRecord();
                server.setUrl(serverUrl);
                serverId = loginDao.insertServer(server);
            }
            record.setServerId(serverId);
            loginDao.insert(record);
        });
    }

    /**
     * The login records of one server, oldest first; an unknown server has none.
     */
    public LiveData<List<LoginRecord>> getLoginRecords(String serverUrl) {
        return database.getInvalidationTracker().createLiveData(new String[]{"login_history", "server"}, false,
                () -> loginDao.findByServerId(loginDao.findServerIdByUrl(serverUrl)));
    }

    /**
     * Drops the records that the server has accepted.
     */
    public void deleteLoginRecords(List<Long> ids) {
        writeExecutor.execute(() -> loginDao.deleteByIds(ids));
    }
}
