/*
 * Draws the scan overlay: four translucent bands around the rectangle from
 * CameraManager.getFramingRect and a 4-pixel border on that rectangle; drawViewfinder only
 * invalidates the view, so onDraw runs again.
 */
package kr.co.alrotor.ts.ktqr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the preview outside the framing rectangle and draws the rectangle's border.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setCameraManager has been called.
        if (cameraManager == null) {
            return;
        }
        // The rectangle is in display pixels, so it lines up only when this view fills the
        // display.
        Rect frame = cameraManager.getFramingRect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // The top and bottom bands span the full width, and the side strips cover only the rows
        // between frame.top and frame.bottom, so no area is darkened twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(0xFFF3891B);
        canvas.drawRect(frame, paint);
    }
}
