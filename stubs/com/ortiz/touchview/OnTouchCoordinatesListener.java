// Stand-in for TouchImageView's listener (com.ortiz.touchview is not served by a registry).
package com.ortiz.touchview;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public interface OnTouchCoordinatesListener {
    void onTouchCoordinate(View view, MotionEvent event, PointF bitmapPoint);
}
