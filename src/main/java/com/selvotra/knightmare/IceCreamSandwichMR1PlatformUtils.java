package com.selvotra.knightmare;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(15)
public class IceCreamSandwichMR1PlatformUtils extends IceCreamSandwichPlatformUtils
{
    @Override
    public void callOnClick(View view)
    {
        // Invokes only the click listener, without the sound or accessibility event.
        view.callOnClick();
    }
}
