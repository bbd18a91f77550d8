package model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The server's {"result":{"status":...}} reply, as api.SiteListResponse reads it, with a parse
 * step for the stream-call screen. parse gives null for a reply that is empty or not that JSON.
 */
public class SiteListResponse extends api.SiteListResponse {

    public SiteListResponse parse(String json) {
        try {
            return new Gson().fromJson(json, SiteListResponse.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
