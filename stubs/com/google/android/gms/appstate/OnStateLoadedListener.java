// Stand-in for the Play games cloud-save listener: the Play services SDK is not part of this build.
package com.google.android.gms.appstate;

public interface OnStateLoadedListener {
    void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData);

    void onStateLoaded(int statusCode, int stateKey, byte[] localData);
}
