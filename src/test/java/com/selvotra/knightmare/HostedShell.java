/*
 * Base class for Robolectric tests of the shell activity. Before each test it builds the activity
 * with window focus, marks Unity startup complete, resets the shared External instance and clears
 * recorded Unity messages and pending analytics hits, so each test starts from a known state.
 * After each test it turns off the paid flag of both billing fakes. Static helpers run the main
 * looper, filter sent Unity messages by target, and read and click views in the latest popup
 * window.
 */
package com.selvotra.knightmare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.selvotra.knightmare.iabutil.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The shell as Robolectric hosts it, window focused and Unity running, and the tests' helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedShell {
    /**
     * Two items for store tests: the helmet costs 100 gold and the sword 900.
     */
    static final String CONTENT = "{\"iron_helmet\":{\"attachPoint\":\"head\",\"price\":100},"
            + "\"long_sword\":{\"attachPoint\":\"weapon\",\"price\":900}}";

    ActivityController<KnightmareShell> controller;
    KnightmareShell shell;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(KnightmareShell.class).setup().windowFocusChanged(true);
        shell = controller.get();
        shell.unityStartupComplete();
        // External is a process-wide singleton, so without this reset its balance and game state
        // would carry over between tests.
        External.getInstance().reset();
        // Settling before the clears below drops messages queued during startup, so tests count
        // only their own.
        settle();
        UnityPlayer.sMessages.clear();
        com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance().mPending.clear();
    }

    @After
    public void unpaid() {
        IabHelper.setPaid(false);
        PurchasingManager.setPaid(false);
    }

    static void settle() {
        // Idles the main looper five times with short sleeps so work posted from other threads can
        // arrive, then once more; an interrupt ends the wait early.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> sent(String object, String method) {
        List<String> args = new ArrayList<String>();
        for (String[] m : UnityPlayer.sMessages) {
            // Collects only the argument column, in sending order, so a test can compare the
            // list's string such as [iron_helmet].
            if (m[0].equals(object) && m[1].equals(method)) {
                args.add(m[2]);
            }
        }
        return args;
    }

    static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when no popup was made or the latest one is no longer showing.
        return window != null && window.isShowing() ? window.getContentView() : null;
    }

    static String dialogText() {
        View view = popup();
        // Title and message joined with " | ", the form the tests assert against.
        return view == null ? null : ((TextView) view.findViewById(R.id.title)).getText() + " | "
                + ((TextView) view.findViewById(R.id.message)).getText();
    }

    static void click(int id) {
        View view = popup().findViewById(id);
        // Fails the test if the view is hidden, so clicking an invisible button never passes.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.performClick());
        settle();
    }

    View shown(int id) {
        return shell.findViewById(id);
    }

    /** The text of the shown TextView with this id, where several layouts use the same id. */
    static String shownText(View view, int id) {
        // Depth-first search that skips views not shown, returning the first matching TextView's
        // text, or null when there is none.
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = shownText(group.getChildAt(i), id);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
