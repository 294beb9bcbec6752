/*
 * Exercises the interaction screens end to end under Robolectric against the backend, logged in
 * through the API as the first test user, from a position fixed in setUp. Tests open
 * InteractionActivity for a category type and inspect its two pager pages, the activities list and
 * the question circle, then the activity detail, purchase, order list, question detail, report and
 * share screens. Server state is read and changed directly inside synchronized (b), and tests that
 * add records remove them again. Failures are forced with failNext on a request path, and every
 * wait goes through Host, which runs the main looper until the expected change appears or
 * Host.WAIT passes.
 */
package cn.fenretor.ifans.module.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.Host;
import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.module.user.MyAppointmentActivity;
import cn.fenretor.ifans.module.user.PersonalDetailActivity;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import backend.Backend;
import backend.InteractionApi;
import backend.User;

@RunWith(RobolectricTestRunner.class)
public class InteractionJobsTest {

    private Backend b;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its backend from Backend.start before the position and login below are
        // set up.
        b = Backend.start();
        app = RuntimeEnvironment.getApplication();
        // This position is sent with list requests and is what distances are measured from; with
        // it, an activity at the same coordinates shows 0M, and
        // distanceIsMetresFromThePositionSent moves the latitude to get a known distance.
        MyApplication.latitude = 39.9087;
        MyApplication.longitude = 116.3975;
        // Logging in through the API skips LoginActivity but leaves the same token, session id and
        // login flag in the prefs, so every screen started afterwards acts as the logged-in user.
        login("13800000001", "password12");
    }

    /** Posts with the app's own client (and so its session cookie) and waits for the answer. */
    private static JSONObject post(String path, String... params) throws Exception {
        // A one-element array lets the anonymous handler hand its answer back; it stays null until
        // onSuccess runs, and waitFor polls exactly that.
        final JSONObject[] answer = new JSONObject[1];
        JSONObject body = new JSONObject();
        // params come in key, value pairs, e.g. post(path, "u_phone", phone, "u_password",
        // password) puts two fields into the JSON body.
        for (int i = 0; i < params.length; i += 2) body.put(params[i], params[i + 1]);
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, path, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        });
        // Only onSuccess with a JSON object fills the answer, so a failed request ends in
        // waitFor's AssertionError after Host.WAIT.
        return Host.waitFor("the answer to " + path, () -> answer[0]);
    }

    /** Logs in through Login.do and keeps what LoginActivity keeps. */
    private static void login(String phone, String password) throws Exception {
        // The token and session id are read from resultData; a missing key throws JSONException,
        // which fails setUp before any test runs.
        JSONObject data = post(Const.PATH_LOGIN, "u_phone", phone, "u_password", password).getJSONObject("resultData");
        PrefUtils.setToken(data.getString("token"));
        PrefUtils.setSessionId(data.getString("sessionId"));
        PrefUtils.setIsLogin(true);
    }

    private FragmentActivity interaction(int type) throws Exception {
        return (FragmentActivity) Host.start(new Intent(app, InteractionActivity.class).putExtra("type", type));
    }

    /** The fragment of the interaction screen's page (0 activities, 1 circle). */
    private static Fragment page(FragmentActivity a, int page) {
        // The tag is the one the support library's FragmentPagerAdapter gives its fragments, built
        // from the pager's view id and the page index; until the pager has made that page the
        // lookup returns null.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + page);
    }

    /** The list of the interaction screen's page (0 activities, 1 circle) once it holds more than min rows. */
    private static ListView list(FragmentActivity a, int page, int min) throws Exception {
        // getView must be non-null here, so this is called only after the screen has been set up
        // and the page created.
        Fragment f = page(a, page);
        ListView lv = (ListView) f.getView().findViewById(R.id.lv_content);
        // On the activities page the first data row sits at position 1 and position 0 holds other
        // content, so callers wait for more than 1 row there and more than 0 on the circle page.
        Host.waitFor("more than " + min + " rows on page " + page, () -> lv.getAdapter().getCount() > min);
        return lv;
    }

    private static String row(ListView lv, int position) {
        // getView with a null convertView builds a fresh row from the adapter's data, so the texts
        // do not depend on what is laid out on screen.
        return Host.texts(lv.getAdapter().getView(position, null, lv));
    }

    /** Scrolls the list as a user would, until its last row comes into view. */
    private static void scrollToEnd(ListView lv) {
        // The scroll listener is a private field of AbsListView, so it is read by reflection and
        // called with the positions a real scroll would report.
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
        int total = lv.getAdapter().getCount();
        // The first call reports the top three rows in view; the second puts the last three in
        // view, e.g. for 14 rows firstVisible 11 with 3 visible reaches row 13, the end of the
        // list that the paging tests rely on.
        l.onScroll(lv, 0, 3, total);
        l.onScroll(lv, total - 3, 3, total);
    }

    private static <T extends Fragment> T dialog(FragmentActivity a, Class<T> cls) throws Exception {
        return cls.cast(Host.waitFor("the dialog " + cls.getSimpleName(), () -> {
            // The dialogs are looked up under the empty tag; also requiring a view makes sure
            // onCreateView has run before callers read or fill its fields.
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("");
            return cls.isInstance(f) && f.getView() != null ? f : null;
        }));
    }

    /** Fills the question dialog and publishes. */
    private static void ask(CirclePublishDialogFragment dialog, String title, String desc) {
        ((EditText) dialog.getView().findViewById(R.id.et_title)).setText(title);
        ((EditText) dialog.getView().findViewById(R.id.et_desc)).setText(desc);
        // Publishing sends whatever the two fields hold at the moment of the click.
        dialog.getView().findViewById(R.id.btn_publish).performClick();
    }

    private static boolean toast(String text) throws Exception {
        // ShadowToast keeps only the latest toast, so a later toast hides an earlier one from this
        // check.
        return Host.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Activity detail(int id) throws Exception {
        Activity a = Host.start(new Intent(app, ActivityDetailActivity.class).putExtra("id", id));
        // A non-empty price is the sign that the detail request has answered; reading the screen
        // earlier would find it empty.
        Host.waitFor("the activity's price", () -> ((TextView) a.findViewById(R.id.tv_price)).length() > 0);
        return a;
    }

    /** The rows a question's detail shows: its header, then each comment and reply the server holds for it. */
    private int rows(int community) {
        // n starts at 1 for the header row, then counts every comment of that question on the
        // server, replies included.
        int n = 1;
        synchronized (b) {
            for (InteractionApi.Comment c : b.interaction.comments) if (c.community == community) n++;
        }
        return n;
    }

    private int orders() {
        synchronized (b) {
            // The orders list is read under the backend's lock, because the app's purchase
            // requests may add to it at the same time.
            return b.interaction.orders.size();
        }
    }

    /** The threads that cycle ad pagers. */
    private static int pagerThreads() {
        int n = 0;
        // Counts live threads whose stack has a run method of an inner class of ActivityFragment;
        // the break makes each thread count once, however many of its frames match.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith(ActivityFragment.class.getName() + "$") && e.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        // The drag runs along the middle of the view from 90% to 10% of its width in eight 10 ms
        // moves, e.g. on a 360 px pager x goes from 324 down to 36 before the finger lifts.
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, v.getWidth() * (0.9f - i * 0.1f), y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, v.getWidth() * 0.1f, y, 0));
    }

    @Test
    public void categoryOpensItsScreenWhosePagesSwitchByTabAndSwipe() throws Exception {
        MainActivity main = (MainActivity) Host.start(new Intent(app, MainActivity.class));
        // rl_selected shows the categories, whose views appear only once loaded, so findViewById
        // is polled until iv_model exists.
        main.findViewById(R.id.rl_selected).performClick();
        View model = Host.waitFor("the categories", () -> main.findViewById(R.id.iv_model));
        model.performClick();
        InteractionActivity a = (InteractionActivity) Host.next();
        // The model category opens the interaction screen with type 2.
        assertEquals(2, a.type);
        ViewPager vp = (ViewPager) a.findViewById(R.id.vp_content);
        View activityMark = a.findViewById(R.id.iv_activity_indicator);
        View circleMark = a.findViewById(R.id.iv_circle_indicator);
        // Row 1 of the activities page must show the first activity of that category.
        assertTrue(row(list(a, 0, 1), 1).contains("模特走秀基础训练营"));
        // A tab click switches the pager and the indicators; both are checked after every switch,
        // whether by tab or by swipe.
        a.findViewById(R.id.rl_circle).performClick();
        assertEquals(1, vp.getCurrentItem());
        assertEquals(View.VISIBLE, circleMark.getVisibility());
        assertEquals(View.INVISIBLE, activityMark.getVisibility());
        assertTrue(row(list(a, 1, 0), 0).contains("平面模特怎么找第一份工作？"));
        a.findViewById(R.id.rl_activity).performClick();
        assertEquals(0, vp.getCurrentItem());
        assertEquals(View.VISIBLE, activityMark.getVisibility());
        swipeLeft(vp);
        // The pager settles through scrolling run on the looper, so the swipe's result is awaited
        // rather than read at once.
        Host.waitFor("the swipe to the circle page", () -> vp.getCurrentItem() == 1);
        assertEquals(1, vp.getCurrentItem());
        assertEquals(View.VISIBLE, circleMark.getVisibility());
        assertEquals(View.INVISIBLE, activityMark.getVisibility());
    }

    @Test
    public void activityListShowsAdsRowsAndPages() throws Exception {
        FragmentActivity a = interaction(1);
        ListView lv = list(a, 0, 1);
        // Eleven rows means position 0 plus the first ten activities.
        assertEquals(11, lv.getAdapter().getCount());
        long created;
        synchronized (b) {
            created = b.interaction.selects.get(0).createTime;
        }
        // The expected time text is made from the server's own createTime by the app's formatter,
        // so it matches whatever moment the test runs at.
        assertEquals("周末民谣小酒馆专场\n" + CommonUtils.transToDescTime(created) + "\n北京东城区鼓楼东大街\n0M\n赞 \n36\n", row(lv, 1));
        // the ad carousel: a tap on the second ad, once the ads have come, opens its page
        View ad = ((ViewPager) a.findViewById(R.id.vp_content)).findViewWithTag(1);
        // The click is repeated inside the wait because the ad view does nothing until the ads
        // have arrived; peek leaves the intent in place for Host.next below.
        Intent intent = Host.waitFor("the ad's page to open", () -> {
            ad.performClick();
            return shadowOf(app).peekNextStartedActivity();
        });
        String url = intent.getStringExtra("url");
        assertEquals("https://server.example:8080/page/ad/2", url);
        Activity page = Host.next();
        assertTrue(page instanceof AdDetailActivity);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
        // The URL is also fetched directly, which the backend answers, to show it leads to the
        // expected page content.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains("城市光影摄影大赛征稿"));
        }
        // refresh adds newer, the end of the list brings the older page
        InteractionApi.Select s = new InteractionApi.Select();
        s.id = 100;
        s.type = 1;
        s.name = "临时加场：屋顶音乐会";
        s.host = "屋顶乐队";
        s.location = "北京东城区";
        s.latitude = 39.9087;
        s.longitude = 116.3975;
        s.price = "10";
        // A createTime of now makes the new activity newer than every existing one, so refresh
        // must put it at row 1; its start is one hour later.
        s.createTime = System.currentTimeMillis();
        s.startTime = s.createTime + 3600000;
        synchronized (b) {
            b.interaction.selects.add(s);
        }
        ((ActivityFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":0")).onRefresh();
        Host.waitFor("the newer activity", () -> lv.getAdapter().getCount() == 12);
        assertTrue(row(lv, 1).contains("临时加场：屋顶音乐会"));
        assertTrue(row(lv, 2).contains("周末民谣小酒馆专场"));
        scrollToEnd(lv);
        // Reaching the end loads the older page: 12 rows plus the two activities not yet shown
        // gives 14.
        Host.waitFor("the older activities", () -> lv.getAdapter().getCount() == 14);
        assertEquals(14, lv.getAdapter().getCount());
        assertTrue(row(lv, 12).contains("交响乐赏析讲座"));
        assertTrue(row(lv, 13).contains("街头音乐节志愿者招募"));
        // The added activity is taken out again so the backend's list is as it was before the
        // test.
        synchronized (b) {
            b.interaction.selects.remove(s);
        }
    }

    @Test
    public void activityListOutlivesFailuresAndTheRemakingOfItsView() throws Exception {
        // An answer with resultCode 0 and nothing more stands for a failed ad request; the list
        // must still load its rows.
        JSONObject noAds = new JSONObject().put("resultCode", 0);
        b.failNext("/select/LoadSelectAdsList.do", noAds);
        FragmentActivity a = interaction(1);
        ListView lv = list(a, 0, 1);
        Fragment f = page(a, 0);
        // refreshFails makes one refresh that gets no answer and one that gets a resultCode -1
        // answer, and each must stop the refresh indicator.
        Host.refreshFails(f.getView(), (SwipeRefreshLayout.OnRefreshListener) f, "/select/RefreshSelectsList.do", Backend.fail(-1, "数据错误"));
        // The -1 answer ends in this fixed toast text, not in the message the server sent.
        assertTrue(toast("未知错误"));
        // the fragment's view is made again (detached and attached, as the pager does)
        int pagers = pagerThreads();
        FragmentManager fm = a.getSupportFragmentManager();
        // executePendingTransactions runs each commit at once, so the view is destroyed and built
        // again before the assertions.
        fm.beginTransaction().detach(f).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(f).commit();
        fm.executePendingTransactions();
        // The remade view requests the ads again; this time the server answers normally, with
        // three ads.
        assertEquals(3, ((ViewPager) f.getView().findViewById(R.id.vp_content)).getAdapter().getCount());
        Host.waitFor("the stopped pager thread to end", () -> pagerThreads() <= pagers);
    }

    @Test
    public void activityDetailShowsTextsAndExpiredButtonIsInert() throws Exception {
        FragmentActivity a = interaction(1);
        ListView lv = list(a, 0, 1);
        // Clicking position 2 must open the detail of the activity with id 2.
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
        Activity d = Host.next();
        assertEquals(2, d.getIntent().getIntExtra("id", -1));
        Host.waitFor("the activity's price", () -> ((TextView) d.findViewById(R.id.tv_price)).length() > 0);
        String texts = Host.texts(d.getWindow().getDecorView());
        assertTrue(texts, texts.contains("钢琴入门体验课") && texts.contains("和弦琴房") && texts.contains("￥ 0.01")
                && texts.contains("零基础也能弹出第一首曲子。") && texts.contains("购买"));
        // Activity 3 has ended: its buy button reads as expired, and a click must not be consumed,
        // start a screen or show a toast.
        Activity expired = detail(3);
        TextView buy = (TextView) expired.findViewById(R.id.btn_buy);
        assertEquals("活动已过期", buy.getText().toString());
        assertFalse(buy.performClick());
        // Host.next(300) gives null when no activity is started within 300 ms.
        assertNull(Host.next(300));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingATicketPaysOrFailsAndOrdersShowInMyAppointments() throws Exception {
        int before = orders();
        Activity d = detail(1);
        d.findViewById(R.id.btn_buy).performClick();
        // Without setPaid the payment answers as failed, so no order may reach the server; the
        // idle gives any late request time to arrive before counting.
        assertTrue(toast("支付失败"));
        Host.idle(300);
        assertEquals(before, orders());

        // setPaid makes PayTask answer as paid; the finally resets it so a failing assertion
        // cannot leave later purchases paid.
        PayTask.setPaid(true);
        try {
            d.findViewById(R.id.btn_buy).performClick();
            assertTrue(toast("支付成功"));
            AlertDialog dialog = Host.waitFor("the order's dialog", ShadowAlertDialog::getLatestAlertDialog);
            assertNotNull(dialog);
            assertEquals(before + 1, orders());
        } finally {
            PayTask.setPaid(false);
        }
        InteractionApi.Order order;
        synchronized (b) {
            // The new order sits at index before, the count taken before buying.
            order = b.interaction.orders.get(before);
        }
        assertEquals(1, order.user.id);
        assertEquals(1, order.select.id);
        // The dialog's message must carry the order number and voucher the server created, on
        // separate lines.
        assertEquals("订单号：" + order.tradeNum + "\n兑换码：" + order.voucher + "\n（可在 我的预约 里查看）",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        FragmentActivity mine = (FragmentActivity) Host.start(new Intent(app, MyAppointmentActivity.class));
        ListView lv = (ListView) mine.findViewById(R.id.lv_content);
        Host.waitFor("my appointments", () -> lv.getAdapter().getCount() > 0);
        assertTrue(row(lv, 0).contains("周末民谣小酒馆专场"));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // The order's info dialog is found as any DialogFragment under the empty tag.
        DialogFragment info = dialog(mine, DialogFragment.class);
        // The voucher text appears later than the dialog's view, so it is awaited before the texts
        // are read.
        Host.waitFor("the order's voucher", () -> Host.texts(info.getView()).contains(order.voucher));
        String texts = Host.texts(info.getView());
        assertTrue(texts, texts.contains(order.tradeNum) && texts.contains("小明") && texts.contains("13800000001"));
        info.getView().findViewById(R.id.btn_activity_detail).performClick();
        Activity again = Host.next();
        assertTrue(again instanceof ActivityDetailActivity);
        assertEquals(1, again.getIntent().getIntExtra("id", -1));

        // With the login flag off, buying must open LoginActivity and create no order.
        PrefUtils.setIsLogin(false);
        d.findViewById(R.id.btn_buy).performClick();
        assertTrue(Host.next() instanceof LoginActivity);
        assertEquals(before + 1, orders());
    }

    @Test
    public void circleListShowsReplyCountsRefreshesAndPages() throws Exception {
        FragmentActivity a = interaction(1);
        ListView lv = list(a, 1, 0);
        // The circle page's first load shows ten questions.
        assertEquals(10, lv.getAdapter().getCount());
        InteractionApi.Community top = new InteractionApi.Community();
        List<InteractionApi.Community> all = new ArrayList<>();
        synchronized (b) {
            top.id = 100;
            top.type = 1;
            top.user = b.users.get(3);
            top.title = "新问题：节拍器怎么用？";
            top.contents = "总是跟不上拍子";
            top.time = System.currentTimeMillis();
            b.interaction.communitys.add(top);
            // all collects every type-1 question, the new one included, while the lock is held;
            // sorted newest first it is the order the list must show.
            for (InteractionApi.Community c : b.interaction.communitys) if (c.type == 1) all.add(c);
        }
        all.sort((x, y) -> Long.compare(y.time, x.time));
        ((CircleFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":1")).onRefresh();
        Host.waitFor("the new question", () -> lv.getAdapter().getCount() == 11);
        // The new question's row shows its reply count as 0.
        assertEquals("阿杰\n刚刚\n新问题：节拍器怎么用？\n总是跟不上拍子\n回复 \n0\n", row(lv, 0));
        // Each scroll to the end adds up to ten more, e.g. with 24 questions the count goes 11,
        // 21, 24 and the loop stops once all are shown.
        for (int shown = 11; shown < all.size(); shown = lv.getAdapter().getCount()) {
            scrollToEnd(lv);
            int expected = Math.min(all.size(), shown + 10);
            Host.waitFor(expected + " questions", () -> lv.getAdapter().getCount() == expected);
            assertEquals(expected, lv.getAdapter().getCount());
        }
        for (int i = 0; i < all.size(); i++) {
            JSONObject c;
            synchronized (b) {
                c = b.interaction.communityJson(all.get(i));
            }
            String row = row(lv, i);
            // Each row must end with the c_num the server reports for that question, its reply
            // count.
            assertTrue(row, row.contains(c.getString("c_title")) && row.endsWith("\n" + c.getInt("c_num") + "\n"));
        }
        // A scroll past the last page must neither add rows nor show a toast.
        scrollToEnd(lv);
        Host.idle(500);
        assertEquals(all.size(), lv.getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
        synchronized (b) {
            b.interaction.communitys.remove(top);
        }
    }

    @Test
    public void askingAQuestionPutsItOnTopOrAsksToLogIn() throws Exception {
        // Type 4 opens another category, so the question is asked into a different list from the
        // other tests.
        FragmentActivity a = interaction(4);
        ListView lv = list(a, 1, 0);
        int count = lv.getAdapter().getCount();
        a.findViewById(R.id.iv_publish).performClick();
        ask(dialog(a, CirclePublishDialogFragment.class), "逆光人像怎么拍？", "脸总是黑的");
        // A published question adds exactly one row, and it is at the top.
        Host.waitFor("the question asked", () -> lv.getAdapter().getCount() == count + 1);
        String first = row(lv, 0);
        assertTrue(first, first.contains("小明") && first.contains("逆光人像怎么拍？") && first.contains("脸总是黑的"));

        // With the login flag off, the publish button must open LoginActivity instead of the
        // dialog.
        PrefUtils.setIsLogin(false);
        a.findViewById(R.id.iv_publish).performClick();
        assertTrue(Host.next() instanceof LoginActivity);
    }

    @Test
    public void circleListStopsRefreshingOnFailuresShowsNoStrangerHeadAndPublishesFromARemadeDialog() throws Exception {
        InteractionApi.Community top = new InteractionApi.Community();
        User headless = new User();
        headless.id = 100;
        headless.nickname = "无头像";
        // The empty head is the case of a user without a head image.
        headless.head = "";
        synchronized (b) {
            top.id = 101;
            top.type = 5;
            top.user = headless;
            top.title = "没有头像的人提问";
            top.contents = "看得到我吗";
            top.time = System.currentTimeMillis();
            b.interaction.communitys.add(top);
        }
        ActivityController<InteractionActivity> c = Robolectric.buildActivity(InteractionActivity.class,
                new Intent(app, InteractionActivity.class).putExtra("type", 5)).setup();
        // Waiting for more than one row makes sure the new question and at least one other are
        // listed.
        ListView lv = list(c.get(), 1, 1);
        // The refresh indicator must stop both when the server gives no answer and when it answers
        // -1.
        Host.refreshFails(page(c.get(), 1).getView(), (SwipeRefreshLayout.OnRefreshListener) page(c.get(), 1),
                "/community/RefreshCommunitysList.do", Backend.fail(-1, "数据错误"));
        // a row that showed a head, reused for the question of a user without one
        View row = lv.getAdapter().getView(1, null, lv);
        ImageView head = (ImageView) row.findViewById(R.id.iv_head);
        Host.waitFor("the head of row 1", () -> head.getDrawable() != null);
        // Row 1's view is passed back as convertView for row 0, whose user has no head; the head
        // must be cleared at once and still be empty 300 ms later, so no pending image load fills
        // it afterwards.
        lv.getAdapter().getView(0, row, lv);
        assertNull(head.getDrawable());
        Host.idle(300);
        assertNull(head.getDrawable());
        synchronized (b) {
            b.interaction.communitys.remove(top);
        }

        int count = lv.getAdapter().getCount();
        c.get().findViewById(R.id.iv_publish).performClick();
        // A null answer makes the next AddCommunity request fail, which must end in the network
        // toast.
        b.failNext("/community/AddCommunity.do", null);
        ask(dialog(c.get(), CirclePublishDialogFragment.class), "失败的提问", "网络断了");
        assertTrue(toast("发布失败，请检查网络"));
        // the dialog, open as the screen is made again, still publishes
        c.get().findViewById(R.id.iv_publish).performClick();
        // The dialog is opened and shown before the recreate, so the one published from afterwards
        // is the restored instance.
        dialog(c.get(), CirclePublishDialogFragment.class);
        c.recreate();
        ask(dialog(c.get(), CirclePublishDialogFragment.class), "重建后的提问", "还能发吗");
        // The recreated list reloads from a server that no longer holds the headless question, so
        // it is awaited with one row fewer than before.
        ListView again = list(c.get(), 1, count - 2);
        Host.waitFor("the question asked", () -> row(again, 0).contains("重建后的提问"));
    }

    @Test
    public void questionDetailGivesBackTextItFailedToSendAndResendsAReplyAfterASessionRefresh() throws Exception {
        Activity d = Host.start(new Intent(app, CircleDetailActivity.class).putExtra("id", 1));
        // rows counts the question's comments on the server, which is what the list must show once
        // loaded.
        int n = rows(1);
        ListView lv = (ListView) d.findViewById(R.id.lv_content);
        Host.waitFor("the question's comments", () -> lv.getAdapter().getCount() == n);
        EditText input = (EditText) d.findViewById(R.id.et_input);
        // A null answer makes the next AddComment request fail.
        b.failNext("/community/AddComment.do", null);
        input.setText("先存着");
        d.findViewById(R.id.btn_send).performClick();
        assertTrue(toast("连接失败，请检查网络"));
        // The text that failed to send stays in the input so it can be sent again.
        assertEquals("先存着", input.getText().toString());

        assertEquals("阿杰：坚持一个月就能弹简单的歌了\n", row(lv, 1));
        // Clicking comment row 1 makes the next send a reply to that comment's author.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        input.setText("同问");
        // Sessions expire right before sending; the reply must still arrive, once the app has
        // obtained a new session and sent it again.
        b.expireSessions();
        d.findViewById(R.id.btn_send).performClick();
        Host.waitFor("the reply sent", () -> lv.getAdapter().getCount() == n + 1);
        assertEquals("小明回复阿杰：同问\n", row(lv, n));
    }

    @Test
    public void questionDetailShowsCommentsTakesCommentsAndReplies() throws Exception {
        ListView circle = list(interaction(6), 1, 0);
        circle.performItemClick(circle.getAdapter().getView(0, null, circle), 0, 0);
        Activity d = Host.next();
        // Row 0 of the type 6 circle is the question with id 17.
        assertEquals(17, d.getIntent().getIntExtra("id", -1));
        int n = rows(17);
        ListView lv = (ListView) d.findViewById(R.id.lv_content);
        Host.waitFor("the question's comments", () -> lv.getAdapter().getCount() == n);
        String texts = Host.texts(d.getWindow().getDecorView());
        assertTrue(texts, texts.contains("阿杰") && texts.contains("入门望远镜怎么选？") && texts.contains("想看月亮和行星，预算两千。"));
        assertEquals("阿杰：先买个双筒望远镜试试\n", row(lv, 1));
        assertEquals("小红回复阿杰：双筒能看到木星的卫星吗？\n", row(lv, 2));
        assertEquals("小明：八十毫米口径的折射镜就够入门了\n", row(lv, 3));

        EditText input = (EditText) d.findViewById(R.id.et_input);
        input.setText("我也在学");
        d.findViewById(R.id.btn_send).performClick();
        Host.waitFor("the comment sent", () -> lv.getAdapter().getCount() == n + 1);
        assertEquals("小明：我也在学\n", row(lv, n));
        // Clicking row 2 turns the next send into a reply to that row's author, shown in the
        // input's hint.
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
        assertEquals("回复小红：", input.getHint().toString());
        input.setText("加油");
        d.findViewById(R.id.btn_send).performClick();
        Host.waitFor("the reply sent", () -> lv.getAdapter().getCount() == n + 2);
        assertEquals("小明回复小红：加油\n", row(lv, n + 1));

        TextView reply = (TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_content);
        ClickableSpan[] nicks = ((Spanned) reply.getText()).getSpans(0, reply.length(), ClickableSpan.class);
        // The reply row holds two nick spans, the one who replied and then the one replied to;
        // tapping the second must open the profile of user 3.
        nicks[1].onClick(reply);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonalDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("userId", -1));
    }

    @Test
    public void reportNeedsATypeThenIsSentAndCloses() throws Exception {
        Activity d = Host.start(new Intent(app, CircleDetailActivity.class).putExtra("id", 2));
        d.findViewById(R.id.rl_report).performClick();
        Activity report = Host.next();
        assertEquals(2, report.getIntent().getIntExtra("id", -1));
        int before;
        synchronized (b) {
            before = b.interaction.reports.size();
        }
        ((EditText) report.findViewById(R.id.et_content)).setText("广告");
        report.findViewById(R.id.btn_submit).performClick();
        // Submitting without a type shows this toast at once and sends nothing.
        assertEquals("举报类型不能为空", ShadowToast.getTextOfLatestToast());
        report.findViewById(R.id.rl_type).performClick();
        // The type is chosen from the popup window's view tv_qizhapianqian; the server must then
        // store type 4 for the report.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_qizhapianqian).performClick();
        report.findViewById(R.id.btn_submit).performClick();
        assertTrue(toast("举报成功，我们会尽快处理"));
        // A report the server accepts closes the report screen.
        assertTrue(report.isFinishing());
        synchronized (b) {
            assertEquals(before + 1, b.interaction.reports.size());
            JSONObject entry = b.interaction.reports.get(before);
            assertEquals(4, entry.getInt("type"));
            assertEquals(2, entry.getInt("community"));
            assertEquals("广告", entry.getString("contents"));
        }
    }

    @Test
    public void sharingAnActivityHandsItToWeChat() throws Exception {
        // lastReq is static, so it is cleared first; otherwise a request from an earlier test
        // could pass the checks below.
        WXAPIFactory.lastReq = null;
        FragmentActivity d = (FragmentActivity) detail(13);
        // the cover is fetched again, and memory is collected meanwhile
        Picasso.with(app).invalidate(Backend.imgUrl("select_13_1.png"));
        d.findViewById(R.id.rl_share).performClick();
        System.gc();
        Fragment share = dialog(d, Fragment.class);
        // rl_circle sends the share to the timeline scene, checked below together with the page
        // URL, title and description.
        share.getView().findViewById(R.id.rl_circle).performClick();
        SendMessageToWX.Req req = WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://server.example:8080/page/select/13", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("模特走秀基础训练营", req.message.title);
        assertEquals("台步、定点、表情管理全套入门。", req.message.description);
    }

    @Test
    public void distanceIsMetresFromThePositionSent() throws Exception {
        // Moving 0.01 degrees of latitude away from an activity at 39.9087 gives about 1112 m,
        // which the row must show as 1.112KM.
        MyApplication.latitude = 39.8987;
        ListView lv = list(interaction(1), 0, 1);
        assertTrue(row(lv, 1), row(lv, 1).contains("1.112KM"));
    }
}
