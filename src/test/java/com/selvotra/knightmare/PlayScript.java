package com.selvotra.knightmare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: builds KnightmareShell under Robolectric as its host, then plays Unity's part and the
 * user's from a script given with -Dscript=path, one line each: "method args...", "click idName"
 * or "key KEYCODE_NAME". After each line it prints the Unity messages sent and a dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayScript {
    @Test
    public void play() throws Exception {
        String path = System.getProperty("script", "src/test/resources/play.txt");
        KnightmareShell shell = Robolectric.buildActivity(KnightmareShell.class).setup().windowFocusChanged(true).get();
        shell.unityStartupComplete();
        String lastDialog = "";
        for (String line : Files.readAllLines(Paths.get(path))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int sent = UnityPlayer.sMessages.size();
            try {
                run(shell, line);
            } catch (Exception e) {
                System.out.println("  error: " + (e.getCause() != null ? e.getCause() : e));
            }
            shadowOf(Looper.getMainLooper()).idle();
            List<String[]> messages = UnityPlayer.sMessages;
            for (String[] m : messages.subList(sent, messages.size())) {
                System.out.println("  unity: " + m[0] + "." + m[1] + "(" + m[2] + ")");
            }
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                View title = popup.getContentView().findViewById(R.id.title);
                View message = popup.getContentView().findViewById(R.id.message);
                String dialog = title instanceof TextView && message instanceof TextView
                        ? ((TextView) title).getText() + " | " + ((TextView) message).getText() : "";
                if (!dialog.isEmpty() && !dialog.equals(lastDialog)) {
                    System.out.println("  dialog: " + dialog);
                }
                lastDialog = dialog;
            }
        }
    }

    private static void run(KnightmareShell shell, String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("click")) {
            View view = find(shell, R.id.class.getField(words[1]).getInt(null));
            if (view == null) {
                System.out.println("  error: no visible view " + words[1]);
            } else {
                view.performClick();
            }
        } else if (words[0].equals("key")) {
            int code = KeyEvent.keyCodeFromString(words[1]);
            shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            for (Method method : KnightmareShell.class.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(words[0]) && (types.length == words.length - 1
                        || (types.length > 0 && types.length < words.length - 1 && types[types.length - 1] == String.class))) {
                    String[] args = line.split("\\s+", types.length + 1);
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = convert(types[i], args[i + 1]);
                    }
                    Object result = method.invoke(shell, values);
                    if (method.getReturnType() != void.class) {
                        System.out.println("  returned: " + result);
                    }
                    return;
                }
            }
            System.out.println("  error: no method " + words[0] + " with " + (words.length - 1) + " arguments");
        }
    }

    private static Object convert(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == float.class) {
            return Float.parseFloat(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    private static View find(KnightmareShell shell, int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            View view = popup.getContentView().findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        View view = shell.getWindow().getDecorView().findViewById(id);
        return view != null && view.isShown() ? view : null;
    }
}
