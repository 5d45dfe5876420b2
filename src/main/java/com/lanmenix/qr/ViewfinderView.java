/*
 * A Timer fires every 10 ms and posts invalidate to the UI thread, so onDraw runs continuously and
 * moves the scan line on each frame. The frame rectangle comes from the CameraManager, which must
 * be given through setCameraManager before anything is drawn. That rectangle is fetched once and
 * then cached. close cancels the timer and has to be called by the owner, because nothing in this
 * class stops it otherwise.
 */
package com.lanmenix.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This view is overlaid on top of the camera preview. It draws the viewfinder corners,
 * partial transparency outside the frame, a hint text and the scan line animation.
 */
public final class ViewfinderView extends View {

    private CameraManager cameraManager;
    private final Paint paint;
    private Rect frame;
    /**
     * Zero means the line has not been placed yet; onDraw then starts it at frame.top.
     */
    private int scanLineY = 0;
    private final int maskColor;
    private Context mContext;
    private Timer timer;
    private int cornerLength;

    /**
     * TimerTask.run executes on the Timer's background thread, so the redraw is posted to run on
     * the view's UI thread.
     */
    private class RefreshTask extends TimerTask {

        @Override
        public void run() {

            post(new Runnable() {
                @Override
                public void run() {

                    ViewfinderView.this.invalidate();
                }
            });
        }
    }

    /**
     * Draws four corner brackets of a square with side length, each arm cornerLength long;
     * horizontal arms extend by half the stroke width so they cover the vertical arms' stroke at
     * the corners.
     */
    private void drawCorners(Canvas canvas, Paint paint, int left, int top, int length) {

        paint.setColor(Color.rgb(3, 169, 244));
        int lineWidth = ApiHelper.dpToPx(mContext, 2.0F);
        paint.setStrokeWidth(lineWidth);
        // Halved after the stroke is set, so it becomes the overhang that lets each horizontal arm
        // cover the corner where it meets a vertical arm; a stroke of 6 px gives a 3 px overhang.
        lineWidth /= 2;

        canvas.drawLine(left - lineWidth, top, left + cornerLength, top, paint);
        canvas.drawLine(left, top, left, top + cornerLength, paint);

        canvas.drawLine(left + length - cornerLength, top,
                lineWidth + left + length, top, paint);
        canvas.drawLine(left + length, top, left + length, top + cornerLength, paint);

        canvas.drawLine(left, top + length, left, top + length - cornerLength, paint);
        canvas.drawLine(left - lineWidth, top + length,
                left + cornerLength, top + length, paint);

        canvas.drawLine(left + lineWidth + length, top + length,
                left + length - cornerLength, top + length, paint);
        canvas.drawLine(left + length, top + length,
                left + length, top + length - cornerLength, paint);
    }

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.mContext = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskColor = Color.parseColor("#60000000");
        TimerTask refreshTask = new RefreshTask();
        timer = new Timer();
        // Starts at once and repeats every 10 ms for the life of the view, until close cancels it.
        timer.schedule(refreshTask, 0, 10);

        cornerLength = ApiHelper.dpToPx(context, 15.0F);

    }

    public void close() {
        timer.cancel();
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (cameraManager == null) {
            return; // not ready yet
        }

        // Cached after the first non-null result, so later changes to the camera's framing
        // rectangle are not picked up.
        if (frame == null)
            frame = cameraManager.getFramingRect();

        if (frame == null) {
            return;
        }

        if (scanLineY == 0)
            scanLineY = frame.top;

        int width = getWidth();
        int height = getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The side and bottom strips start at frame.right + 1 and frame.bottom + 1, so the column
        // at frame.right and the row at frame.bottom stay unmasked.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // Passes frame.height() as the side length, so the corners form a square anchored at the
        // top-left even if the frame is wider than it is tall.
        drawCorners(canvas, paint, frame.left, frame.top, frame.height());

        paint.setColor(Color.rgb(200, 200, 200));

        paint.setTextSize(ApiHelper.spToPx(mContext, 14.0F));

        // Centers the hint horizontally by subtracting its measured width from the view width and
        // halving the rest.
        float scanMessageX = (width - paint.measureText(
                mContext.getString(R.string.please_put_qr_to_frame))) / 2;

        canvas.drawText(mContext.getString(R.string.please_put_qr_to_frame), scanMessageX,
                frame.bottom + ApiHelper.dpToPx(mContext, 30.0F), paint);

        paint.setColor(Color.rgb(3, 169, 244));
        paint.setStrokeWidth(ApiHelper.dpToPx(mContext, 1.0F));

        // Spans frame.height() pixels from the left edge, matching the square used for the
        // corners.
        canvas.drawLine(frame.left, scanLineY, frame.left +
                frame.height(), scanLineY, paint);

        // Moves three pixels per draw and wraps to the top on reaching the bottom. With top 200
        // and height 600 the line is drawn at 200, 203, …, 797, then 800 triggers the reset to
        // 200.
        if ((scanLineY += 3) >= frame.top + frame.height()) {
            scanLineY = frame.top;
        }
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

}
