// Stand-in for TouchImageView (com.ortiz.touchview is not served by a registry): an ImageView
// that reports each touch to its OnTouchCoordinatesListener with the point in bitmap
// coordinates. It does not zoom: currentZoom stays 1 whatever maxZoom allows.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    private float maxZoom = 3f;
    private OnTouchCoordinatesListener touchCoordinatesListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return 1f;
    }

    public void setOnTouchCoordinatesListener(OnTouchCoordinatesListener listener) {
        touchCoordinatesListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchCoordinatesListener != null) {
            // view point -> drawable point through the inverse of the drawing matrix
            float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            touchCoordinatesListener.onTouchCoordinate(this, event, new PointF(point[0], point[1]));
        }
        return true;
    }
}
