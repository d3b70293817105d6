// Stand-in for the analytics SDK: keeps what it is given and prints it on dispatch.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static GoogleAnalyticsTracker sInstance;
    public final List<String> mPending = new ArrayList<String>();
    private String mAccount;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    public void startNewSession(String account, Context context) { mAccount = account; }
    public void stopSession() { mAccount = null; }
    public void trackEvent(String category, String action, String label, int value) {
        mPending.add("event " + category + "/" + action + "/" + label + "/" + value);
    }
    public void trackPageView(String page) { mPending.add("page " + page); }
    public void addTransaction(Transaction transaction) { mPending.add("transaction " + transaction); }
    public void addItem(Item item) { mPending.add("item " + item); }

    /**
     * Prints each queued hit and then clears the queue, where the real tracker sends the hits to
     * Google Analytics.
     */
    public boolean dispatch() {
        for (String hit : mPending) {
            System.out.println("Analytics " + mAccount + ": " + hit);
        }
        mPending.clear();
        return true;
    }
}
