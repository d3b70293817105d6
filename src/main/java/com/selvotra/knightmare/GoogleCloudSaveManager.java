/*
 * Saves and loads one cloud state slot, key 0, through the app state client of a GameHelper, and
 * does nothing while the user is signed out. Loaded data, or the server copy when a conflict is
 * reported, is queued as a MergeCloudSave message for the InventoryController Unity object. A
 * conflict stores the resolved version and sets a flag. The next saveToCloud then resolves the
 * conflict with its data instead of doing a plain update, which clears the flag.
 */
package com.selvotra.knightmare;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;

public class GoogleCloudSaveManager implements OnStateLoadedListener
{
    private GameHelper mHelper;
    /**
     * Set by onStateConflict and cleared by resolveConflict; it decides whether saveToCloud
     * updates the state or resolves it.
     */
    private boolean mEncounteredConflict;
    /**
     * Version string from the last conflict, sent back when resolving. It is empty while no
     * conflict is pending.
     */
    private String mResolvedVersionString;

    private final static String UNITY_OBJECT_NAME = "InventoryController";

    private final static int STATE_KEY = 0;

    public GoogleCloudSaveManager(GameHelper helper)
    {
        mEncounteredConflict = false;
        mResolvedVersionString = "";
        mHelper = helper;
    }

    public void saveToCloud(String data)
    {
        if (mHelper.isSignedIn())
        {
            DebugLog.d("RI Cloud", "Saving to cloud...");
            DebugLog.d("RI Cloud", data);

            if (mEncounteredConflict)
            {
                resolveConflict(data);
            }
            else
            {
                // getBytes uses the platform default charset, and the listeners decode with new
                // String using the same default.
                mHelper.getAppStateClient().updateState(STATE_KEY, data.getBytes());
            }
        }
    }

    public void loadFromCloud()
    {
        if (mHelper.isSignedIn())
        {
            DebugLog.d("RI Cloud", "Loading from cloud...");
            // This object is passed as the listener, so the outcome arrives in onStateLoaded or
            // onStateConflict.
            mHelper.getAppStateClient().loadState(this, STATE_KEY);
        }
    }

    /**
     * While signed out, the flag and version stay set, so the next signed-in save resolves the
     * conflict instead.
     */
    private void resolveConflict(final String resolvedData)
    {
        if (mHelper.isSignedIn())
        {
            // We resolved the conflict so reset these values
            mHelper.getAppStateClient().resolveState(this, STATE_KEY, mResolvedVersionString, resolvedData.getBytes());
            mResolvedVersionString = "";
            mEncounteredConflict = false;
        }
    }

    @Override
    public void onStateConflict(int stateKey, String resolvedVersion,
                                byte[] localData, byte[] serverData)
    {
        mResolvedVersionString = resolvedVersion;
        mEncounteredConflict = true;

        DebugLog.d("RI Cloud", "State load encountered conflict!");
        DebugLog.d("RI Cloud", null != serverData ? new String(serverData) : "(null)");
        DebugLog.d("RI Cloud", null != localData ? new String(localData) : "(null)");

        // Only the server copy is sent for merging; the local copy is only logged.
        if ( null != serverData )
        {
            KnightmareShell.QueueUnityMessage(UNITY_OBJECT_NAME, "MergeCloudSave", new String( serverData ) );
        }
    }

    @Override
    public void onStateLoaded(int statusCode, int stateKey, byte[] localData)
    {
        DebugLog.d("RI Cloud", "State loaded with code: " + statusCode);
        DebugLog.d("RI Cloud", null != localData ? new String(localData) : "(null)");

        switch (statusCode)
        {
            case AppStateClient.STATUS_OK:
                // Loaded successfully
                if (null != localData)
                {
                    KnightmareShell.QueueUnityMessage(UNITY_OBJECT_NAME, "MergeCloudSave", new String( localData ) );
                }
                break;
            case 2:
                // Client reconnect required: reconnect the app state client
                mHelper.reconnectClients(GameHelper.CLIENT_APPSTATE);
                break;
            default:
                // Error occurred
        }
    }
}
