package api;

import com.google.gson.annotations.SerializedName;

/**
 * One stored login record as uploaded by UploadService. The JSON names are those of LoginRecord;
 * id is the local row id, which the upload uses to delete the rows the server has taken.
 */
public class LoginHistoryItem {

    @SerializedName("id")
    private long id;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("result")
    private String result;

    @SerializedName("os_version")
    private String osVersion;

    @SerializedName("device_model")
    private String deviceModel;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("action_type")
    private String actionType;

    @SerializedName("user_id")
    private String userId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
