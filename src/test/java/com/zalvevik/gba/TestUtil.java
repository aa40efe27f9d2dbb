/*
 * Stands in for what the device does around the app. idle() pumps the main looper while background
 * threads finish, and pick() and clickText() end with it so their effects have landed before the
 * test goes on. newProcess() and newInstall() reset static singletons through reflection, closing
 * an open database first, so each test starts like a fresh process. newInstall() also deletes the
 * app's databases.
 */
package com.zalvevik.gba;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.zalvevik.gba.db.RomDatabase;
import com.zalvevik.gba.sync.FileSyncAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

/**
 * What the device does around the app: running its looper, answering pickers, and starting each
 * test as a new process would.
 */
public class TestUtil {
    /**
     * Runs the main looper until the executors' posted results have all arrived.
     */
    public static void idle() throws InterruptedException {
        // Ten rounds of a 30 ms sleep followed by a looper drain, about 300 ms in all; anything
        // posted after the last round stays queued.
        for (int i = 0; i < 10; ++i) {
            Thread.sleep(30);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Answers the picker that the activity started last with the given document or tree.
     */
    public static void pick(Activity activity, Uri uri) throws InterruptedException {
        var shadow = Shadows.shadowOf(activity);
        var started = shadow.getNextStartedActivityForResult();
        // The picker intent is taken from the activity's started queue and answered with RESULT_OK
        // and the uri as data.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Taps the shown text, in whatever window it is, as a finger would: a list row or a button.
     */
    public static void clickText(String text) throws InterruptedException {
        var windows = WindowManagerGlobal.getInstance();
        // Searches each window root in turn, so dialogs count as well as the activity; the first
        // match is tapped.
        for (String name : windows.getViewRootNames()) {
            View view = find(windows.getRootView(name), text);
            if (view != null) {
                // For list items find() returns the row itself, so its parent is the list. The tap
                // then goes through the item click listener with the row's position and id.
                if (view.getParent() instanceof AdapterView<?> list) {
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    // Otherwise the tap climbs to the nearest clickable ancestor, as a touch on a
                    // label inside a button would.
                    while (!view.isClickable()) {
                        view = (View) view.getParent();
                    }
                    view.performClick();
                }
                idle();
                return;
            }
        }
        throw new AssertionError("Not shown: " + text);
    }

    private static View find(View view, String text) {
        // Matching ignores case, and it skips views that are not shown.
        if (view instanceof TextView textView && textView.getText().toString().equalsIgnoreCase(text)
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); ++i) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    // Inside an AdapterView the direct child row is returned instead of the nested
                    // text view.
                    return group instanceof AdapterView<?> ? group.getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    /**
     * A test is a new process: the per-process instances are made anew.
     */
    public static void newProcess() throws ReflectiveOperationException {
        clear(RomDatabase.class, "instance");
        clear(FileSyncAdapter.class, "instance");
        // The lifecycle library's factory keeps the Application that created it.
        clear(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // An open database is closed before its instance is dropped, so the old connection is not
        // left open.
        if (field.get(null) instanceof RomDatabase db) {
            db.close();
        }
        // These are static fields, so get and set take null as the object.
        field.set(null, null);
    }

    /**
     * A new process of a newly installed app: no databases yet.
     */
    public static void newInstall() throws ReflectiveOperationException {
        newProcess();
        // Deleting both databases means the next access starts from empty tables.
        RuntimeEnvironment.getApplication().deleteDatabase("roms.db");
        RuntimeEnvironment.getApplication().deleteDatabase("sync.db");
    }
}
