// Stand-in for play-services-vision's com.google.android.gms.vision.face.Face (the vision library
// is not served): one face found in a frame, as the box around it in frame pixels.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final int id;
    private final PointF position;
    private final float width;
    private final float height;

    public Face(int id, PointF position, float width, float height) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    /** The top-left corner of the face's box. */
    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
