/*
 * Shared helpers for the Robolectric tests. They reset static state between tests, poll a
 * condition while running the paused main looper, and collect a dialog's NumberPicker wheels by
 * walking its view tree.
 */
package app.velvora.com.rangecontrol;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.velvora.com.rangecontrol.utils.AppSetting;
import app.velvora.com.rangecontrol.utils.DbHelper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.fail;

public final class TestSupport {
    /** Static state outlives Robolectric's application between tests: start each test fresh. */
    public static void resetApp() {
        // Both fields are private statics, so reflection is used to drop them; the next access
        // rebuilds them.
        ReflectionHelpers.setStaticField(AppSetting.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "db", null);
        App.REMOTEADD = null;
        App.POSITION = null;
    }

    /** Runs the paused main looper until the condition holds, giving background threads time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline 10 000 ms from now. Each pass idles the looper, checks the condition, then
        // sleeps 20 ms, so the loop runs at most about 500 times.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task already posted to the paused main looper, including results posted
            // from background threads.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, so the loop ends here once the deadline passes.
                fail("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** The picker's wheels, first to third. */
    public static List<NumberPicker> wheels(Dialog dialog) {
        List<NumberPicker> found = new ArrayList<>();
        // A depth-first walk from the decor view, in child order, so the wheels come back in
        // layout order.
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            // A NumberPicker's own children are not searched, so nested pickers are not reported
            // twice.
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
