/*
 * Holds the crop frame in view pixels and maps it back to bitmap pixels through a single scale
 * factor. Every setter and onSizeChanged calls layoutFrame, which does nothing until both a bitmap
 * and a non-zero size exist; it then fits the image, centres the frame and redraws. onDraw shades
 * the four bands around the frame, and onTouchEvent moves the frame by the finger's delta.
 * getCroppedImage divides by scale to cut the bitmap. Without a fixed ratio the frame equals the
 * image rectangle, so dragging moves it by zero.
 */
package com.telbevan.screenedgelighthemeapp.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted inside the view with a crop frame over it. With a fixed aspect ratio the
 * frame keeps width : height equal to the given values, starts as the largest such frame centred
 * on the image and is dragged to move it, never past the image's edges.
 */
public class CropBg extends View {
    private Bitmap bitmap;
    private float aspectX = 1, aspectY = 1;
    private boolean fixedAspectRatio;
    /** Where the bitmap is drawn, in view pixels. */
    private final RectF imageRect = new RectF();
    /** The crop frame, in view pixels. */
    private final RectF frame = new RectF();
    /**
     * View pixels per bitmap pixel, set by layoutFrame; getCroppedImage divides by it.
     */
    private float scale = 1;
    /**
     * Last touch position, so each move is measured from the previous event.
     */
    private float lastX, lastY;
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropBg(Context context) {
        this(context, null);
    }

    public CropBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutFrame();
    }

    public void setAspectRatio(float aspectX, float aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        layoutFrame();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        layoutFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutFrame();
    }

    /** Fits the image inside the view and puts the largest frame of the ratio at its centre. */
    private void layoutFrame() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // Example: a 1000x1000 view and an 800x400 bitmap give min(1.25, 2.5) = 1.25, so the image
        // is drawn 1000x500 from y = 250 to 750.
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
        float frameW = w, frameH = h;
        if (fixedAspectRatio) {
            // Example: an image drawn 1000x500 with ratio 9:16 has 2 > 0.5625, so the frame
            // becomes 500 * 9 / 16 = 281.25 wide and stays 500 high.
            if (w / h > aspectX / aspectY) frameW = h * aspectX / aspectY;
            else frameH = w * aspectY / aspectX;
        }
        frame.set(imageRect.centerX() - frameW / 2f, imageRect.centerY() - frameH / 2f,
                imageRect.centerX() + frameW / 2f, imageRect.centerY() + frameH / 2f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Dim the image outside the frame.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The move is clamped so that the frame stays on the image.
            float dx = Math.max(imageRect.left - frame.left, Math.min(event.getX() - lastX, imageRect.right - frame.right));
            float dy = Math.max(imageRect.top - frame.top, Math.min(event.getY() - lastY, imageRect.bottom - frame.bottom));
            frame.offset(dx, dy);
            invalidate();
        }
        // Updated for every action, including ACTION_DOWN, so the first move of a drag is measured
        // from where the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** The image's own pixels under the frame. */
    public Bitmap getCroppedImage() {
        // Needs a bitmap and the scale from layoutFrame. Offsets are rounded to whole bitmap
        // pixels and kept at or above 0.
        int x = Math.max(0, Math.round((frame.left - imageRect.left) / scale));
        int y = Math.max(0, Math.round((frame.top - imageRect.top) / scale));
        // Rounding could carry x + w past the bitmap, so the width is capped at what remains and
        // kept at least 1. Example: 281.25 view pixels at scale 1.25 is 225 bitmap pixels.
        int w = Math.max(1, Math.min(bitmap.getWidth() - x, Math.round(frame.width() / scale)));
        int h = Math.max(1, Math.min(bitmap.getHeight() - y, Math.round(frame.height() / scale)));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }
}
