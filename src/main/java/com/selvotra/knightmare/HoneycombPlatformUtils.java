/*
 * Base of a chain of API-level helpers chosen by PlatformVersionUtils. Each subclass overrides
 * single methods for a later API level, and at this level there is no joystick reading.
 */
package com.selvotra.knightmare;

import android.annotation.TargetApi;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombPlatformUtils
{
    public void hideSystemBar(View rootScene)
    {
        // Dim the system bar
        rootScene.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public void setPreserveEGLContextOnPause(GLSurfaceView surfaceView)
    {
        surfaceView.setPreserveEGLContextOnPause(true);
    }

    /**
     * Returns 0 for every event; HoneycombMR1PlatformUtils supplies the real reading.
     */
    public float processJoystick(MotionEvent event)
    {
        return 0.0f;
    }

    public void callOnClick(View view)
    {
        view.performClick();
    }
}
