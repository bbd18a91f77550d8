package com.belderen.wmsenshub_enterprise.skin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.face.Face;

/**
 * A box around one tracked face. Updating the face puts the box on its overlay and redraws it;
 * removing it from the overlay hides it until the next update.
 */
public class FaceGraphic extends GraphicOverlay.Graphic {
    private static final float BOX_STROKE_WIDTH = 5.0f;

    private final Paint boxPaint;
    private volatile Face face;
    private int faceId;

    public FaceGraphic(GraphicOverlay overlay) {
        super(overlay);
        boxPaint = new Paint();
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
    }

    public void setId(int id) {
        faceId = id;
    }

    public int getId() {
        return faceId;
    }

    public void updateFace(Face face) {
        this.face = face;
        getOverlay().add(this);
    }

    @Override
    public void draw(Canvas canvas) {
        Face current = face;
        if (current == null) {
            return;
        }
        float centerX = translateX(current.getPosition().x + current.getWidth() / 2);
        float centerY = translateY(current.getPosition().y + current.getHeight() / 2);
        float halfWidth = scaleX(current.getWidth() / 2);
        float halfHeight = scaleY(current.getHeight() / 2);
        canvas.drawRect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, boxPaint);
    }
}
