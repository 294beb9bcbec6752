/*
 * Drives MainActivity after real logins against the backend started before each test. The drawer
 * must show the user's nick, gender icon and head, and after the server expires sessions, a new
 * main screen must still show the nick and store a different session id. The push test reads the
 * client id the app broadcast at start, waits for the server to store it, sends a push payload and
 * follows the red dots into NotificationActivity. The last test recreates the main screen and
 * checks that its content frame holds one visible page.
 */
package cn.fenretor.ifans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.module.user.NotificationActivity;
import cn.fenretor.ifans.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** The main screen's drawer (user data, session refresh) and the push jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The server's data is read inside synchronized (b), the lock these tests take whenever they
     * touch the backend's state while the app's requests may be in flight.
     */
    private Backend b;

    @Before
    public void setUp() {
        b = Backend.start();
    }

    @Test
    public void drawerShowsTheUserAndRefreshesAnExpiredSession() throws Exception {
        // logIn returns the intent LoginActivity started; starting it here builds the main screen
        // with the session that login stored.
        MainActivity main = (MainActivity) Host.start(logIn("13800000002", "password34"));
        nick(main, "小红");
        ImageView gender = (ImageView) main.findViewById(R.id.iv_gender);
        // The icon is compared by the resource id it was created from, because two drawables from
        // the same resource are separate objects.
        assertEquals(R.drawable.female, shadowOf(gender.getDrawable()).getCreatedFromResId());
        // the head Picasso fetched from the server's image URL
        final ImageView head = (ImageView) main.findViewById(R.id.iv_head_big);
        assertTrue(Host.waitFor("the head from the server", () -> head.getDrawable() != null));

        String session = PrefUtils.getSessionId();
        // After expireSessions the second screen can only show the nick if the app obtains a fresh
        // session; the assertNotEquals below confirms the stored id changed.
        b.expireSessions();
        MainActivity again = (MainActivity) Host.start(new Intent(main, MainActivity.class));
        nick(again, "小红");
        assertNotEquals(session, PrefUtils.getSessionId());
    }

    @Test
    public void clientIdReachesTheServerAndPushesShowAsNotifications() throws Exception {
        // The push list and the new-push flag are static and outlive a single test, so they are
        // reset before this test relies on them.
        MyApplication.listPushData.clear();
        MyGetuiReceiver.hasNewPushData = false;
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, logIn("13800000001", "password12")).setup();
        MainActivity main = controller.get();
        // the push stand-in's client-id broadcast of that start
        String cId = null;
        // Every broadcast sent so far is scanned; the last one whose action extra is 10002 gives
        // the clientid.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getIntExtra("action", 0) == 10002) cId = sent.getStringExtra("clientid");
        }
        assertNotNull(cId);
        final String expected = cId;
        assertTrue(Host.waitFor("the client id at the server", () -> {
            // The server's users list is read under its lock on each poll, until the user at index
            // 1 holds the broadcast client id.
            synchronized (b) {
                return expected.equals(b.users.get(1).cId);
            }
        }));

        Intent push = new Intent("com.igexin.sdk.action.YOUR_GETUI_APPID").setPackage(main.getPackageName());
        push.putExtra("action", 10001);
        // The payload is UTF-8 JSON bytes with the keys a NotificationEntity is filled from; its
        // push_desc is the text later looked for in the notification list.
        push.putExtra("payload", "{\"push_Id\":7,\"push_type\":1,\"push_desc\":\"小红关注了你\",\"push_userid\":2}"
                .getBytes("UTF-8"));
        main.sendBroadcast(push);
        assertTrue(Host.waitFor("the push data", () -> MyGetuiReceiver.hasNewPushData));
        // While the main screen stays in front the second dot stays invisible; only after the
        // pause-to-resume cycle below must both dots be visible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_red_dot_2).getVisibility());
        // the user comes back to the main screen
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_red_dot_1).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_red_dot_2).getVisibility());

        main.findViewById(R.id.rl_notification).performClick();
        // The flag is already cleared by the tap itself, before the notification screen is started
        // by Host.next.
        assertFalse(MyGetuiReceiver.hasNewPushData);
        Activity notification = Host.next();
        assertTrue(notification instanceof NotificationActivity);
        // Host.texts walks the whole decor view, so finding the push_desc text proves the payload
        // reached the list's rows.
        assertTrue(Host.texts(notification.getWindow().getDecorView()).contains("小红关注了你"));
    }

    @Test
    public void recreatedMainScreenKeepsOneCopyOfEachPage() throws Exception {
        // This test builds the activity directly, without logging in first.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.rl_share).performClick();
        // recreate rebuilds the activity from its saved state; showing the share page again must
        // then leave exactly two children in the content frame, one of them visible, not extra
        // copies of a page.
        controller.recreate();
        MainActivity main = controller.get();
        main.findViewById(R.id.rl_share).performClick();
        // idle runs the queued main-thread work, such as pending fragment transactions, before the
        // frame's children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = (ViewGroup) main.findViewById(R.id.fl_content);
        assertEquals(2, content.getChildCount());
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
        }
        assertEquals(1, shown);
    }

    /** Logs in through LoginActivity and returns the intent of the MainActivity it opens. */
    private static Intent logIn(String phone, String password) throws Exception {
        // LoginActivity is started directly rather than through the launcher, so no Welcome or
        // guide screen runs first.
        Activity login = Host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_username)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The started intent is awaited rather than started with Host.next, because each caller
        // decides how to build MainActivity: with Host.start or with its own controller.
        Intent main = Host.waitFor("login to open the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    private static void nick(final Activity main, final String nick) throws Exception {
        final TextView tvNick = (TextView) main.findViewById(R.id.tv_nick);
        // waitFor stops only on a non-null value, so the lambda returns null until the text
        // matches; the assertEquals then restates the match.
        assertEquals(nick, Host.waitFor("the nick " + nick, () -> nick.equals(tvNick.getText().toString()) ? nick : null));
    }
}
