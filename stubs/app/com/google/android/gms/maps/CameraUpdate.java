// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (play-services-maps is not
// served): a move of the camera, worked out against the camera it starts from.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition from);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition from) {
        return move.apply(from);
    }
}
