/*
 * Shows one picture fitted and centred, and lets touch gestures zoom and pan it through one shared
 * matrix. Every touch goes to a pinch detector and a scroll detector. Pinches change the zoom
 * around the fingers' focus, and scrolls move the picture only while it is zoomed; both end in
 * applyZoom, which clamps the picture to the view before installing the matrix. Back at the fitted
 * size, layout returns to FIT_CENTER, and the next pinch starts again from the matrix that layout
 * computed.
 */
package com.syrenex.app.ui.picker.imagepicker.preview.photoview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * A preview page's picture, fitted into the view. Two fingers zoom it up to MAX_SCALE around their
 * focus and one finger drags it while zoomed; meanwhile the pager leaves the touches to it. loadGif
 * plays an animated GIF from a file.
 */
public class PhotoViewGif2 extends ImageView {

    private static final float MAX_SCALE = 3f;

    /**
     * Drawable-to-view matrix while zoomed; it starts as a copy of the fitted matrix and gathers
     * every scale and pan after that.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Zoom relative to the fitted size; zoomBy keeps it within 1 to MAX_SCALE.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector dragDetector;

    public PhotoViewGif2(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since the previous event, so factors compound on
                // the current scale.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size a drag moves nothing and returns false, leaving the gesture
                // unconsumed.
                if (scale > 1f) {
                    // Scroll distances are previous minus current position, so negating them moves
                    // the picture with the finger.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyZoom();
                }
                return scale > 1f;
            }
        });
    }

    /**
     * Scales by factor around (focusX, focusY), kept between the fitted size and MAX_SCALE; back
     * at the fitted size the picture is centred again.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        // Under FIT_CENTER the layout owns the image matrix, and copying it makes a new zoom begin
        // from what is on screen.
        if (getScaleType() != ScaleType.MATRIX) {
            zoomMatrix.set(getImageMatrix());
        }
        // Clamps the product: scale 2.5 with factor 1.5 gives 3.75, cut to 3, so the matrix grows
        // by 3 / 2.5 = 1.2 and a further spread does nothing.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        // The clamp yields exactly 1 when pinching in past the fitted size; FIT_CENTER then drops
        // any pan and recentres.
        if (scale == 1f) {
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            applyZoom();
        }
    }

    /**
     * Keeps the zoomed picture over the view: no gap at an edge it overhangs, centred on an axis it
     * does not fill.
     */
    private void applyZoom() {
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        zoomMatrix.mapRect(rect);
        // The correction goes into the matrix itself, so later pans start from the clamped
        // position.
        zoomMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(zoomMatrix);
    }

    /**
     * Offset for one axis, given the picture's span start..end in a view of length size. If it
     * fits, it centres: size 1000 and span 100..700 give (1000-700-100)/2 = 100, so the span moves
     * to 200..800. If it overhangs, it closes a gap: span 50..1500 gives -50, span -600..900 gives
     * 100, and a span covering both edges gives 0.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - end - start) / 2;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        dragDetector.onTouchEvent(event);
        if (getParent() != null) {
            // Sent on every event: true while zoomed or with several fingers down, so the parent
            // cannot take the gesture as its own scroll.
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        }
        // Consuming the down event too keeps the rest of the gesture coming here.
        return true;
    }

    /**
     * Shows the GIF at path and starts it. Before Android P there is no animated decoder, so the
     * first frame is shown still; an unreadable file leaves the view empty.
     */
    public void loadGif(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
                setImageDrawable(drawable);
                // A still image decodes to a plain drawable, which has nothing to start.
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // decodeFile gives null for an unreadable file, which clears the view.
            setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}
