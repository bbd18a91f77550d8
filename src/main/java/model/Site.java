package model;

/**
 * One site of the sites map, as the server sends it: every field is kept as text, the coordinates
 * too, and they are parsed only when the marker is drawn.
 */
public class Site {
    private String siteId;
    private String name;
    private String latitude;
    private String longitude;
    private String region;

    public Site() {
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
