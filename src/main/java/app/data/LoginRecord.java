/*
 * Holds one login event. Gson fills it from JSON, and LoginDaoImpl moves it to and from the
 * login_history table through getters and setters, so both mappings depend on these accessors.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Login entry mapped both to JSON names via SerializedName and to login_history columns in LoginDaoImpl. The
 * JSON names differ from the column names, for example device_id in JSON and androidID in the
 * table.
 */
public class LoginRecord {

    @SerializedName("result")
    private String result;

    @SerializedName("user_id")
    private String userId;

    /**
     * This field is the sort key for findByServerId, which returns rows in ascending timestamp
     * order.
     */
    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("os_version")
    private String osVersion;

    @SerializedName("device_model")
    private String deviceModel;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("action_type")
    private String actionType;

    /**
     * The coordinates are primitive doubles. A missing value is therefore 0.0 rather than null,
     * and a value is always bound to geoLatitude and geoLongitude.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    /**
     * Expose with both flags false only takes effect when the Gson instance is built to honor
     * Expose. Otherwise this field is serialized under its field name like the others. It holds
     * the server row id stored in the serverID column.
     */
    @Expose(deserialize = false, serialize = false)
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
     * Has no SerializedName, so Gson uses the field name id. On insert, an id of 0 is bound as
     * NULL, and the table then assigns the key.
     */
    private long id;
}
