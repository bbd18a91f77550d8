/*
 * Shows one location on a map. onCreateView reads the name, lat and lng arguments and requests the
 * child map asynchronously; once the map is ready, showLocation drops a red marker titled with the
 * name and moves the camera to it.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.belderen.wmsenshub_enterprise.R;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = MapFragment.class.getSimpleName();
    /**
     * The coordinate defaults apply only when the fragment has no arguments; with arguments, a
     * missing key replaces them with null.
     */
    private String lockName = "", latitude = "0.0", longitude = "0.0";
    private GoogleMap map;
    public MapFragment() {}

    private void showLocation() {
        LatLng coordinates;
        try {
            // A null or non-numeric string throws here and lands in the catch: a latitude of
            // "abc", for example, gives a NumberFormatException and no marker.
            coordinates = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            map.addMarker(new MarkerOptions()
                    .title(String.format("Lock Name: %s", lockName))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(coordinates));
            map.moveCamera(CameraUpdateFactory.newLatLng(coordinates));
            // The camera is first centred on the point, then animated to zoom level 16 at the same
            // point.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 16));
        } catch (Exception e) {
            // Invalid coordinates: the map is left without a marker
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_map, container, false);
        if (getArguments() != null) {
            lockName = getArguments().getString("name");
            latitude = getArguments().getString("lat");
            longitude = getArguments().getString("lng");
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);
        // onMapReady runs later, once the map exists; the cast above expects the layout's mapview
        // to hold a SupportMapFragment.
        mapFragment.getMapAsync(this);
        return fragmentView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        showLocation();
    }
}
