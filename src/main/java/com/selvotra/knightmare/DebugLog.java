package com.selvotra.knightmare;

import android.util.Log;

/**
 * Log wrapper that writes to android.util.Log only while debug logging is on.
 */
public class DebugLog
{
    private static boolean sEnabled = true;

    public static void setDebugLogging(boolean enabled)
    {
        sEnabled = enabled;
    }

    public static void d(String tag, String msg)
    {
        if (sEnabled)
        {
            Log.d(tag, "" + msg);
        }
    }

    public static void i(String tag, String msg)
    {
        if (sEnabled)
        {
            Log.i(tag, "" + msg);
        }
    }
}
