/*
 * Runs the drawer's personal screens (personal page, my circle, my appointments) for seed user 1
 * against the backend replacement. Each test first computes the expected rows from the backend's
 * own collections under its monitor. It then polls the screen's adapter until the row count
 * matches, because pages load in the background. Login and posting come from ShowJobsTest. The
 * appointments test first buys a ticket through the PayTask class, with its paid flag switched on
 * only for that purchase.
 */
package cn.fenretor.ifans.module.user;

import static cn.fenretor.ifans.module.show.ShowJobsTest.login;
import static cn.fenretor.ifans.module.show.ShowJobsTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.Host;
import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.interaction.ActivityDetailActivity;
import cn.fenretor.ifans.module.interaction.CircleDetailActivity;
import cn.fenretor.ifans.module.show.ShowDetailActivity;
import cn.fenretor.ifans.util.CommonUtils;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.InteractionApi;
import backend.ShowApi;

@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {

    /**
     * The backend of the running test, set again before each test.
     */
    private Backend b;

    @Before
    public void setUp() {
        b = Backend.start();
    }

    /** Logs 小明 in and opens the home screen's drawer, once his nick shows in it. */
    private static MainActivity loggedInDrawer() throws Exception {
        login("13800000001", "password12");
        final MainActivity main = (MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Opens the drawer. The nick appears only after the user's details have loaded, so waiting
        // for it shows the session works.
        main.findViewById(R.id.rl_top_right).performClick();
        Host.waitFor("小明's nick in the drawer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "小明".equals(((TextView) main.findViewById(R.id.tv_nick)).getText().toString());
            }
        });
        return main;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void waitForCount(final android.widget.AdapterView<?> list, final int count) throws Exception {
        Host.waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared on every poll, because the adapter grows as pages arrive.
                return list.getAdapter().getCount() == count;
            }
        });
        // waitFor has already failed on timeout, so this repeats the count only to state it.
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void personalPageShowsNickGenderAndPhotosAndOpensOne() throws Exception {
        MainActivity main = loggedInDrawer();
        main.findViewById(R.id.rl_head_and_nick).performClick();
        Activity page = Host.next();
        assertEquals(PersonalDetailActivity.class, page.getClass());
        List<ShowApi.Share> mine = new ArrayList<>();
        synchronized (b) {
            // The user's shares as the backend holds them; the grid should show exactly these.
            for (ShowApi.Share s : b.show.shares) if (s.user.id == 1) mine.add(s);
        }
        GridView grid = (GridView) page.findViewById(R.id.cgv_content);
        waitForCount(grid, mine.size());
        assertEquals("小明", text(page, R.id.tv_nick));
        assertEquals(R.drawable.male, shadowOf(((ImageView) page.findViewById(R.id.iv_gender)).getDrawable()).getCreatedFromResId());
        // The share with the latest time should be the first cell, since the grid lists newest
        // first.
        ShowApi.Share newest = Collections.max(mine, new Comparator<ShowApi.Share>() {
            @Override
            public int compare(ShowApi.Share x, ShowApi.Share y) {
                return Long.compare(x.time, y.time);
            }
        });
        // Clicks cell 0 with a freshly made view; the detail screen must receive the newest
        // share's id.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity detail = Host.next();
        assertEquals(ShowDetailActivity.class, detail.getClass());
        assertEquals(newest.id, detail.getIntent().getIntExtra("id", -1));
    }

    @Test
    public void myCircleShowsMyQuestionsNewestFirstLoadsOlderAndOpensOne() throws Exception {
        login("13800000001", "password12");
        // more than a page of 小明's questions
        for (int i = 0; i < 7; i++)
            post(Const.PATH_PUBLISH_ASK, "type", "1", "title", "我的问题" + i, "contents", "内容" + i);
        List<InteractionApi.Community> mine = new ArrayList<>();
        synchronized (b) {
            for (InteractionApi.Community c : b.interaction.communitys) if (c.user.id == 1) mine.add(c);
        }
        // Sorted newest first, the order the screen lists its rows in.
        Collections.sort(mine, new Comparator<InteractionApi.Community>() {
            @Override
            public int compare(InteractionApi.Community x, InteractionApi.Community y) {
                return Long.compare(y.time, x.time);
            }
        });
        List<String> titles = new ArrayList<>();
        for (InteractionApi.Community c : mine) titles.add(c.title);

        loggedInDrawer().findViewById(R.id.rl_circle).performClick();
        Activity circle = Host.next();
        assertEquals(MyCircleActivity.class, circle.getClass());
        ListView lv = (ListView) circle.findViewById(R.id.lv_content);
        // The first page holds 10 rows, and the posts above ensure there are more than that.
        waitForCount(lv, 10);
        assertEquals(titles.subList(0, 10), rowTitles(lv));
        View row = lv.getAdapter().getView(0, null, lv);
        // The reply count is read from the backend's JSON for the question, wrapped in the
        // screen's label.
        assertEquals("回复（" + b.interaction.communityJson(mine.get(0)).getInt("c_num") + "）", text(row, R.id.tv_count));
        assertEquals(CommonUtils.getStringTime(mine.get(0).time, "yyyy-MM-dd"), text(row, R.id.tv_time));

        // Selecting the tenth row reaches the end of the list, which makes the screen load the
        // next page, up to 20 rows in all.
        lv.setSelection(9);
        waitForCount(lv, Math.min(20, mine.size()));
        assertEquals(titles.subList(0, lv.getAdapter().getCount()), rowTitles(lv));

        // Row 1 opens the detail of the second-newest question.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Activity detail = Host.next();
        assertEquals(CircleDetailActivity.class, detail.getClass());
        assertEquals(mine.get(1).id, detail.getIntent().getIntExtra("id", -1));
    }

    private static List<String> rowTitles(ListView lv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) titles.add(text(lv.getAdapter().getView(i, null, lv), R.id.tv_title));
        return titles;
    }

    @Test
    public void myAppointmentsShowTheBoughtTicketAndItsOrder() throws Exception {
        login("13800000001", "password12");
        // The detail of activity 1; its price shows a currency sign once loaded, and the buy
        // button needs that price.
        final Activity select = Host.start(new Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity.class).putExtra("id", 1));
        Host.waitFor("the activity's price", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(select, R.id.tv_price).startsWith("￥");
            }
        });
        // With the flag on, the pay call succeeds. It is cleared in finally so later tests do not
        // start with a paid state.
        PayTask.setPaid(true);
        try {
            select.findViewById(R.id.btn_buy).performClick();
            Host.waitFor("the order's dialog", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null
                            && "订单信息".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
                }
            });
        } finally {
            PayTask.setPaid(false);
        }
        InteractionApi.Order order;
        int count = 0;
        synchronized (b) {
            // The last order in the list is the one this purchase made; count covers all of user
            // 1's orders, seeded ones included.
            order = b.interaction.orders.get(b.interaction.orders.size() - 1);
            for (InteractionApi.Order o : b.interaction.orders) if (o.user.id == 1) count++;
        }
        assertEquals(1, order.select.id);

        loggedInDrawer().findViewById(R.id.rl_appointment).performClick();
        final FragmentActivity appointments = (FragmentActivity) Host.next();
        assertEquals(MyAppointmentActivity.class, appointments.getClass());
        ListView lv = (ListView) appointments.findViewById(R.id.lv_content);
        // The first page shows at most 10 rows.
        waitForCount(lv, Math.min(10, count));
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(order.select.name, text(row, R.id.tv_title));
        assertEquals("价格：30.0", text(row, R.id.tv_price));
        assertEquals("购买于 " + CommonUtils.getStringTime(order.time, "yyyy-MM-dd"), text(row, R.id.tv_buy_time));
        // The new ticket, at row 0, is not expired.
        assertEquals(R.drawable.unexpired, shadowOf(((ImageView) row.findViewById(R.id.iv_expire)).getDrawable()).getCreatedFromResId());
        // the seeded ticket for the concert that has begun is marked expired
        int expired = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (text(v, R.id.tv_title).equals("新年合唱音乐会"))
                expired = shadowOf(((ImageView) v.findViewById(R.id.iv_expire)).getDrawable()).getCreatedFromResId();
        }
        assertEquals(R.drawable.expired, expired);

        // A row click opens the order's dialog fragment.
        lv.performItemClick(row, 0, 0);
        View dialog = orderDialog(appointments, order.voucher);
        assertEquals(order.select.name, text(dialog, R.id.tv_activity_name));
        assertEquals("￥30.0", text(dialog, R.id.tv_price));
        assertEquals(order.tradeNum, text(dialog, R.id.tv_order_no));
        assertEquals("小明", text(dialog, R.id.tv_name));
        assertEquals("13800000001", text(dialog, R.id.tv_contact));
        assertTrue(Host.texts(dialog).contains(CommonUtils.getStringTime(order.time, "yyyy-MM-dd")));

        // an answer without data is an empty list, and the next refresh brings the appointments
        b.failNext("/user/RefreshUserSelectsList.do", new JSONObject().put("resultCode", 0));
        ActivityController<MyAppointmentActivity> c = Robolectric.buildActivity(MyAppointmentActivity.class).setup();
        ListView again = (ListView) c.get().findViewById(R.id.lv_content);
        // Lets the first load, answered without data, finish with an empty list before the
        // refresh.
        Host.idle(500);
        ((SwipeRefreshLayout.OnRefreshListener) c.get()).onRefresh();
        waitForCount(again, Math.min(10, count));
        // the order's dialog, made again with its screen, shows the same order
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        orderDialog(c.get(), order.voucher);
        // The dialog must show the same order again after the activity is recreated.
        c.recreate();
        orderDialog(c.get(), order.voucher);
    }

    /** The order dialog's view once it shows the voucher. */
    private static View orderDialog(final FragmentActivity appointments, final String voucher) throws Exception {
        // Polls the dialog fragment under the tag the screen gives it; null until its view shows
        // the expected voucher.
        return Host.waitFor("the order with its voucher", new Callable<View>() {
            @Override
            public View call() {
                DialogFragment f = (DialogFragment) appointments.getSupportFragmentManager().findFragmentByTag("");
                View v = f == null ? null : f.getView();
                return v != null && voucher.equals(text(v, R.id.tv_voucher)) ? v : null;
            }
        });
    }
}
