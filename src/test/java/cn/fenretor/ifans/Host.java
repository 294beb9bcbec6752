package cn.fenretor.ifans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/**
 * Does the host's part for the start command and the tests: starts activities the way Android
 * would (the launcher activity of the manifest, then each activity that one starts) and runs the
 * main looper while the app's background work (timers, threads, HTTP) completes.
 */
public class Host {

    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * How long a test waits for what it expects before it fails: long enough for a loaded machine,
     * where the first request of a run also loads the HTTP stack.
     */
    public static final long WAIT = 30000;

    /** Waits for the app to start another activity, then starts it; fails when none comes. */
    public static Activity next() throws Exception {
        return start(waitFor("the app to start another activity", Host::nextStarted));
    }

    /** Waits up to ms for the app to start another activity, then starts it; null when none came. */
    public static Activity next(long ms) throws Exception {
        Intent intent = poll(Host::nextStarted, ms);
        return intent == null ? null : start(intent);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition gives a non-null, non-false value and returns it;
     * fails, naming what it waited for, when WAIT passes first.
     */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        T value = poll(condition, WAIT);
        if (value == null || Boolean.FALSE.equals(value)) throw new AssertionError("waited " + WAIT + " ms for " + what);
        return value;
    }

    /** Runs the main looper for ms, so that what the app would do in that time is done. */
    public static void idle(long ms) throws Exception {
        poll(() -> null, ms);
    }

    /**
     * Runs the main looper until the condition gives a non-null, non-false value, or ms pass, and
     * gives its last value. The clock moves on with real time, so delayed messages (also of
     * background loopers) are delivered.
     */
    private static <T> T poll(Callable<T> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            T value = condition.call();
            if ((value != null && !Boolean.FALSE.equals(value)) || System.currentTimeMillis() > end) return value;
            Thread.sleep(50);
        }
    }

    /**
     * Pulls the screen's list (root holds its SwipeRefreshLayout, page listens to it) to refresh while the
     * server fails, then while it gives each answer, and waits each time for the indicator to stop.
     */
    public static void refreshFails(View root, SwipeRefreshLayout.OnRefreshListener page, String path, JSONObject... answers)
            throws Exception {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) root.findViewById(cn.fenretor.ifans.R.id.srl_container);
        for (int i = -1; i < answers.length; i++) {
            Backend.start().failNext(path, i < 0 ? null : answers[i]);
            srl.setRefreshing(true);
            page.onRefresh();
            waitFor("the refresh indicator to stop", () -> !srl.isRefreshing());
        }
    }

    /** The texts of the visible text views on a screen, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
