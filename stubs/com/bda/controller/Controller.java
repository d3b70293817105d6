// Stand-in for the Moga controller SDK (one device, shared by every getInstance): keeps the
// listener it is given and hands it the events that a caller feeds in, on the handler given to
// setListener or, without one, on the device's own thread as the SDK does.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
    private static final Controller sDevice = new Controller();
    private ControllerListener mListener;
    private Handler mHandler;

    public static Controller getInstance(Context context) {
        return sDevice;
    }

    public boolean init() {
        return true;
    }

    public void setListener(ControllerListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void exit() {
        mListener = null;
    }

    public void feed(final Object event) {
        Runnable delivery = new Runnable() {
            public void run() {
                deliver(event);
            }
        };
        if (mHandler != null) {
            mHandler.post(delivery);
            return;
        }
        Thread device = new Thread(delivery);
        device.start();
        try {
            device.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliver(Object event) {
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
