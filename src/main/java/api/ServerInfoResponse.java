package api;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply to "server_info" and "last_operation_check", read with Gson in ControlActivity.
 * lastUserId is the user who operated the lock last (null when nobody has), userCount the number
 * of users still checked in on the site.
 */
public class ServerInfoResponse {

    @SerializedName("data")
    private ServerInfoData data;

    @SerializedName("last_user_id")
    private String lastUserId;

    @SerializedName("user_count")
    private int userCount;

    public ServerInfoData getData() {
        return data;
    }

    public String getLastUserId() {
        return lastUserId;
    }

    public int getUserCount() {
        return userCount;
    }
}
