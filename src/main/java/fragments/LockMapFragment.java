package fragments;

import app.fragment.MapFragment;

/**
 * The lock map under the name the lock details screen uses: one lock's marker from the "name",
 * "lat" and "lng" arguments, as MapFragment draws it.
 */
public class LockMapFragment extends MapFragment {
}
