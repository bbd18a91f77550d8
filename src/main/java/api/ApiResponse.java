package api;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply to a JSON request; status is "success" when the server took the request.
 */
public class ApiResponse {

    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
