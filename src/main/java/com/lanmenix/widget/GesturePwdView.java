package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.api.ApiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pattern. The points are numbered 0-8 row by row, and a drawing is reported as the
 * string of its point numbers in the order they were touched, e.g. "03678".
 * <p>
 * States (setValidationStatus): 1001 draw a new gesture, 1002 draw it again to confirm (entered
 * by the view itself), 1003 verify against the original password.
 * Results (onGestureFinish): 1002 first drawing accepted, 1004 match, 1005 mismatch, 1006 too
 * few points, 1007 the confirmation differs from the first drawing, 1008 new gesture confirmed.
 */
public class GesturePwdView extends View {

    public interface OnGestureFinishListener {
        void onGestureFinish(int status, String passwordShape,
                             List<Integer> passwordPointIndexList);
    }

    private static final int MIN_POINTS = 4;

    private OnGestureFinishListener gestureFinishListener;
    private int validationStatus = 1001;
    private String originalPwd;
    // The first drawing while a new gesture is set, compared with the confirmation
    private String firstPwd;
    private final List<Integer> selectedPoints = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawing = false;
    private float touchX;
    private float touchY;

    public GesturePwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(ApiHelper.dpToPx(context, 2.0F));
    }

    public void setOnGestureFinishListener(OnGestureFinishListener listener) {
        gestureFinishListener = listener;
    }

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    public int getValidationStatus() {
        return validationStatus;
    }

    public void setOriginalPwd(String pwd) {
        originalPwd = pwd;
    }

    /**
     * Clears the drawing.
     */
    public void reset() {
        selectedPoints.clear();
        drawing = false;
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float pointX(int index) {
        return (getWidth() - 3 * cellSize()) / 2 + cellSize() * (index % 3 + 0.5f);
    }

    private float pointY(int index) {
        return (getHeight() - 3 * cellSize()) / 2 + cellSize() * (index / 3 + 0.5f);
    }

    private float pointRadius() {
        return cellSize() * 0.3f;
    }

    /**
     * Returns the point whose circle contains (x, y), or -1.
     */
    private int pointAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            if (Math.hypot(x - pointX(i), y - pointY(i)) <= pointRadius()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                drawing = true;
                // fall through: the first touch may already hit a point
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                int index = pointAt(touchX, touchY);
                if (index >= 0 && !selectedPoints.contains(index)) {
                    selectedPoints.add(index);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                drawing = false;
                invalidate();
                if (!selectedPoints.isEmpty()) {
                    finishGesture();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void finishGesture() {
        StringBuilder shape = new StringBuilder();
        for (Integer index : selectedPoints) {
            shape.append(index);
        }
        String pwd = shape.toString();
        int status;
        if (selectedPoints.size() < MIN_POINTS) {
            status = 1006;
        } else if (validationStatus == 1003) {
            status = pwd.equals(originalPwd) ? 1004 : 1005;
        } else if (validationStatus == 1002) {
            // A differing confirmation keeps the first drawing, which the caller still shows.
            status = pwd.equals(firstPwd) ? 1008 : 1007;
        } else {
            firstPwd = pwd;
            validationStatus = 1002;
            status = 1002;
        }
        gestureFinishListener.onGestureFinish(status, pwd, new ArrayList<>(selectedPoints));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int normalColor = Color.rgb(200, 200, 200);
        int selectedColor = Color.rgb(3, 169, 244);
        paint.setColor(selectedColor);
        for (int i = 1; i < selectedPoints.size(); i++) {
            int from = selectedPoints.get(i - 1);
            int to = selectedPoints.get(i);
            canvas.drawLine(pointX(from), pointY(from), pointX(to), pointY(to), paint);
        }
        // While the finger is down, a line follows it from the last point.
        if (drawing && !selectedPoints.isEmpty()) {
            int last = selectedPoints.get(selectedPoints.size() - 1);
            canvas.drawLine(pointX(last), pointY(last), touchX, touchY, paint);
        }
        for (int i = 0; i < 9; i++) {
            boolean selected = selectedPoints.contains(i);
            paint.setColor(selected ? selectedColor : normalColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(pointX(i), pointY(i), pointRadius(), paint);
            if (selected) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(pointX(i), pointY(i), pointRadius() / 3, paint);
            }
        }
    }
}
