// Stand-in for the Play games cloud-save client: sign-in connects when asked, and the cloud is
// one in-memory slot per key. loadState answers status 0 with the stored bytes.
package com.google.android.gms.appstate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppStateClient {
    public static final int STATUS_OK = 0;

    private final Map<Integer, byte[]> mSlots = new HashMap<Integer, byte[]>();
    private boolean mConnected;

    public AppStateClient(Context context) {
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void updateState(int stateKey, byte[] data) {
        mSlots.put(stateKey, data);
    }

    public void loadState(OnStateLoadedListener listener, int stateKey) {
        listener.onStateLoaded(STATUS_OK, stateKey, mSlots.get(stateKey));
    }

    public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData) {
        mSlots.put(stateKey, resolvedData);
        listener.onStateLoaded(STATUS_OK, stateKey, resolvedData);
    }
}
