/*
 * Stand-in for the Swipper gesture library's base activity, which no registry here serves. It holds
 * only what VideoPlayerActivity calls: vertical drags change the window's screen brightness.
 */
package com.swipper.library;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

public class Swipper extends Activity {

    public enum Orientation { VERTICAL }

    private Orientation brightnessOrientation;
    private Activity target;
    private float brightness;
    private float lastY;

    /** Turns on brightness control for drags along the given orientation. */
    public void Brightness(Orientation orientation) {
        brightnessOrientation = orientation;
    }

    /** Attaches the gestures to the given activity, starting from its current screen brightness. */
    public void set(Context context) {
        target = (Activity) context;
        brightness = target.getWindow().getAttributes().screenBrightness;
        if (brightness < 0) {
            brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
    }

    /**
     * Sees every touch before the views do, since the player view keeps the drag for itself. A drag
     * over the whole screen height moves the brightness by 1, up brighter, within 0..1.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (target != null && brightnessOrientation == Orientation.VERTICAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float height = getResources().getDisplayMetrics().heightPixels;
                brightness = Math.max(0f, Math.min(1f, brightness + (lastY - event.getY()) / height));
                lastY = event.getY();
                WindowManager.LayoutParams params = target.getWindow().getAttributes();
                params.screenBrightness = brightness;
                target.getWindow().setAttributes(params);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
