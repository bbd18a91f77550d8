// Stand-in for play-services-vision's com.google.android.gms.vision.Frame (the vision library is
// not served and needs Google Play services): one camera image given to a Detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private final Bitmap bitmap;
    private final int id;
    private final long timestampMillis;

    private Frame(Bitmap bitmap, int id, long timestampMillis) {
        this.bitmap = bitmap;
        this.id = id;
        this.timestampMillis = timestampMillis;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getId() {
        return id;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    /**
     * Only a Bitmap can be given here; the library's Builder can also take raw image data and a
     * rotation.
     */
    public static class Builder {
        private Bitmap bitmap;
        private int id;
        private long timestampMillis;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            this.timestampMillis = timestampMillis;
            return this;
        }

        public Frame build() {
            if (bitmap == null) {
                throw new IllegalStateException("Missing image data.  Call setBitmap to specify the image");
            }
            return new Frame(bitmap, id, timestampMillis);
        }
    }
}
