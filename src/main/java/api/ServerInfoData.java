package api;

import com.google.gson.annotations.SerializedName;

/**
 * The "data" part of ServerInfoResponse: the request status ("success") and the server time in
 * Unix seconds, as text.
 */
public class ServerInfoData {

    @SerializedName("status")
    private String status;

    @SerializedName("server_time")
    private String serverTime;

    public String getStatus() {
        return status;
    }

    public String getServerTime() {
        return serverTime;
    }
}
