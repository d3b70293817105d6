// Stand-in for the Play games client: sign-in connects when asked; unlocked achievements are kept,
// and each unlock prints one line.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GamesClient {
    public final List<String> mUnlocked = new ArrayList<String>();
    private boolean mConnected;

    public GamesClient(Context context) {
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

    public void unlockAchievement(String id) {
        mUnlocked.add(id);
        System.out.println("Games: achievement unlocked " + id);
    }

    public Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
