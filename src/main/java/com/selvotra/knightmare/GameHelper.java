/*
 * Creates the games and app-state clients picked by a bit mask, connects them on sign-in and
 * reports the outcome to one listener. setup must run before any sign-in or activity result, since
 * the listener it stores is called without a null check. Sign-in succeeds only if every created
 * client reports connected right after connect. onStop and signOut disconnect both clients and
 * clear the signed-in flag. A result under RC_RESOLVE retries sign-in when it is RESULT_OK and
 * reports failure otherwise.
 */
package com.selvotra.knightmare;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.games.GamesClient;

/**
 * Signs the player in to the games and app-state clients and tells a listener how it went.
 */
public class GameHelper
{
    /**
     * Gets one call for each beginUserInitiatedSignIn, and onSignInFailed for a refused
     * resolution.
     */
    public interface GameHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /**
     * Bit flags tested with & in setup and reconnectClients, so they combine: CLIENT_GAMES |
     * CLIENT_APPSTATE is 5. CLIENT_PLUS creates no client here.
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_APPSTATE = 4;

    /**
     * onActivityResult ignores any result whose request code differs from this one.
     */
    private static final int RC_RESOLVE = 9001;

    private Activity mActivity;
    private GameHelperListener mListener;
    private GamesClient mGamesClient;
    private AppStateClient mAppStateClient;
    private boolean mSignedIn = false;
    private boolean mDebugLog = false;
    private String mDebugTag = "GameHelper";

    public GameHelper(Activity activity)
    {
        mActivity = activity;
    }

    public void setup(GameHelperListener listener, int clientsToUse)
    {
        mListener = listener;
        // Each client is created only when its bit is set; a client left null is skipped by every
        // later method.
        if ((clientsToUse & CLIENT_GAMES) != 0)
        {
            mGamesClient = new GamesClient(mActivity);
        }
        if ((clientsToUse & CLIENT_APPSTATE) != 0)
        {
            mAppStateClient = new AppStateClient(mActivity);
        }
    }

    public void enableDebugLog(boolean enabled, String tag)
    {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    private void debugLog(String message)
    {
        if (mDebugLog)
        {
            DebugLog.d(mDebugTag, message);
        }
    }

    /**
     * Only the stored activity changes; clients keep the one they were created with.
     */
    public void onStart(Activity activity)
    {
        mActivity = activity;
    }

    public void onStop()
    {
        disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        if (requestCode == RC_RESOLVE)
        {
            if (responseCode == Activity.RESULT_OK)
            {
                beginUserInitiatedSignIn();
            }
            else
            {
                debugLog("Sign-in resolution failed: " + responseCode);
                mListener.onSignInFailed();
            }
        }
    }

    public void beginUserInitiatedSignIn()
    {
        debugLog("Connecting clients...");
        // Starts true, so with no clients created sign-in reports success.
        boolean connected = true;
        if (mGamesClient != null)
        {
            mGamesClient.connect();
            // isConnected is read right after connect; a client that finishes connecting later
            // still makes this attempt count as failed.
            connected &= mGamesClient.isConnected();
        }
        if (mAppStateClient != null)
        {
            mAppStateClient.connect();
            connected &= mAppStateClient.isConnected();
        }
        mSignedIn = connected;
        if (connected)
        {
            mListener.onSignInSucceeded();
        }
        else
        {
            mListener.onSignInFailed();
        }
    }

    public boolean isSignedIn()
    {
        return mSignedIn;
    }

    public void signOut()
    {
        disconnect();
    }

    private void disconnect()
    {
        if (mGamesClient != null)
            mGamesClient.disconnect();
        if (mAppStateClient != null)
            mAppStateClient.disconnect();
        mSignedIn = false;
    }

    public GamesClient getGamesClient()
    {
        return mGamesClient;
    }

    public AppStateClient getAppStateClient()
    {
        return mAppStateClient;
    }

    /**
     * Only clients that are both in the mask and created are cycled; mSignedIn is left as it is
     * and the listener is not called.
     */
    public void reconnectClients(int whichClients)
    {
        if ((whichClients & CLIENT_GAMES) != 0 && mGamesClient != null)
        {
            mGamesClient.disconnect();
            mGamesClient.connect();
        }
        if ((whichClients & CLIENT_APPSTATE) != 0 && mAppStateClient != null)
        {
            mAppStateClient.disconnect();
            mAppStateClient.connect();
        }
    }
}
