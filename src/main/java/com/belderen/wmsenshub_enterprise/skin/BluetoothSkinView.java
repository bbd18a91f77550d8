package com.belderen.wmsenshub_enterprise.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.belderen.wmsenshub_enterprise.App;

/**
 * Status banner of the lock list, shown while Bluetooth is switched off. Its text comes from the
 * layout; update() is called whenever that state may have changed.
 */
public class BluetoothSkinView extends AppCompatTextView {

    public BluetoothSkinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update() {
        setVisibility(!App.getInstance().isBluetoothEnabled() ? View.VISIBLE : View.GONE);
    }
}
