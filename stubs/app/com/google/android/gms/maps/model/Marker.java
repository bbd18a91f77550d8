// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (play-services-maps is not
// served): one marker on a GoogleMap stand-in; at most one info window is open per map.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map side of a marker: which marker of the map has its info window open. */
    public interface Host {
        Marker getInfoWindowMarker();
        void setInfoWindowMarker(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(Host host, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be specified.");
        }
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        host.setInfoWindowMarker(this);
    }

    public void hideInfoWindow() {
        if (host.getInfoWindowMarker() == this) {
            host.setInfoWindowMarker(null);
        }
    }

    public boolean isInfoWindowShown() {
        return host.getInfoWindowMarker() == this;
    }
}
