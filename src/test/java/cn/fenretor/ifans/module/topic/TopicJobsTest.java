/*
 * Robolectric tests that drive the topic screens against a backend started fresh for each test.
 * The screens covered are the main gallery, the news and recommend pages, the detail pages,
 * comments, sharing and the user's collection. Each test starts activities through Host, follows
 * the activity a tap opens with Host.next, and waits for asynchronous answers with Host.waitFor
 * before asserting. Rows are checked by rendering adapter views into text. The field b, the
 * PrefUtils login flags and WXAPIFactory.lastReq are shared state that setUp resets. login posts
 * through HttpUtils, so the session it gets is the one later screens use, and it must run before a
 * screen that needs an account is opened.
 */
package cn.fenretor.ifans.module.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.Host;
import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.module.user.MyCollectionActivity;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.wxapi.ShareDialogFragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.TopicApi;

/** The jobs of the topic screens, run through the app's screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {

    /**
     * The backend for the current test; tests publish items, script the next answer on a path and
     * expire sessions through it.
     */
    private Backend b;

    @Before
    public void setUp() {
        b = Backend.start();
        // Every test starts logged out; tests that need an account call login, which sets the flag
        // back to true.
        PrefUtils.setIsLogin(false);
        // share asserts lastReq is non-null right after a tap, so a request left by an earlier
        // test must not satisfy that check.
        WXAPIFactory.lastReq = null;
    }

    @Test
    public void galleryCardOpensItsTopicWithNewsAndRecommendPages() throws Exception {
        Activity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AdapterView<?> gallery = (AdapterView<?>) main.findViewById(R.id.cgContent);
        Host.waitFor("the gallery's cards", () -> gallery.getChildCount() > 1);
        // Worked case: with the first card selected at position 0, model is 1.
        int model = gallery.getSelectedItemPosition() + 1;          // music, then model
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible position; with position 1 and first visible 0 the click goes to child 1.
        gallery.performItemClick(gallery.getChildAt(model - gallery.getFirstVisiblePosition()), model, model);
        FragmentActivity topic = (FragmentActivity) Host.next();
        assertEquals(TopicFragment.TYPE_MODEL, ((InformationAndRecommendActivity) topic).type);
        assertTrue(Host.texts(loaded(page(topic, 0), 3)).contains("机甲拼装模型新品开订"));

        // Tapping the recommend header moves the pager to page 1 and swaps which indicator is
        // visible; the information header moves it back.
        topic.findViewById(R.id.rl_recommend).performClick();
        assertEquals(1, ((ViewPager) topic.findViewById(R.id.vp_content)).getCurrentItem());
        assertEquals(View.VISIBLE, topic.findViewById(R.id.iv_recommend_indicator).getVisibility());
        assertEquals(View.INVISIBLE, topic.findViewById(R.id.iv_information_indicator).getVisibility());
        assertTrue(Host.texts(loaded(page(topic, 1), 2)).contains("1/144拼装机甲"));
        topic.findViewById(R.id.rl_information).performClick();
        assertEquals(0, ((ViewPager) topic.findViewById(R.id.vp_content)).getCurrentItem());
    }

    @Test
    public void newsListRefreshAddsNewerAndScrollingLoadsOlder() throws Exception {
        FragmentActivity topic = topic(TopicFragment.TYPE_MUSIC);
        final ListView lv = loaded(page(topic, 0), 10);
        assertEquals(10, lv.getCount());
        assertTrue(row(lv, 0).contains("周末livehouse独立乐队专场开票\n"));

        // A newer music news item exists only on the server until the refresh below fetches it and
        // puts it at the top.
        b.topic.publish(TopicApi.NEWS, TopicFragment.TYPE_MUSIC, "乐队巡演新增加场", "应乐迷要求，巡演新增两场。");
        ((SwipeRefreshLayout.OnRefreshListener) fragment(topic, 0)).onRefresh();
        // Ten loaded rows plus the one published item make 11.
        Host.waitFor("the newer row", () -> lv.getCount() == 11);
        assertTrue(row(lv, 0).startsWith("乐队巡演新增加场\n应乐迷要求，巡演新增两场。\n"));
        // Each text in a row ends with a newline, so this ending pins the last two fields of the
        // new row.
        assertTrue(row(lv, 0).endsWith("\n0\n刚刚\n"));
        assertTrue(row(lv, 1).contains("周末livehouse独立乐队专场开票"));
        // The spinner must be stopped once the refresh answer has been handled.
        assertFalse(((SwipeRefreshLayout) fragment(topic, 0).getView().findViewById(R.id.srl_container)).isRefreshing());

        scrollToEnd(lv);
        Host.waitFor("the older rows", () -> lv.getCount() > 11);
        // The scroll to the end adds three older rows: 11 becomes 14.
        assertEquals(14, lv.getCount());
        assertTrue(row(lv, 13).contains("民乐新声：古筝与电子乐的碰撞"));
    }

    @Test
    public void newsDetailShowsItsPageAndTogglesCollect() throws Exception {
        // Logged in, so the collect tap below reaches the server instead of opening LoginActivity.
        login("13800000001", "password12");
        ListView lv = loaded(page(topic(TopicFragment.TYPE_MAKE_UP), 0), 3);
        FragmentActivity detail = open(lv, 0);
        assertEquals("春季彩妆流行色发布", detail.getIntent().getStringExtra("title"));
        String url = shadowOf((WebView) detail.findViewById(R.id.wv_content)).getLastLoadedUrl();
        assertEquals("https://server.example:8080/page/news/23", url);
        // fetch reads the page over HTTP from the backend, showing the URL the WebView loaded is
        // served with this title.
        assertTrue(fetch(url).contains("<h1>春季彩妆流行色发布</h1>"));
        assertEquals(R.drawable.uncollected, icon(detail));

        detail.findViewById(R.id.rl_collect).performClick();
        // The toast is awaited before the icon is read, because the icon changes only when the
        // answer arrives.
        waitToast("收藏成功");
        assertEquals(R.drawable.collected, icon(detail));
        // Opening the same row starts a new detail activity, whose icon must come from the
        // server's collected state, hence the wait.
        final FragmentActivity again = open(lv, 0);
        Host.waitFor("the collected icon", () -> icon(again) == R.drawable.collected);
        assertEquals(R.drawable.collected, icon(again));
        again.findViewById(R.id.rl_collect).performClick();
        waitToast("取消收藏成功");
        assertEquals(R.drawable.uncollected, icon(again));

        // With the login flag cleared, the collect tap opens LoginActivity instead of sending a
        // request.
        PrefUtils.setIsLogin(false);
        again.findViewById(R.id.rl_collect).performClick();
        assertTrue(Host.next() instanceof LoginActivity);
    }

    @Test
    public void commentsShowSendWithNickAndLoadOlder() throws Exception {
        login("13800000002", "password34");
        FragmentActivity detail = open(loaded(page(topic(TopicFragment.TYPE_ASTRONOMY), 0), 3), 0);
        detail.findViewById(R.id.rl_comment).performClick();
        Activity comments = Host.next();
        final ListView lv = loaded((ListView) comments.findViewById(R.id.lv_content), 10);
        assertEquals("本月流星雨观测指南", ((TextView) comments.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(row(lv, 0).contains("许愿清单准备好了"));

        EditText input = (EditText) comments.findViewById(R.id.et_input);
        comments.findViewById(R.id.rl_send).performClick();           // empty: nothing is sent
        input.setText("我也要去看！");
        comments.findViewById(R.id.rl_send).performClick();
        // The input is cleared as soon as the send is tapped, before the server answers.
        assertEquals("", input.getText().toString());
        Host.waitFor("the newer row", () -> lv.getCount() == 11);
        // The new row shows the nick of the logged-in account, the time and the sent text.
        assertEquals("小红\n刚刚\n我也要去看！\n", row(lv, 0));
        assertEquals(0, ShadowToast.shownToastCount());                 // no "参数为空" from an empty send

        scrollToEnd(lv);
        Host.waitFor("the older rows", () -> lv.getCount() > 11);
        // Two older comments arrive: 11 becomes 13.
        assertEquals(13, lv.getCount());
        assertTrue(row(lv, 12).contains("第一！终于等到了"));
    }

    @Test
    public void listsDetailAndCommentsOutliveFailuresErrorsAndAnswersWithoutData() throws Exception {
        // A success code with no resultData, used to check that screens survive an answer without
        // data.
        JSONObject noData = new JSONObject().put("resultCode", 0);
        FragmentActivity topic = topic(TopicFragment.TYPE_MUSIC);
        ListView news = loaded(page(topic, 0), 10);
        // The news refresh is scripted to get an error answer and then an answer without data.
        Host.refreshFails(fragment(topic, 0).getView(), (SwipeRefreshLayout.OnRefreshListener) fragment(topic, 0),
                "/news/RefreshNewsList.do", Backend.fail(-1, "数据错误"), noData);
        loadMoreWithoutData(news, "/news/LoadMoreNewsList.do");
        topic.findViewById(R.id.rl_recommend).performClick();
        ListView recommends = loaded(page(topic, 1), 10);
        Host.refreshFails(fragment(topic, 1).getView(), (SwipeRefreshLayout.OnRefreshListener) fragment(topic, 1),
                "/recommend/RefreshRecommendsList.do", Backend.fail(-1, "数据错误"), noData);
        loadMoreWithoutData(recommends, "/recommend/LoadMoreRecommendsList.do");

        login("13800000002", "password34");
        ListView astronomy = loaded(page(topic(TopicFragment.TYPE_ASTRONOMY), 0), 3);
        // The detail's own load gets the answer without data, so its icon stays uncollected, as
        // checked below.
        b.failNext("/news/LoadNews.do", noData);
        FragmentActivity detail = open(astronomy, 0);
        detail.findViewById(R.id.rl_comment).performClick();
        Activity comments = Host.next();
        ListView lv = loaded((ListView) comments.findViewById(R.id.lv_content), 10);
        assertEquals(R.drawable.uncollected, icon(detail));
        Host.refreshFails(comments.getWindow().getDecorView(), (SwipeRefreshLayout.OnRefreshListener) comments,
                "/news/RefreshNewsCommentList.do", Backend.fail(-1, "数据错误"));
        loadMoreWithoutData(lv, "/news/LoadMoreNewsCommentList.do");
        // a comment that could not be sent is given back
        EditText input = (EditText) comments.findViewById(R.id.et_input);
        // With null as the scripted answer, the send ends in the connection-failure toast and the
        // typed text is put back.
        b.failNext("/news/AddNewsComment.do", null);
        input.setText("发不出去");
        comments.findViewById(R.id.rl_send).performClick();
        waitToast("连接失败，请检查网络");
        assertEquals("发不出去", input.getText().toString());
    }

    @Test
    public void recommendListRefreshAddsNewerAndScrollingLoadsOlder() throws Exception {
        FragmentActivity topic = topic(TopicFragment.TYPE_MUSIC);
        topic.findViewById(R.id.rl_recommend).performClick();
        final ListView lv = loaded(page(topic, 1), 10);
        // A recommend row shows the category, title and text first, and ends with a number.
        assertTrue(row(lv, 0).startsWith("唱片\n《夜航》首版黑胶\n限量五百张，附手写歌词卡。\n"));
        assertTrue(row(lv, 0).endsWith("\n56\n"));
        // The photo loads asynchronously into the first visible row's ImageView, so the test waits
        // until it holds a drawable.
        Host.waitFor("the first row's photo", () -> lv.getChildCount() > 0
                && ((ImageView) lv.getChildAt(0).findViewById(R.id.iv_content)).getDrawable() != null);
        assertNotNull(((ImageView) lv.getChildAt(0).findViewById(R.id.iv_content)).getDrawable());

        b.topic.publish(TopicApi.RECOMMEND, TopicFragment.TYPE_MUSIC, "限定版节拍器", "透明外壳，限量发售。");
        ((SwipeRefreshLayout.OnRefreshListener) fragment(topic, 1)).onRefresh();
        Host.waitFor("the newer row", () -> lv.getCount() == 11);
        // The refreshed row carries a different category from the loaded ones.
        assertTrue(row(lv, 0).startsWith("新品\n限定版节拍器\n"));

        scrollToEnd(lv);
        Host.waitFor("the older rows", () -> lv.getCount() > 11);
        // Two older rows arrive: 11 becomes 13.
        assertEquals(13, lv.getCount());
        assertTrue(row(lv, 12).contains("机械节拍器"));
    }

    @Test
    public void recommendDetailOpensFromRowAndTogglesCollect() throws Exception {
        login("13800000001", "password12");
        FragmentActivity topic = topic(TopicFragment.TYPE_MODEL);
        ListView lv = loaded(page(topic, 1), 2);
        FragmentActivity detail = open(lv, 0);
        // Rows on page 1 open RecommendDetailActivity, not the news detail.
        assertTrue(detail instanceof RecommendDetailActivity);
        assertEquals("https://server.example:8080/page/recommend/13",
                shadowOf((WebView) detail.findViewById(R.id.wv_content)).getLastLoadedUrl());
        detail.findViewById(R.id.rl_collect).performClick();
        waitToast("收藏成功");
        assertEquals(R.drawable.collected, icon(detail));

        final FragmentActivity again = open(lv, 0);
        Host.waitFor("the collected icon", () -> icon(again) == R.drawable.collected);
        assertEquals(R.drawable.collected, icon(again));
        again.findViewById(R.id.rl_collect).performClick();
        waitToast("取消收藏成功");
        assertEquals(R.drawable.uncollected, icon(again));
    }

    @Test
    public void shareHandsUrlTitleAndTextToWeChatAndCloses() throws Exception {
        login("13800000001", "password12");
        FragmentActivity topic = topic(TopicFragment.TYPE_PAINT);
        FragmentActivity news = open(loaded(page(topic, 0), 3), 0);
        // the picture is fetched again, and memory is collected meanwhile
        Picasso.with(news).invalidate(news.getIntent().getStringExtra("img"));
        news.findViewById(R.id.rl_share).performClick();
        System.gc();
        // rl_friend sends to the WeChat session scene; rl_circle, used below, sends to the
        // timeline scene.
        share(news, R.id.rl_friend);
        SendMessageToWX.Req req = WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://server.example:8080/page/news/17", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("水彩写生：春日公园", req.message.title);
        assertEquals("带上小本子和颜料，去公园画一幅春天。", req.message.description);
        // The news item has a picture, so a thumbnail is attached; compare the item without photo
        // at the end.
        assertNotNull(req.message.thumbData);

        FragmentActivity recommend = open(loaded(page(topic, 1), 2), 0);
        recommend.findViewById(R.id.rl_share).performClick();
        share(recommend, R.id.rl_circle);
        req = WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://server.example:8080/page/recommend/15", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("专业水彩颜料24色", req.message.title);
    }

    @Test
    public void myCollectionShowsCollectedNewestFirstAndOpensDetail() throws Exception {
        login("13800000003", "password56");
        // News 14 is collected first and recommend 16 second, so a newest-first list puts
        // recommend 16 at row 0.
        assertEquals(0, post(Const.PATH_SWITCH_COLLECT_INFORMATION, "newsId", "14").getInt("resultCode"));
        assertEquals(0, post(Const.PATH_SWITCH_COLLECT_RECOMMEND, "recommendId", "16").getInt("resultCode"));

        Activity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.rl_collection).performClick();
        Activity collection = Host.next();
        assertTrue(collection instanceof MyCollectionActivity);
        ListView lv = loaded((ListView) collection.findViewById(R.id.lv_content), 2);
        // The collection refresh fails with an error answer, and the two loaded rows must stay as
        // they are.
        Host.refreshFails(collection.getWindow().getDecorView(), (SwipeRefreshLayout.OnRefreshListener) collection,
                "/user/RefreshUserFavouritesList.do", Backend.fail(-1, "数据错误"));
        assertEquals(2, lv.getCount());
        assertTrue(row(lv, 0).contains("入门数位板"));
        assertTrue(row(lv, 1).contains("机甲拼装模型新品开订"));

        final FragmentActivity detail = open(lv, 0);
        assertTrue(detail instanceof RecommendDetailActivity);
        assertEquals(16, detail.getIntent().getIntExtra("id", -1));
        Host.waitFor("the collected icon", () -> icon(detail) == R.drawable.collected);
        assertEquals(R.drawable.collected, icon(detail));
        // Row 1 is the collected news item, so it opens the news detail.
        lv.performItemClick(null, 1, 1);
        assertTrue(Host.next() instanceof InformationDetailActivity);
    }

    @Test
    public void collectAfterSessionExpiredRefreshesSessionAndRetries() throws Exception {
        login("13800000002", "password34");
        // The session from login is no longer accepted, so the collect tap needs the app's session
        // refresh before it can succeed.
        b.expireSessions();
        FragmentActivity detail = open(loaded(page(topic(TopicFragment.TYPE_MAKE_UP), 1), 2), 0);
        detail.findViewById(R.id.rl_collect).performClick();            // 5, RefreshSession, again: 0
        waitToast("收藏成功");
        assertEquals(R.drawable.collected, icon(detail));
        detail.findViewById(R.id.rl_collect).performClick();
        waitToast("取消收藏成功");
    }

    @Test
    public void commentAfterSessionExpiredIsSentOnceRefreshed() throws Exception {
        login("13800000003", "password56");
        FragmentActivity detail = open(loaded(page(topic(TopicFragment.TYPE_MODEL), 0), 3), 0);
        detail.findViewById(R.id.rl_comment).performClick();
        Activity comments = Host.next();
        final ListView lv = loaded((ListView) comments.findViewById(R.id.lv_content), 2);
        // Expired only after the comments are loaded, so only the send meets the expired session.
        b.expireSessions();
        ((EditText) comments.findViewById(R.id.et_input)).setText("做工怎么样？");
        comments.findViewById(R.id.rl_send).performClick();            // 1, RefreshSession, again: 0
        Host.waitFor("the comment sent", () -> lv.getCount() == 3);
        // Two loaded comments plus the sent one make 3; the row shows that account's nick.
        assertEquals("阿杰\n刚刚\n做工怎么样？\n", row(lv, 0));
    }

    @Test
    public void recommendWithoutPhotoOpensAndSharesWithoutThumbnail() throws Exception {
        login("13800000001", "password12");
        // Started directly with extras but no picture, so the detail must open and share with no
        // image.
        FragmentActivity detail = (FragmentActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(),
                RecommendDetailActivity.class).putExtra("id", 14).putExtra("title", "模型专用剪钳")
                .putExtra("url", "https://server.example:8080/page/recommend/14").putExtra("content", "单刃设计"));
        assertFalse(detail.isFinishing());
        detail.findViewById(R.id.rl_share).performClick();
        share(detail, R.id.rl_friend);
        assertEquals("模型专用剪钳", WXAPIFactory.lastReq.message.title);
        // No picture, so no thumbnail is attached.
        assertNull(WXAPIFactory.lastReq.message.thumbData);
    }

    /** Scrolls to the end while the server answers success without data, then again as the older rows come. */
    private void loadMoreWithoutData(ListView lv, String path) throws Exception {
        // The count before any load, which the older rows must exceed.
        int before = lv.getCount();
        // The first load after reaching the end gets success without data.
        b.failNext(path, new JSONObject().put("resultCode", 0));
        scrollToEnd(lv);
        // Rows 0 to 2 are reported visible between the two end scrolls.
        shadowOf(lv).getOnScrollListener().onScroll(lv, 0, 3, lv.getCount());
        // This end scroll must still start a load, so a load that ended without data does not stop
        // later ones.
        scrollToEnd(lv);
        Host.waitFor("the older rows", () -> lv.getCount() > before);
    }

    private static FragmentActivity topic(int type) throws Exception {
        // The type extra selects which topic the activity shows, as the gallery test checks with
        // TYPE_MODEL.
        return (FragmentActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(),
                InformationAndRecommendActivity.class).putExtra(TopicFragment.TYPE, type));
    }

    /** The news (0) or recommend (1) page of InformationAndRecommendActivity. */
    private static Fragment fragment(FragmentActivity topic, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so only
        // pages the adapter has created are found.
        return topic.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + position);
    }

    private static ListView page(FragmentActivity topic, int position) {
        return (ListView) fragment(topic, position).getView().findViewById(R.id.lv_content);
    }

    private static ListView loaded(final ListView lv, final int rows) throws Exception {
        // Waits for at least rows entries; the list may hold more.
        Host.waitFor(rows + " rows", () -> lv.getCount() >= rows);
        return lv;
    }

    /** The texts of row i as the list shows them. */
    private static String row(ListView lv, int i) {
        // A null convertView makes the adapter build a new row, so any position can be read,
        // visible or not.
        return Host.texts(lv.getAdapter().getView(i, null, lv));
    }

    /** What the list does when its last row comes into view. */
    private static void scrollToEnd(ListView lv) {
        // Reports the last three rows visible; with 11 rows, first visible is 8 and rows 8 to 10
        // show.
        shadowOf(lv).getOnScrollListener().onScroll(lv, lv.getCount() - 3, 3, lv.getCount());
    }

    private static FragmentActivity open(ListView lv, int i) throws Exception {
        // No view is passed; the position and id are both i.
        lv.performItemClick(null, i, i);
        return (FragmentActivity) Host.next();
    }

    private static int icon(Activity detail) {
        // The drawable's source resource id, compared with R.drawable.collected or
        // R.drawable.uncollected.
        return shadowOf(((ImageView) detail.findViewById(R.id.iv_collect)).getDrawable()).getCreatedFromResId();
    }

    private static void waitToast(final String text) throws Exception {
        // The condition gives back the text once the latest toast matches and null until then, so
        // waitFor's result is that text.
        assertEquals(text, Host.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null));
    }

    /** Taps the share target in the share dialog once it shows, and waits for the dialog to close. */
    private static void share(final FragmentActivity a, int target) throws Exception {
        ShareDialogFragment dialog = Host.waitFor("the share dialog", () -> {
            // The share dialog is looked up under an empty tag, and it is only used once its view
            // exists, so the target can be tapped.
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("");
            return f instanceof ShareDialogFragment && f.getView() != null ? (ShareDialogFragment) f : null;
        });
        dialog.getView().findViewById(target).performClick();
        // The request is checked right after the tap, so it must be made while the tap is handled.
        assertNotNull(WXAPIFactory.lastReq);
        assertTrue(Host.waitFor("the share dialog to close", () -> a.getSupportFragmentManager().findFragmentByTag("") == null));
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The delimiter "\A" matches only at the start of input, so next() returns the whole
            // page.
            return s.useDelimiter("\\A").next();
        }
    }

    /** Posts the form through the app's HttpUtils (its cookie store holds the session) and waits for the answer. */
    private static JSONObject post(String path, String... params) throws Exception {
        JSONObject body = new JSONObject();
        // params alternate name and value; an odd count reads past the end and throws.
        for (int i = 0; i < params.length; i += 2) {
            body.put(params[i], params[i + 1]);
        }
        // A one-element array lets the handler hand the answer out; only a JSON success fills it,
        // so a failed request leaves it null and the wait gets no answer.
        final JSONObject[] answer = new JSONObject[1];
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, path, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        });
        return Host.waitFor("the answer to " + path, () -> answer[0]);
    }

    /** Logs in through the Login endpoint and keeps token and session as LoginActivity does. */
    private static void login(String phone, String password) throws Exception {
        // The token and session id come from the answer's resultData, which must be present.
        JSONObject data = post(Const.PATH_LOGIN, "u_phone", phone, "u_password", password).getJSONObject("resultData");
        PrefUtils.setToken(data.getString("token"));
        PrefUtils.setSessionId(data.getString("sessionId"));
        // The flag is set last, after the token and session are stored.
        PrefUtils.setIsLogin(true);
    }
}
