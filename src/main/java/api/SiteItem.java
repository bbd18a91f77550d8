package api;

import com.google.gson.annotations.SerializedName;

/**
 * One site of the "fetch_geo_sites" reply: its id, name, centre and radius in metres. ControlActivity
 * also adds an "Adhoc" entry with id -1.
 */
public class SiteItem {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("radius")
    private double radius;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }
}
