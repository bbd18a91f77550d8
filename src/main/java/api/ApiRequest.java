package api;

import com.google.gson.annotations.SerializedName;

/**
 * A request sent as one JSON value (the "json" parameter of ServerRequestTask): the action name
 * and the action's own data.
 */
public class ApiRequest {

    @SerializedName("action")
    private final String action;

    @SerializedName("data")
    private final Object data;

    public ApiRequest(String action, Object data) {
        this.action = action;
        this.data = data;
    }
}
