/*
 * Reads a vertical joystick value from motion events on API 12 and later, replacing the Honeycomb
 * version, which always returns 0.
 */
package com.selvotra.knightmare;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class HoneycombMR1PlatformUtils extends HoneycombPlatformUtils
{
    @Override
    public float processJoystick(MotionEvent event)
    {
        float value = 0.0f;

        // Events from other sources and non-move actions give 0. For example, stick Y 0.5 plus hat
        // Y 1 returns 1.5.
        if (((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK ) != 0) && event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Vertical stick axis plus the vertical hat axis
            value = event.getAxisValue(MotionEvent.AXIS_Y) + event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        }

        return value;
    }
}
