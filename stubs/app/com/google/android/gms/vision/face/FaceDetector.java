// Stand-in for play-services-vision's com.google.android.gms.vision.face.FaceDetector (the vision
// library is not served and needs Google Play services). Faces are found with the platform's
// android.media.FaceDetector; a face keeps its id from frame to frame while its centre stays
// within one face width of where it was.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/**
 * Does not override isOperational, so it is always true here, where the library's face detector
 * reports false until its native files are available.
 */
public final class FaceDetector extends Detector<Face> {
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int ALL_CLASSIFICATIONS = 1;
    private static final int MAX_FACES = 8;

    private SparseArray<Face> previous = new SparseArray<>();
    private int nextId;

    private FaceDetector() {
    }

    @Override
    public synchronized SparseArray<Face> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        Bitmap source = frame.getBitmap();
        // The platform detector needs an RGB_565 bitmap of even width.
        int width = source.getWidth() & ~1;
        if (width == 0 || source.getHeight() == 0) {
            return new SparseArray<>();
        }
        Bitmap image = Bitmap.createBitmap(source, 0, 0, width, source.getHeight()).copy(Bitmap.Config.RGB_565, false);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, image.getHeight(), MAX_FACES).findFaces(image, found);
        SparseArray<Face> faces = new SparseArray<>();
        for (int i = 0; i < count; i++) {
            if (found[i] == null) {
                continue;
            }
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            // The eyes are about a third of the face width apart.
            float size = found[i].eyesDistance() * 3.0f;
            int id = matchPrevious(mid, size);
            faces.put(id, new Face(id, new PointF(mid.x - size / 2, mid.y - size / 2), size, size));
        }
        previous = faces;
        return faces;
    }

    private int matchPrevious(PointF mid, float size) {
        for (int i = 0; i < previous.size(); i++) {
            Face face = previous.valueAt(i);
            float dx = face.getPosition().x + face.getWidth() / 2 - mid.x;
            float dy = face.getPosition().y + face.getHeight() / 2 - mid.y;
            if (Math.hypot(dx, dy) < size) {
                return previous.keyAt(i);
            }
        }
        return nextId++;
    }

    public static class Builder {
        private int landmarkType = NO_LANDMARKS;
        private int classificationType = NO_CLASSIFICATIONS;

        public Builder(Context context) {
        }

        public Builder setLandmarkType(int landmarkType) {
            if (landmarkType != NO_LANDMARKS && landmarkType != ALL_LANDMARKS) {
                throw new IllegalArgumentException("Invalid landmark type: " + landmarkType);
            }
            this.landmarkType = landmarkType;
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            if (classificationType != NO_CLASSIFICATIONS && classificationType != ALL_CLASSIFICATIONS) {
                throw new IllegalArgumentException("Invalid classification type: " + classificationType);
            }
            this.classificationType = classificationType;
            return this;
        }

        public FaceDetector build() {
            // The landmark and classification settings go unused, so faces here carry none of the
            // landmarks or classification values that the library adds when asked.
            return new FaceDetector();
        }
    }
}
