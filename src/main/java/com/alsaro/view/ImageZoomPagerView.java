/*
 * Forwards layout size, drawing and touch gestures to the PageViewer it owns, which holds the page
 * and zoom state. The viewer is null until setImageSource creates one, so every callback checks it
 * first. saveState and restoreState act on the current viewer, so saved state must be restored
 * after setImageSource.
 */
package com.alsaro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.dialog.ImageSource;
import app.dialog.PageViewer;

/**
 * Shows the pages of an ImageSource through a PageViewer: drag scrolls, pinch zooms, a double tap
 * toggles the zoom. The viewer asks for a redraw through its invalidator.
 */
public class ImageZoomPagerView extends View {
    private PageViewer viewer = null;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public ImageZoomPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // GestureDetector passes the distance from the previous point to the current one,
                // so negating it moves the page with the finger.
                if (viewer != null) viewer.scrollBy(-dx, -dy);
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                if (viewer != null) viewer.doubleTapAt(e.getX(), e.getY());
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                if (viewer != null) viewer.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** Shows source from its first page, closing the source shown before. */
    public void setImageSource(ImageSource source) {
        if (viewer != null) viewer.close();
        viewer = new PageViewer(source);
        viewer.getInvalidator().register(this::invalidate);
        // onSizeChanged does not fire again for a view that is already laid out, so the new viewer
        // gets the current size here. Before layout, onSizeChanged supplies it.
        if (getWidth() > 0 && getHeight() > 0) viewer.onSizeChanged(new Size(getWidth(), getHeight()));
        invalidate();
    }

    public Bundle saveState() {
        return viewer == null ? new Bundle() : viewer.saveState();
    }

    /** A null state (nothing saved) leaves the view as it is. */
    public void restoreState(Bundle state) {
        // State given before setImageSource has no viewer to go to and is dropped.
        if (viewer != null && state != null) viewer.restoreState(state);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (viewer != null) viewer.onSizeChanged(new Size(w, h));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewer != null) viewer.draw(canvas, getWidth(), getHeight());
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, the scale detector first. Returning true keeps the rest
        // of each gesture coming to this view after the down event.
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }
}
