// Stand-in for the Moga controller SDK (a device): a stick position.
package com.bda.controller;

public class MotionEvent {
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    private final long mEventTime;
    private final float mX;
    private final float mY;

    public MotionEvent(long eventTime, float x, float y) {
        mEventTime = eventTime;
        mX = x;
        mY = y;
    }

    public float getAxisValue(int axis) { return axis == AXIS_X ? mX : mY; }
    public long getEventTime() { return mEventTime; }
}
