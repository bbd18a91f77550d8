/*
 * Holds one server row: a url read from JSON, plus an int id that LoginDaoImpl binds as long.
 */
package app.data;

import com.google.gson.annotations.SerializedName;

public class ServerRecord {

    @SerializedName("url")
    private String url;
    public int getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    private int id;
}
