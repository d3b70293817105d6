/*
 * Runs the KnightmareShell activity under Robolectric and drives it from a text script. play reads
 * each line, echoes it and hands it to run, then drains the main looper and reports what the line
 * caused. run picks a command by the first word. Any other first word goes to callShell, which
 * calls a public shell method of that name by reflection after converting the remaining words to
 * its parameter types. The controller, shell and opened fields are shared by every step: lifecycle
 * lines and the finish path go through controller, and screens started for a result wait in opened
 * until a return line answers the latest one.
 */
package com.selvotra.knightmare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.StateEvent;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: builds KnightmareShell under Robolectric as its host, on a landscape device whose
 * maker -Dmanufacturer=NAME may set, then plays Unity's part, the player's, the devices' and
 * Android's from a script given with -Dscript=path, one line each (the README lists them). After
 * each line it prints the activities the shell started, the toasts, dialogs and popup dialogs that
 * show, and "finished" when the shell finishes; the Unity stand-in prints each message to Unity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayScript {
    /**
     * Step between drawn frames in a wait line; 16 ms gives about 62 frames a second, so a wait of
     * 1 second draws 63 frames, at start+16 through start+1008 clamped to start+1000.
     */
    private static final long FRAME_MS = 16;
    /**
     * Built in play, paused and resumed by script lines, and taken to destroyed once the shell
     * finishes.
     */
    private ActivityController<KnightmareShell> controller;
    private KnightmareShell shell;
    /** The screens the shell opened for a result, the latest last. */
    private final List<ShadowActivity.IntentForResult> opened = new ArrayList<ShadowActivity.IntentForResult>();

    @Test
    public void play() throws Exception {
        // Without -Dscript the bundled play.txt is run; the path is resolved against the working
        // directory.
        String path = System.getProperty("script", "src/test/resources/play.txt");
        String manufacturer = System.getProperty("manufacturer");
        // Set before the activity is built, so the shell's creation already sees the chosen maker.
        if (manufacturer != null) {
            ShadowBuild.setManufacturer(manufacturer);
        }
        // setup() takes the activity through create, start and resume and makes it visible; the
        // focus change then gives the window focus, as a device does once it shows.
        controller = Robolectric.buildActivity(KnightmareShell.class).setup().windowFocusChanged(true);
        shell = controller.get();
        // Startup is reported once here, before the first script line runs.
        shell.unityStartupComplete();
        // lastDialog, lastShownDialog and toasts remember what was already reported, so each toast
        // and dialog is printed once rather than after every line.
        String lastDialog = "";
        Dialog lastShownDialog = null;
        // Counting from the current number keeps toasts shown during setup out of the output.
        int toasts = ShadowToast.shownToastCount();
        for (String line : Files.readAllLines(Paths.get(path))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("  error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Runs the main-looper tasks that are already due, without moving the clock, so the
            // line's posted effects show before anything is reported.
            shadowOf(Looper.getMainLooper()).idle();
            printStartedActivities();
            // Only the latest toast is printed, even if one line showed several; a toast with a
            // custom view is read through texts.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                Toast toast = ShadowToast.getLatestToast();
                System.out.println("  toast: " + (toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast()));
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog counts, and a dismissed one leaves null here, so the same
            // dialog showing again after a line without it is printed again.
            Dialog shown = latest instanceof AlertDialog && latest.isShowing() ? latest : null;
            if (shown != null && shown != lastShownDialog) {
                System.out.println("  dialog: " + shadowOf((AlertDialog) shown).getTitle() + " | " + shadowOf((AlertDialog) shown).getMessage());
            }
            lastShownDialog = shown;
            // Popup dialogs are told apart by their title and message text, not by object; a popup
            // without both text views yields an empty string, which is not printed.
            PopupWindow popup = popup();
            if (popup != null) {
                View title = popup.getContentView().findViewById(R.id.title);
                View message = popup.getContentView().findViewById(R.id.message);
                String dialog = title instanceof TextView && message instanceof TextView
                        ? ((TextView) title).getText() + " | " + ((TextView) message).getText() : "";
                if (!dialog.isEmpty() && !dialog.equals(lastDialog)) {
                    System.out.println("  dialog: " + dialog);
                }
                // lastDialog changes only while a popup shows, so a popup that closes and reopens
                // with the same text is not printed a second time.
                lastDialog = dialog;
            }
            // Once the shell is finishing, the activity is taken to destroyed and the rest of the
            // script is not run.
            if (shell.isFinishing()) {
                System.out.println("  finished");
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    private void run(String line) throws Exception {
        // A command missing its argument throws ArrayIndexOutOfBoundsException, which play prints
        // as an error line.
        String[] words = line.split("\\s+");
        if (words[0].equals("click")) {
            // The word is a field name of R.id read by reflection, so an unknown name throws
            // NoSuchFieldException; find looks in a showing popup before the activity.
            View view = find(R.id.class.getField(words[1]).getInt(null));
            if (view == null) {
                System.out.println("  error: no visible view " + words[1]);
            } else {
                view.performClick();
            }
        } else if (words[0].equals("key")) {
            // A down and an up with the same code make one press, both sent through the activity's
            // dispatchKeyEvent.
            int code = KeyEvent.keyCodeFromString(words[1]);
            shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (words[0].equals("pause")) {
            // Pause also stops the activity, the state that restart() in a resume line starts
            // from.
            controller.pause().stop();
        } else if (words[0].equals("resume")) {
            // restart runs the restart and start steps before resume, and the window gets its
            // focus back.
            controller.restart().resume().windowFocusChanged(true);
        } else if (words[0].equals("wait")) {
            // Time passes: what falls due runs, and the display draws the window every frame.
            View decor = shell.getWindow().getDecorView();
            // One bitmap the window's size is reused for every frame, each frame drawing over the
            // last.
            Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            // A frame falls every FRAME_MS of the clock, which a frame's own callbacks may also move on.
            long start = SystemClock.uptimeMillis();
            // The argument is in seconds and may be fractional: wait 0.05 gives end = start + 50.
            long end = start + (long) (Float.parseFloat(words[1]) * 1000);
            // For wait 0.05 the frames fall at start+16, +32, +48 and +64, the last clamped to
            // end, so the final frame is always drawn at end; wait 0 draws none because 16 < 16
            // fails.
            for (long next = start + FRAME_MS; next < end + FRAME_MS; next += FRAME_MS) {
                // Math.max keeps the step from going negative when a frame's callbacks already
                // moved the clock past the next frame time; idling for 0 still runs what is due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, Math.min(next, end) - SystemClock.uptimeMillis())));
                drawNow(decor, frame);
            }
        } else if (words[0].equals("type")) {
            // Typed text goes to the focused view inside a showing popup, otherwise to the
            // activity's focused view.
            View focus = popup() != null ? popup().getContentView().findFocus() : shell.getCurrentFocus();
            // A view that takes no text gives no input connection, which is reported below.
            InputConnection input = focus == null ? null : focus.onCreateInputConnection(new EditorInfo());
            if (input == null) {
                System.out.println("  error: no text field has the focus");
            } else {
                // Everything after the first space is committed at once with inner spaces kept;
                // the 1 puts the cursor after the new text.
                input.commitText(line.substring(line.indexOf(' ') + 1), 1);
            }
        } else if (words[0].equals("return")) {
            if (opened.isEmpty()) {
                System.out.println("  error: no screen is open");
            } else {
                // Screens are answered last in, first out: the most recent one opened for a result
                // gets RESULT_CANCELED and no data under its own request code.
                ShadowActivity.IntentForResult screen = opened.remove(opened.size() - 1);
                shadowOf(shell).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
            }
        } else if (words[0].equals("touch")) {
            View decor = shell.getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            // A tap: down and up at the same instant in the middle of the window.
            float x = decor.getWidth() / 2f;
            float y = decor.getHeight() / 2f;
            shell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            shell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        } else if (words[0].equals("stick")) {
            // One pointer with only the Y axis set from the argument, so X stays 0; it is marked
            // as a joystick source and sent through dispatchGenericMotionEvent, the path for
            // non-touch motion.
            MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
            MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
            coords[0].setAxisValue(MotionEvent.AXIS_Y, Float.parseFloat(words[1]));
            long now = SystemClock.uptimeMillis();
            shell.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords,
                    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        } else if (words[0].equals("moga")) {
            moga(words);
        } else if (words[0].equals("screen")) {
            // Prints the activity's shown views, then those of a showing popup.
            printShown(shell.getWindow().getDecorView());
            if (popup() != null) {
                printShown(popup().getContentView());
            }
        } else if (words[0].equals("shot")) {
            shot(words[1]);
        } else {
            // Any other first word is taken as the name of a public shell method.
            callShell(line, words);
        }
    }

    private void callShell(String line, String[] words) throws Exception {
        // getMethods includes inherited public methods; the first one with the right name and
        // count wins, so between same-size overloads the order getMethods returns decides.
        for (Method method : KnightmareShell.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // A method whose last parameter is a String also matches a longer line: the split with
            // limit types.length + 1 folds the extra words into that string, so for a method
            // taking (int, String) the line "name 3 hello there" gives args [name, 3, hello
            // there].
            if (method.getName().equals(words[0]) && (types.length == words.length - 1
                    || (types.length > 0 && types.length < words.length - 1 && types[types.length - 1] == String.class))) {
                String[] args = line.split("\\s+", types.length + 1);
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Parameter types other than int, float and boolean receive the word as a
                    // String; invoke throws IllegalArgumentException if the type does not accept
                    // it, and play reports that.
                    values[i] = convert(types[i], args[i + 1]);
                }
                Object result = method.invoke(shell, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned: " + result);
                }
                return;
            }
        }
        // Reached only when no public method matched both the name and the argument count.
        System.out.println("  error: no method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** The Moga device stand-in delivers the event to the shell's listener. */
    private void moga(String[] words) {
        Controller device = Controller.getInstance(shell);
        long now = SystemClock.uptimeMillis();
        // key sends a down and an up with the same time; stick passes its two numbers in order
        // after the time; connect and disconnect both send a connection state change, differing
        // only in the action.
        if (words[1].equals("key")) {
            int code = KeyEvent.keyCodeFromString(words[2]);
            device.feed(new com.bda.controller.KeyEvent(now, com.bda.controller.KeyEvent.ACTION_DOWN, code));
            device.feed(new com.bda.controller.KeyEvent(now, com.bda.controller.KeyEvent.ACTION_UP, code));
        } else if (words[1].equals("stick")) {
            device.feed(new com.bda.controller.MotionEvent(now, Float.parseFloat(words[2]), Float.parseFloat(words[3])));
        } else if (words[1].equals("connect") || words[1].equals("disconnect")) {
            device.feed(new StateEvent(StateEvent.STATE_CONNECTION, words[1].equals("connect")
                    ? StateEvent.ACTION_CONNECTED : StateEvent.ACTION_DISCONNECTED));
        } else {
            System.out.println("  error: no moga event " + words[1]);
        }
    }

    /** Prints the activities started since the last line, in order, and keeps those opened for a result. */
    private void printStartedActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
        ShadowActivity.IntentForResult next;
        // getNextStartedActivityForResult hands out the latest start first and removes it, so
        // inserting at index 0 restores start order and no start is printed twice.
        while ((next = shadowOf(shell).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult screen : started) {
            String data = screen.intent.getDataString();
            System.out.println("  activity: " + screen.intent.getAction() + (data != null ? " " + data : "")
                    + (screen.requestCode >= 0 ? " for result " + screen.requestCode : ""));
            // Only non-negative request codes are kept for a later return line; the others are
            // printed without "for result".
            if (screen.requestCode >= 0) {
                opened.add(screen);
            }
        }
    }

    /** Prints each shown view's text, or its image's resource, with its id name. */
    private void printShown(View view) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        String shown = null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks are written as \n so each view stays on one output line.
            shown = ((TextView) view).getText().toString().replace("\n", "\\n");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A drawable not created from a resource reports 0 and prints as (image).
            int resource = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            shown = resource > 0 ? "@" + shell.getResources().getResourceTypeName(resource) + "/"
                    + shell.getResources().getResourceEntryName(resource) : "(image)";
        } else if (view instanceof ScrollView && view.getScrollY() > 0) {
            shown = "scrolled " + view.getScrollY() + " px";
        }
        if (shown != null) {
            // Views without an id print as -.
            String name = view.getId() > 0 ? shell.getResources().getResourceEntryName(view.getId()) : "-";
            System.out.println("  " + name + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShown(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Saves the screen, with a shown popup over it, once the 200 ms appear animations have run. */
    private void shot(String file) throws Exception {
        // Moves the clock 250 ms ahead, past the 200 ms animations, running what falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        View decor = shell.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        drawNow(decor, canvas);
        // The popup has its own window, so its root is drawn separately, shifted to its place on
        // screen.
        if (popup() != null) {
            View root = popup().getContentView().getRootView();
            int[] where = new int[2];
            root.getLocationOnScreen(where);
            canvas.translate(where[0], where[1]);
            root.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect; a relative file name lands in the
            // working directory.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /** Draws the window at the current time, as a device's frame does: nothing else sets its drawing time. */
    private static void drawNow(View decor, Canvas canvas) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        decor.draw(canvas);
    }

    private static String texts(View view) {
        // A TextView gives its text, and a group joins its children's non-empty texts with single
        // spaces, so children "Saved", "" and "ok" give "Saved ok"; any other view gives "".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                text.append(text.length() > 0 && !child.isEmpty() ? " " : "").append(child);
            }
        }
        return text.toString();
    }

    private static Object convert(Class<?> type, String text) {
        // Boolean.parseBoolean reads anything other than "true", in any case, as false; a
        // malformed number throws NumberFormatException, which play reports.
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == float.class) {
            return Float.parseFloat(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    private static PopupWindow popup() {
        // Only the application's latest popup is returned, and only while it shows; an older popup
        // that is still showing is not seen.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The first shown view with this id: in a shown popup first, then in the activity. */
    private View find(int id) {
        View view = popup() != null ? shown(popup().getContentView(), id) : null;
        return view != null ? view : shown(shell.getWindow().getDecorView(), id);
    }

    private static View shown(View view, int id) {
        // Depth-first in child order: the first shown match wins, and a hidden view ends the
        // search of its subtree.
        if (!view.isShown()) {
            return null;
        } else if (view.getId() == id) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
