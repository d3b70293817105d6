/*
 * API 14 step of the helper chain; its only override of hideSystemBar sets the same low-profile
 * flag as the Honeycomb base.
 */
package com.selvotra.knightmare;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IceCreamSandwichPlatformUtils extends HoneycombMR1PlatformUtils
{
    @Override
    public void hideSystemBar(View rootScene)
    {
        // Dim the system bar
        rootScene.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
