package app.data;

/**
 * Login entry mapped both to JSON names via c_2 and to login_history columns in LoginDaoImpl. The
 * JSON names differ from the column names, for example device_id in JSON and androidID in the
 * table.
 */
public class LoginRecord {

    @d5.c_2("result")
    private String result;

    @d5.c_2("user_id")
    private String userId;

    @d5.c_2("timestamp")
    private long timestamp;

    @d5.c_2("device_id")
    private String deviceId;

    @d5.c_2("os_version")
    private String osVersion;

    @d5.c_2("device_model")
    private String deviceModel;

    @d5.c_2("app_version")
    private String appVersion;

    @d5.c_2("action_type")
    private String actionType;

    @d5.c_2("latitude")
    private double latitude;

    @d5.c_2("longitude")
    private double longitude;

    /**
     * Left out of JSON both ways, so a parsed record always has serverId 0 until it is set. It is
     * still stored as the serverID column.
     */
    @d5.a_2(deserialize = false, serialize = false)
    private long serverId;

    public String getActionType() {
        return this.actionType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public long getId() {
        return this.id;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getResult() {
        return this.result;
    }

    public long getServerId() {
        return this.serverId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setActionType(String value) {
        this.actionType = value;
    }

    public void setDeviceId(String value) {
        this.deviceId = value;
    }

    public void setAppVersion(String value) {
        this.appVersion = value;
    }

    public void setDeviceModel(String value) {
        this.deviceModel = value;
    }

    public void setLatitude(double value) {
        this.latitude = value;
    }

    public void setLongitude(double value) {
        this.longitude = value;
    }

    public void setId(long value) {
        this.id = value;
    }

    public void setOsVersion(String value) {
        this.osVersion = value;
    }

    public void setResult(String value) {
        this.result = value;
    }

    public void setServerId(long value) {
        this.serverId = value;
    }

    public void setTimestamp(long value) {
        this.timestamp = value;
    }

    public void setUserId(String value) {
        this.userId = value;
    }
    /**
     * Not annotated, so JSON reads and writes it by its own name. An id of 0 is stored as NULL on
     * insert, which lets the table assign the key.
     */
    private long id;
}
