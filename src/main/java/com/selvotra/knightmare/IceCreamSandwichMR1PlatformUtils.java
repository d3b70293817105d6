/*
 * At API 15 and later, clicks are dispatched through the view's callOnClick instead of
 * performClick.
 */
package com.selvotra.knightmare;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class IceCreamSandwichMR1PlatformUtils extends IceCreamSandwichPlatformUtils
{
    @Override
    public void callOnClick(View view)
    {
        view.callOnClick();
    }
}
