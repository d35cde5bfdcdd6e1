/*
 * A WebView that first hands each touch event to an optional gesture detector and then to its own
 * handling, so a gesture can be detected without taking the touch away from the page.
 */
package hu.weltarex.textlibapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView whose touches also reach a gesture detector.
 */
public class CustomWebView extends WebView {
    private GestureDetector gestureDetector;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            // The detector's return value is ignored, so the event always reaches the WebView as
            // well.
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
