/*
 * Robolectric tests that drive the show screens (the wall fragment inside MainActivity,
 * ShowDetailActivity and PublishImageActivity) against a Backend instance and compare what the
 * screens show with the backend's share, comment and user lists. Actions that need a session first
 * call login, which stores the token and session id in PrefUtils. Each check is then made through
 * helpers that read rows straight from list adapters. Asynchronous results are awaited with
 * Host.waitFor, which is given a description and a Callable. Every read or write of the backend's
 * lists holds the lock on the Backend object.
 */
package cn.fenretor.ifans.module.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.Host;
import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.ShowApi;

@RunWith(RobolectricTestRunner.class)
public class ShowJobsTest {

    /**
     * The backend for the current test; its show.shares, show.comments and users lists are the
     * server state the assertions compare against.
     */
    private Backend b;

    @Before
    public void setUp() {
        // Each test gets the instance returned by Backend.start() here, before any screen is
        // opened.
        b = Backend.start();
    }

    /** Posts with the app's own client (and so its session cookie) and waits for the answer. */
    public static JSONObject post(String path, String... params) throws Exception {
        // A one-element array lets the anonymous handler store the response in a captured final
        // local; it stays null until onSuccess runs, which is what the Callable below reports.
        // Params are read as key/value pairs, so post(path, "shareId", "3") sends {"shareId":"3"},
        // and an odd count throws at params[i + 1].
        final JSONObject[] answer = new JSONObject[1];
        JSONObject body = new JSONObject();
        for (int i = 0; i < params.length; i += 2) body.put(params[i], params[i + 1]);
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, path, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        });
        // Only onSuccess with a JSONObject is overridden, so an answer that never reaches it
        // leaves answer[0] null for the Callable.
        return Host.waitFor("the answer to " + path, new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return answer[0];
            }
        });
    }

    /** Logs in through Login.do and keeps what LoginActivity keeps. */
    public static void login(String phone, String password) throws Exception {
        // getJSONObject and getString throw JSONException when resultData or its fields are
        // absent, so a refused login fails here before any preference is written.
        JSONObject data = post(Const.PATH_LOGIN, "u_phone", phone, "u_password", password).getJSONObject("resultData");
        PrefUtils.setToken(data.getString("token"));
        PrefUtils.setSessionId(data.getString("sessionId"));
        PrefUtils.setIsLogin(true);
    }

    /**
     * Linear search under the backend's lock; returns null when no share has the id.
     */
    private ShowApi.Share share(int id) {
        synchronized (b) {
            for (ShowApi.Share s : b.show.shares) if (s.id == id) return s;
        }
        return null;
    }

    /** The server's shares, newest first. */
    private List<ShowApi.Share> newestFirst() {
        // The copy is made under the lock and then sorted, so the backend's own list keeps its
        // order. Comparing y before x sorts descending: times 5 and 9 give the share at 9 first.
        synchronized (b) {
            List<ShowApi.Share> all = new ArrayList<>(b.show.shares);
            Collections.sort(all, new Comparator<ShowApi.Share>() {
                @Override
                public int compare(ShowApi.Share x, ShowApi.Share y) {
                    return Long.compare(y.time, x.time);
                }
            });
            return all;
        }
    }

    /**
     * Opens the wall by clicking the rl_share tab, waits until the ShowFragment in fl_content has
     * a view, then waits until its list has at least one row.
     */
    private static ListView wall(final MainActivity main) throws Exception {
        main.findViewById(R.id.rl_share).performClick();
        final ListView lv = (ListView) Host.waitFor("the wall's view", new Callable<View>() {
            @Override
            public View call() {
                // The fragment can be absent or still without a view right after the click, so
                // null is returned and polled again.
                ShowFragment frag = (ShowFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
                return frag == null ? null : frag.getView();
            }
        }).findViewById(R.id.lv_content);
        Host.waitFor("the wall's first rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getCount() > 0;
            }
        });
        return lv;
    }

    /** The share ids the wall's rows hold, slot by slot. */
    private static List<Integer> wallIds(ListView lv) {
        List<Integer> ids = new ArrayList<>();
        // A row holds up to three shares, each slot tagged with its share id; untagged slots are
        // skipped, so a row with one share adds one id. Rows are built with a null convertView, so
        // every adapter row is read, not only the ones on screen.
        int[] slots = {R.id.rl_image_1, R.id.rl_image_2, R.id.rl_image_3};
        for (int row = 0; row < lv.getAdapter().getCount(); row++) {
            View v = lv.getAdapter().getView(row, null, lv);
            for (int slot : slots) if (v.findViewById(slot).getTag() != null) ids.add((Integer) v.findViewById(slot).getTag());
        }
        return ids;
    }

    /** The share id in the first slot of the top row on screen. */
    private static Object firstOnScreen(ListView lv) {
        // Unlike wallIds this reads the laid-out child at the top, so it reflects what is on
        // screen; null while the list has no children.
        return lv.getChildCount() == 0 ? null : lv.getChildAt(0).findViewById(R.id.rl_image_1).getTag();
    }

    /**
     * Waits for the exact text, then asserts it once more so a mismatch reports expected and
     * actual text.
     */
    private static Activity waitForDetail(final Activity detail, final int viewId, final String text) throws Exception {
        Host.waitFor("\"" + text + "\" on the detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) detail.findViewById(viewId)).getText().toString());
            }
        });
        assertEquals(text, ((TextView) detail.findViewById(viewId)).getText().toString());
        return detail;
    }

    @Test
    public void wallShowsRowsOfThreeNewestFirstRefreshesLoadsOlderAndOpensDetail() throws Exception {
        // The first page holds ten shares, three per row, so 3 + 3 + 3 + 1 gives the four rows
        // asserted below.
        final MainActivity main = (MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        final ListView lv = wall(main);
        List<ShowApi.Share> server = newestFirst();
        List<Integer> ids = new ArrayList<>();
        for (ShowApi.Share s : server) ids.add(s.id);
        assertEquals(ids.subList(0, 10), wallIds(lv));
        assertEquals(4, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(String.valueOf(server.get(0).likes.size()), ((TextView) row.findViewById(R.id.tv_great_1)).getText().toString());
        // the last row holds one share: slots 2 and 3 of a full row reused for it are hidden, so they
        // show and open nothing, and they show again when the row is reused for a full one
        View last = lv.getAdapter().getView(3, lv.getAdapter().getView(1, null, lv), lv);
        assertEquals(View.VISIBLE, last.findViewById(R.id.rl_image_1).getVisibility());
        assertEquals(View.INVISIBLE, last.findViewById(R.id.rl_image_2).getVisibility());
        assertEquals(View.INVISIBLE, last.findViewById(R.id.rl_image_3).getVisibility());
        View full = lv.getAdapter().getView(1, last, lv);
        assertEquals(View.VISIBLE, full.findViewById(R.id.rl_image_2).getVisibility());
        assertEquals(View.VISIBLE, full.findViewById(R.id.rl_image_3).getVisibility());

        // others post, so many that all shares fill whole rows; a pull adds them at the top
        int added = 3 - server.size() % 3;
        synchronized (b) {
            for (int i = 0; i < added; i++) {
                ShowApi.Share s = new ShowApi.Share();
                // The list grows on each add, so each loop pass derives a new id. Adding i to the
                // time makes later ones newer, and inserting each at index 0 keeps ids newest
                // first.
                s.id = 1000 + b.show.shares.size();
                s.user = b.users.get(3);
                s.photo = Backend.imgUrl("wall_" + s.id);
                s.contents = "新的照片";
                s.time = System.currentTimeMillis() + i;
                b.show.shares.add(s);
                ids.add(0, s.id);
            }
        }
        ((ShowFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_content)).onRefresh();
        final Integer newest = ids.get(0);
        Host.waitFor("the newest share at the top of the wall", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return newest.equals(firstOnScreen(lv));
            }
        });
        // The refresh puts the new shares in front of the ten already loaded, so the wall holds
        // ten plus the added ones.
        assertEquals(ids.subList(0, 10 + added), wallIds(lv));

        // scrolling to the last row brings the older ones; the last row is full, and no empty row follows
        lv.setSelection(lv.getCount() - 1);
        Host.waitFor("the older shares", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() > 4;
            }
        });
        assertEquals(ids, wallIds(lv));
        // With the total a multiple of three every row is full, so the row count is exactly
        // ids.size() / 3.
        assertEquals(ids.size() / 3, lv.getAdapter().getCount());

        // The list is returned to the top and laid out again so that child 0 is the wall's first
        // row before it is clicked.
        lv.setSelection(0);
        Host.waitFor("the wall's top row on screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 0;
            }
        });
        lv.getChildAt(0).findViewById(R.id.rl_image_2).performClick();
        Activity detail = Host.next();
        assertEquals(ShowDetailActivity.class, detail.getClass());
        // getIntExtra returns -1 when no "id" extra is present, so a missing id fails this check.
        assertEquals((int) ids.get(1), detail.getIntent().getIntExtra("id", -1));
        waitForDetail(detail, R.id.tv_desc, share(ids.get(1)).contents);
    }

    /** The comment rows' texts, top to bottom. */
    private static List<String> comments(ListView lv) {
        // Adapter row 0 is not a comment (ten comments give a count of 11), so texts start at row
        // 1 and index i here is adapter row i + 1.
        List<String> texts = new ArrayList<>();
        for (int i = 1; i < lv.getAdapter().getCount(); i++)
            texts.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_content)).getText().toString());
        return texts;
    }

    private static void tapCommentOf(ListView lv, String nick) {
        List<String> texts = comments(lv);
        // Searching from the bottom picks the newest matching comment. The prefix nick plus the
        // full-width colon matches plain comments by that nick but not replies, which read
        // "小红回复阿杰：…".
        for (int i = texts.size() - 1; i >= 0; i--) {
            if (texts.get(i).startsWith(nick + "：")) {
                // Both position and id are passed as the adapter row, i + 1.
                lv.performItemClick(lv.getAdapter().getView(i + 1, null, lv), i + 1, i + 1);
                return;
            }
        }
        // Fails the test when no plain comment by the nick is listed.
        throw new AssertionError("no comment by " + nick);
    }

    private static void send(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.et_input)).setText(text);
        detail.findViewById(R.id.btn_send).performClick();
    }

    private static Activity openDetail(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDetailActivity.class).putExtra("id", id);
        return Host.start(intent);
    }

    private static int iconOf(Activity detail) {
        // Robolectric's shadow records which drawable resource the like icon was created from, so
        // the selected and unselected icons can be told apart by resource id.
        return shadowOf(((ImageView) detail.findViewById(R.id.iv_great)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void refreshingTheWallOrADetailStopsOnFailuresErrorsAndNoComments() throws Exception {
        MainActivity main = (MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        wall(main);
        Fragment wall = main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        // Host.refreshFails receives the fragment's view, the fragment as its refresh listener,
        // the request path, and the failing answers from Backend.fail, each pairing a result code
        // with a message.
        Host.refreshFails(wall.getView(), (SwipeRefreshLayout.OnRefreshListener) wall, "/share/RefreshSharesList.do",
                Backend.fail(-1, "数据错误"));
        Activity detail = waitForDetail(openDetail(14), R.id.tv_nick, "小红");
        // The detail's comment refresh is given two answers: a -1 error and code 4 with its
        // no-comments message.
        Host.refreshFails(detail.getWindow().getDecorView(), (SwipeRefreshLayout.OnRefreshListener) detail, "/share/RefreshShareCommentsList.do",
                Backend.fail(-1, "数据错误"), Backend.fail(4, "没有评论"));
    }

    @Test
    public void sharingAPhotoHandsItToWeChatOnceItsImageHasCome() throws Exception {
        // Cleared first so that a request recorded earlier cannot satisfy the checks below.
        WXAPIFactory.lastReq = null;
        final FragmentActivity detail = (FragmentActivity) waitForDetail(openDetail(14), R.id.tv_nick, "小红");
        // the photo is fetched again, and memory is collected meanwhile
        Picasso.with(detail).invalidate(share(14).photo);
        detail.findViewById(R.id.iv_share).performClick();
        System.gc();
        Fragment dialog = Host.waitFor("the share dialog", new Callable<Fragment>() {
            @Override
            public Fragment call() {
                // The dialog is counted as shown only once its fragment exists and has a view,
                // since its button is clicked through that view.
                Fragment f = detail.getSupportFragmentManager().findFragmentByTag("");
                return f != null && f.getView() != null ? f : null;
            }
        });
        dialog.getView().findViewById(R.id.rl_circle).performClick();
        // The click is expected to have recorded its WeChat request in WXAPIFactory.lastReq, the
        // timeline scene checked below.
        SendMessageToWX.Req req = WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("用户 小红 在“发烧友”分享了一张图片", req.message.title);
    }

    @Test
    public void detailShowsShareLikesUnlikesCommentsAndReplies() throws Exception {
        // This phone's user is id 1, the one whose like on share 14 is toggled below.
        login("13800000001", "password12");
        final ShowApi.Share s = share(14);
        final Activity detail = waitForDetail(openDetail(14), R.id.tv_nick, "小红");
        String texts = Host.texts(detail.getWindow().getDecorView());
        assertTrue(texts, texts.contains("今晚的舞台太美了\n"));
        assertTrue(texts, texts.contains(CommonUtils.getStringTime(s.time, "yyyy/MM/dd")));
        final ListView lv = (ListView) detail.findViewById(R.id.lv_content);
        Host.waitFor("the newest ten comments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Eleven rows are the non-comment row 0 plus the first page of ten comments.
                return lv.getAdapter().getCount() == 11;
            }
        });
        // the newest ten comments, oldest first
        assertEquals("阿杰：这张可以当壁纸", comments(lv).get(9));

        // seeded as liked by 小明: unlike, then like again
        final int count = s.likes.size();
        assertEquals(R.drawable.show_great_selected, iconOf(detail));
        detail.findViewById(R.id.ll_great).performClick();
        waitForDetail(detail, R.id.tv_great_count, String.valueOf(count - 1));
        assertEquals(R.drawable.show_great_unselected, iconOf(detail));
        // likes holds user ids, so 1 is the logged-in user.
        assertFalse(share(14).likes.contains(1));
        detail.findViewById(R.id.ll_great).performClick();
        waitForDetail(detail, R.id.tv_great_count, String.valueOf(count));
        assertEquals(R.drawable.show_great_selected, iconOf(detail));
        assertTrue(share(14).likes.contains(1));

        detail.findViewById(R.id.btn_publish).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_input).getVisibility());
        send(detail, "拍得真好");
        Host.waitFor("the comment sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() == 12;
            }
        });
        assertEquals("小明：拍得真好", comments(lv).get(10));

        tapCommentOf(lv, "小红");
        // Tapping a comment turns the input into a reply to its author; after sending, the hint
        // goes back to the plain comment prompt checked at the end.
        assertEquals("回复小红：", ((EditText) detail.findViewById(R.id.et_input)).getHint().toString());
        send(detail, "同感");
        Host.waitFor("the reply sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() == 13;
            }
        });
        assertEquals("小明回复小红：同感", comments(lv).get(11));
        assertEquals("评论内容", ((EditText) detail.findViewById(R.id.et_input)).getHint().toString());
    }

    @Test
    public void replyingToOneselfIsRefused() throws Exception {
        // Logs in as the user with this phone and then taps 小红's own comment, which the test
        // treats as the same person replying to themselves.
        login("13800000002", "password34");
        Activity detail = waitForDetail(openDetail(14), R.id.tv_nick, "小红");
        final ListView lv = (ListView) detail.findViewById(R.id.lv_content);
        Host.waitFor("the share's comments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() > 1;
            }
        });
        // The comment total is taken before sending so the end of the test can show the refused
        // reply was not stored.
        int before;
        synchronized (b) {
            before = b.show.comments.size();
        }
        tapCommentOf(lv, "小红");
        send(detail, "自己回复自己");
        Host.waitFor("the toast 不能回复自己", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "不能回复自己".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("不能回复自己", ShadowToast.getTextOfLatestToast());
        synchronized (b) {
            assertEquals(before, b.show.comments.size());
        }
    }

    @Test
    public void scrollingToTheLastCommentPutsTheOlderOnesInFront() throws Exception {
        Activity detail = waitForDetail(openDetail(14), R.id.tv_nick, "小红");
        final ListView lv = (ListView) detail.findViewById(R.id.lv_content);
        // Counts every comment the backend holds for share 14; one more row than that is the full
        // list.
        int all = 0;
        synchronized (b) {
            for (ShowApi.Comment c : b.show.comments) if (c.share == 14) all++;
        }
        final int rows = all + 1;
        Host.waitFor("the newest ten comments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() == 11;
            }
        });
        // Row 10 is the last comment of the first page; selecting it loads the older comments,
        // which go in front, so index 0 is the oldest.
        lv.setSelection(10);
        Host.waitFor("all " + all + " comments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() == rows;
            }
        });
        assertEquals(rows, lv.getAdapter().getCount());
        assertEquals("阿杰：好羡慕，我没抢到票", comments(lv).get(0));
        assertEquals("小红回复阿杰：下次一起去呀", comments(lv).get(1));
    }

    @Test
    public void aLikeAfterTheSessionEndedRenewsItAndLikes() throws Exception {
        login("13800000002", "password34");
        Activity detail = waitForDetail(openDetail(3), R.id.tv_nick, "阿杰");
        String count = ((TextView) detail.findViewById(R.id.tv_great_count)).getText().toString();
        // Sessions are ended on the server while the app still holds its token and session id.
        b.expireSessions();
        detail.findViewById(R.id.ll_great).performClick();
        waitForDetail(detail, R.id.tv_great_count, String.valueOf(Integer.parseInt(count) + 1));
        assertTrue(share(3).likes.contains(2));
        // post uses the app's own client, so a resultCode of 0 on cancelling the like shows that
        // client still works after the renewal.
        assertEquals(0, post(Const.PATH_SHARE_DETAIL_CANCEL_PRAISE, "shareId", "3").getInt("resultCode"));
    }

    /** The next activity started for a result with the action, as the system receives it. */
    private static Intent startedForResult(Activity activity, String action) {
        // Skips started-for-result intents whose action differs, such as a chooser started
        // earlier, until one with the wanted action is found.
        for (;;) {
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            if (action.equals(intent.getAction())) return intent;
        }
    }

    @Test
    public void publishingAPhotoPutsItAtTheHeadOfTheWall() throws Exception {
        login("13800000001", "password12");
        final MainActivity main = (MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        final ListView lv = wall(main);
        main.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView().findViewById(R.id.iv_publish).performClick();
        final Activity publish = Host.next();
        assertEquals(PublishImageActivity.class, publish.getClass());

        // a photo taken with the camera goes to the crop from where the camera put it
        publish.findViewById(R.id.iv_image).performClick();
        // In the image dialog item 1 takes a photo with the camera and item 0 picks from the
        // gallery.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent capture = startedForResult(publish, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The camera result comes with no data intent, so the app must hand the crop the
        // EXTRA_OUTPUT uri it gave the camera.
        shadowOf(publish).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(output, startedForResult(publish, "com.android.camera.action.CROP").getData());

        publish.findViewById(R.id.iv_image).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = startedForResult(publish, Intent.ACTION_PICK);
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = startedForResult(publish, "com.android.camera.action.CROP");
        assertEquals(Uri.parse("content://media/external/images/media/7"), crop.getData());
        // A 750x750 bitmap stands in the "data" extra the crop screen returns.
        Bitmap cropped = Bitmap.createBitmap(750, 750, Bitmap.Config.ARGB_8888);
        shadowOf(publish).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        ((EditText) publish.findViewById(R.id.et_content)).setText("第一次发图");
        final int before = newestFirst().size();
        // the token asked for at the start has come
        Host.waitFor("the upload token", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // token is a private field of PublishImageActivity, read by reflection; publishing
                // waits until it is set.
                java.lang.reflect.Field token = PublishImageActivity.class.getDeclaredField("token");
                token.setAccessible(true);
                return token.get(publish) != null;
            }
        });
        publish.findViewById(R.id.btn_publish).performClick();
        Host.waitFor("the publish screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.isFinishing();
            }
        });
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // After publishing, the newest share on the server must be the new one: user 1, the
        // entered text, and a photo url under the share_ prefix with the phone.
        final ShowApi.Share s = newestFirst().get(0);
        assertEquals(before + 1, newestFirst().size());
        assertEquals("第一次发图", s.contents);
        assertEquals(1, s.user.id);
        assertTrue(s.photo, s.photo.startsWith(Backend.imgUrl("share_13800000001_")));

        // The publish screen's result is delivered to MainActivity as the system would, which is
        // what puts the new photo at the head of the wall.
        shadowOf(main).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
        Host.waitFor("the new photo at the head of the wall", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Integer.valueOf(s.id).equals(firstOnScreen(lv));
            }
        });
        assertEquals(s.id, (int) wallIds(lv).get(0));
    }

    @Test
    public void publishingWithoutTextOrPictureIsRefused() throws Exception {
        login("13800000001", "password12");
        // Opened directly with no picture: an empty text is refused first, then text alone is
        // refused for the missing picture, and the screen stays open with nothing added to the
        // server.
        Activity publish = Host.start(new Intent(RuntimeEnvironment.getApplication(), PublishImageActivity.class));
        int before = newestFirst().size();
        publish.findViewById(R.id.btn_publish).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) publish.findViewById(R.id.et_content)).setText("只有文字");
        publish.findViewById(R.id.btn_publish).performClick();
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        assertEquals(before, newestFirst().size());
    }
}
