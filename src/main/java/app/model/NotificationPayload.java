package app.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a STREAM push: a JSON object with the "stream_id" of the call and the "site_name"
 * it comes from. parse gives null when the body is not such an object or has no stream id; a
 * missing site name is empty.
 */
public class NotificationPayload {
    private final String streamId;
    private final String siteName;

    private NotificationPayload(String streamId, String siteName) {
        this.streamId = streamId;
        this.siteName = siteName;
    }

    public static NotificationPayload parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONObject body = new JSONObject(data);
            String streamId = body.optString("stream_id", "");
            if (TextUtils.isEmpty(streamId)) {
                return null;
            }
            return new NotificationPayload(streamId, body.optString("site_name", ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getStreamId() {
        return streamId;
    }

    public String getSiteName() {
        return siteName;
    }
}
