/*
 * Checks both launch paths under Robolectric with the backend started before each test. With the
 * first-open flag set, the launcher opens WelcomeActivity, then GuideActivity, whose start button
 * opens MainActivity, and the flag ends up cleared. With the flag cleared, WelcomeActivity waits
 * and then opens MainActivity directly.
 */
package cn.fenretor.ifans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.fenretor.ifans.module.user.GuideActivity;
import cn.fenretor.ifans.module.user.WelcomeActivity;
import cn.fenretor.ifans.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void firstLaunchShowsGuideThenMain() throws Exception {
        PrefUtils.setIsFirstOpened(true);
        Activity welcome = Host.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        Activity guide = Host.next();
        assertTrue(guide instanceof GuideActivity);
        assertTrue(welcome.isFinishing());
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(Host.next() instanceof MainActivity);
        // The flag is checked last, after the whole first-launch path has run.
        assertTrue(!PrefUtils.getIsFirstOpened());
    }

    @Test
    public void laterLaunchWaitsThenOpensMain() throws Exception {
        PrefUtils.setIsFirstOpened(false);
        long start = System.currentTimeMillis();
        Activity welcome = Host.launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        Activity main = Host.next();
        assertTrue(main instanceof MainActivity);
        // At least 2000 ms of real time must pass before MainActivity starts; Host.next moves the
        // looper clock along with real time, so the welcome delay is actually waited out.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(welcome.isFinishing());
    }
}
