/*
 * Stand-in for the Android host, run in Robolectric: it launches the app's activities as Android
 * does (the one started on top, the one beneath paused and stopped, a finished one destroyed and the
 * one beneath resumed), turns the main looper while the app's BLE worker hands it tasks, lets the
 * stand-in ski play its part, and can print what each screen shows as the app goes.
 */
package no.melnedor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import no.melnedor.ble.BLE;

public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInSki ski;
    private final PrintStream out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents for screens outside the app, such as the home screen. */
    public final Deque<Intent> elsewhere = new ArrayDeque<>();
    private String shown = "";

    /** @param out where each new screen is printed, or null */
    public Host(StandInSki ski, PrintStream out) {
        this.ski = ski;
        this.out = out;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts an activity as Android does on top of the current one. */
    public Activity launch(Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        stack.push(controller);
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        if (below != null) {
            below.stop();
        }
        return controller.get();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Turns the host until the condition holds; false if it does not within the time. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Turns the host until the screen has not changed for quietMillis, at most maxMillis. */
    public void settle(long quietMillis, long maxMillis) {
        final long[] changed = {System.currentTimeMillis()};
        final String[] last = {screen()};
        runUntil(() -> {
            String now = screen();
            if (!now.equals(last[0])) {
                last[0] = now;
                changed[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - changed[0] > quietMillis;
        }, maxMillis);
    }

    /** Taps the shown button whose text starts with the word, in a dialog first. */
    public void tap(String word) {
        AlertDialog dialog = shownDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        Button button = find(root, word);
        if (button == null) {
            throw new IllegalStateException("No button " + word + " on " + screen());
        }
        button.performClick();
    }

    /** What the top screen shows: its name, texts, progress, dialog and latest toast. */
    public String screen() {
        if (stack.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder(top().getClass().getSimpleName() + ":");
        collect(top().getWindow().getDecorView(), text);
        AlertDialog dialog = shownDialog();
        if (dialog != null) {
            text.append(" [dialog:");
            collect(dialog.getWindow().getDecorView(), text);
            text.append(" ]");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append(" [toast: ").append(ShadowToast.getTextOfLatestToast()).append("]");
        }
        return text.toString();
    }

    /** Ends the app's BLE workers, as Android ends the app's process. */
    public void close() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().startsWith(BLE.class.getName())) {
                    thread.interrupt();
                    break;
                }
            }
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        ski.play();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                launch(next);
            } else {
                elsewhere.add(next);
                print("opens " + next.getAction());
            }
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            finished.pause();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
            finished.stop().destroy();
        }
        print(screen());
    }

    private void print(String now) {
        if (!now.equals(shown)) {
            shown = now;
            if (out != null) {
                out.println(now);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            String[] labels = picker.getDisplayedValues();
            text.append(" [").append(labels == null ? "" + picker.getValue() : labels[picker.getValue() - picker.getMinValue()]).append("]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" ").append(((TextView) view).getText().toString().trim()).append(view.isEnabled() ? "" : " (disabled)");
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            text.append(" ").append(((ProgressBar) view).getProgress()).append("%");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static Button find(View view, String word) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().startsWith(word)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
