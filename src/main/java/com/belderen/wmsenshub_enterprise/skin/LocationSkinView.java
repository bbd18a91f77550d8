package com.belderen.wmsenshub_enterprise.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.comms.LocationUtils;

/**
 * Status banner of the lock list, shown while location is switched off or not permitted. Its text
 * comes from the layout; update() is called whenever that state may have changed.
 */
public class LocationSkinView extends AppCompatTextView {

    public LocationSkinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update() {
        setVisibility(!LocationUtils.isLocationEnabled() ? View.VISIBLE : View.GONE);
    }
}
