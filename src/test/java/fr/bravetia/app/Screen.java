/*
 * Reads and operates a code-built view tree for tests. views() flattens it depth-first, and
 * texts() and find() search that list by visible text, hint or type. click() and until() drain the
 * main looper with Robolectric, so work posted by a click or by background threads runs before the
 * test looks again.
 */
package fr.bravetia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: reads and presses what the code-built screen shows, as a person would. */
final class Screen {
    private Screen() {}

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only each view's own visibility is checked, not its parents'.
        for (View v : views(view)) {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.append(((TextView) v).getText()).append('\n');
        }
        return out.toString();
    }

    static List<View> views(View view) {
        List<View> result = new ArrayList<>();
        // Parent before children, so find returns the first match in that order, starting with the
        // root itself.
        result.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) result.addAll(views(group.getChildAt(i)));
        }
        return result;
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        for (View v : views(root)) {
            // Matches either the shown text or the hint; a null text accepts the first view of the
            // type. Buttons are TextViews, so they match by label.
            if (type.isInstance(v) && (text == null || (v instanceof TextView
                    && (((TextView) v).getText().toString().equals(text) || text.equals(String.valueOf(((TextView) v).getHint())))))) {
                return type.cast(v);
            }
        }
        // fail throws, so the return below is never reached.
        fail("Nothing shows " + text);
        return null;
    }

    static void click(View root, String label) {
        TextView button = find(root, TextView.class, label);
        button.performClick();
        // Runs what the click posted to the main looper before the caller reads the screen.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background threads work, idling the main looper, until done holds or ms have passed. */
    static boolean until(long ms, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            // done is checked after each idle, so state set by posted work is seen. The deadline
            // check comes after it, so a condition that holds at the deadline still returns true,
            // and a zero wait checks once.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= deadline) return false;
            // A short sleep gives background threads time before the next idle.
            Thread.sleep(10);
        }
    }

    /** Waits until the screen shows text. */
    static void waitFor(View root, String text) throws InterruptedException {
        if (!until(20_000, () -> texts(root).contains(text))) fail("The screen never showed " + text + ":\n" + texts(root));
    }
}
