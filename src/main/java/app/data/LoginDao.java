/*
 * Declares the storage operations for login history rows and server rows: inserts, lookups by
 * server id or URL, and deletions by id or in bulk.
 */
package app.data;

import java.util.List;

public interface LoginDao {

    long insert(LoginRecord record);

    List<LoginRecord> findByServerId(long serverId);

    void deleteAllServers();

    void insertServers(List<ServerRecord> serverRecords);

    long findServerIdByUrl(String url);

    long insertServer(ServerRecord serverRecord);

    List<String> findAllUrls();

    void deleteByIds(List<Long> ids);
}
