// Stand-in for the Moga controller SDK (a device): a button event.
package com.bda.controller;

public class KeyEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    private final long mEventTime;
    private final int mAction;
    private final int mKeyCode;

    public KeyEvent(long eventTime, int action, int keyCode) {
        mEventTime = eventTime;
        mAction = action;
        mKeyCode = keyCode;
    }

    public long getEventTime() { return mEventTime; }
    public int getAction() { return mAction; }
    public int getKeyCode() { return mKeyCode; }
}
