package api;

import com.google.gson.annotations.SerializedName;

import app.data.LoginRecord;

/**
 * Data of the "logout" request: the logout itself, as a login history record.
 */
public class LogoutPayload {

    @SerializedName("login_history")
    private final LoginRecord record;

    public LogoutPayload(LoginRecord record) {
        this.record = record;
    }
}
