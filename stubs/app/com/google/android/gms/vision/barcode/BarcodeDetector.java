// Stand-in for play-services-vision's com.google.android.gms.vision.barcode.BarcodeDetector (the
// vision library is not served and needs Google Play services). It keeps the formats asked for;
// reading codes out of a frame's pixels is not part of this stand-in yet (a decoder such as ZXing
// is to be handed the frames), so until then every frame yields no barcode.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public final class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        return new SparseArray<>();
    }

    /** The barcode formats this detector looks for, as a bit set. */
    public int getBarcodeFormats() {
        return formats;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
