/*
 * Routes version-dependent calls to the helper class that matches the device's API level, so
 * callers need no version checks. Every call builds a fresh helper through allocateUtils. Below
 * API 11 there is no helper, and each method falls back to doing nothing, returning 0 or calling
 * performClick directly.
 */
package com.selvotra.knightmare;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class PlatformVersionUtils
{
    public void hideSystemBar(View rootScene)
    {
        HoneycombPlatformUtils utils = allocateUtils();

        if (null != utils)
        {
            utils.hideSystemBar( rootScene );
        }
    }

    public void setPreserveEGLContextOnPause(View surfaceView)
    {
        HoneycombPlatformUtils utils = allocateUtils();

        // Views that are not GLSurfaceView instances are ignored.
        if (null != utils && surfaceView instanceof GLSurfaceView)
        {
            utils.setPreserveEGLContextOnPause( (GLSurfaceView) surfaceView );
        }
    }

    public boolean requiresEGLHacks()
    {
        // True only below API 11, the same range in which allocateUtils returns null.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public float processJoystick(MotionEvent event)
    {
        float value = 0.0f;
        HoneycombPlatformUtils utils = allocateUtils();

        if (utils != null)
        {
            value = utils.processJoystick(event);
        }

        return value;
    }

    public void callOnClick( View view )
    {
        HoneycombPlatformUtils utils = allocateUtils();

        if (utils != null)
        {
            utils.callOnClick(view);
        }
        else
        {
            view.performClick();
        }
    }

    // Picks the utils for the running API level; null below API 11
    private HoneycombPlatformUtils allocateUtils()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Levels are checked from newest to oldest so each device gets the most derived class
            // it supports. For example, API 14 gets IceCreamSandwichPlatformUtils and therefore
            // still clicks through performClick.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                return new IceCreamSandwichMR1PlatformUtils();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                return new IceCreamSandwichPlatformUtils();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {
                return new HoneycombMR1PlatformUtils();
            }
            else
            {
                return new HoneycombPlatformUtils();
            }
        }
        else
        {
            return null;
        }
    }
}
