package api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Server reply to "fetch_geo_sites", read with Gson in ControlActivity:
 * {"result":{"status":"success"},"sites":[...]}. A reply without "sites" gives an empty list.
 */
public class SiteListResponse {

    @SerializedName("result")
    private Result result;

    @SerializedName("sites")
    private List<SiteItem> sites = new ArrayList<>();

    public Result getResult() {
        return result;
    }

    public List<SiteItem> getSites() {
        return sites;
    }

    public static class Result {

        @SerializedName("status")
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
