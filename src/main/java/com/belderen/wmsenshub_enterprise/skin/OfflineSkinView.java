package com.belderen.wmsenshub_enterprise.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.belderen.wmsenshub_enterprise.App;

/**
 * Status banner of the lock list, shown while the server cannot be reached. Its text comes from
 * the layout; update() is called whenever that state may have changed.
 */
public class OfflineSkinView extends AppCompatTextView {

    public OfflineSkinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update() {
        setVisibility(!App.getInstance().isServerReachable() ? View.VISIBLE : View.GONE);
    }
}
