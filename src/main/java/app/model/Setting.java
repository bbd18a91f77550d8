package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * One alert that comes with the user's settings: when it was raised, its text, and its type
 * ("success", "warning", "danger", "metal" or other), which picks the card colour.
 */
public class Setting {

    @SerializedName("time")
    private String time;

    @SerializedName("message")
    private String message;

    @SerializedName("type")
    private String type;

    public String getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }
}
