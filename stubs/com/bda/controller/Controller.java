// Stand-in for the Moga controller SDK (one device, shared by every getInstance): keeps the
// listener it is given and hands it the events that a caller feeds in.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
    private static final Controller sDevice = new Controller();
    private ControllerListener mListener;

    public static Controller getInstance(Context context) {
        return sDevice;
    }

    public boolean init() {
        return true;
    }

    public void setListener(ControllerListener listener, Handler handler) {
        mListener = listener;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void exit() {
        mListener = null;
    }

    public void feed(Object event) {
        if (mListener == null) {
            return;
        }
        if (event instanceof KeyEvent) {
            mListener.onKeyEvent((KeyEvent) event);
        } else if (event instanceof MotionEvent) {
            mListener.onMotionEvent((MotionEvent) event);
        } else if (event instanceof StateEvent) {
            mListener.onStateEvent((StateEvent) event);
        }
    }
}
