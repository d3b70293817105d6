// Stand-in for the Unity engine's player view: the engine is not part of this build. It keeps
// every message sent to Unity, in order, and prints one line per message.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static final List<String[]> sMessages = new ArrayList<String[]>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static synchronized void UnitySendMessage(String object, String method, String args) {
        sMessages.add(new String[] { object, method, args });
        System.out.println("Unity <- " + object + "." + method + "(" + args + ")");
    }
}
