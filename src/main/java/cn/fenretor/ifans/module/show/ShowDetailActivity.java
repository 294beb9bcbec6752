/*
 * Shows one shared photo, picked by the int "id" intent extra, together with its comment thread,
 * and lets the user like or unlike it, comment, reply to a comment and share it. onCreate finishes
 * at once when the extra is absent; otherwise init wires the views and loadData sends two
 * independent POSTs, one for the header details and one for the newest comments. Comments live in
 * a single list that the adapter also reads, kept oldest first: pull-to-refresh appends newer ones
 * at the end, and scrolling to the last row inserts older ones at the front. Like, unlike and
 * comment requests carry a session cookie; on a not-authorized result each tries one session
 * refresh and resend, then opens LoginActivity.
 */
package cn.fenretor.ifans.module.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;
import cn.fenretor.ifans.view.CircleImageView;
import cn.fenretor.ifans.view.ListAndSpanConflictTextView;
import cn.fenretor.ifans.wxapi.ShareDialogFragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header buttons, publish, send and mask views, dispatched by
 * view id in onClick, and as the pull-to-refresh listener.
 */
public class ShowDetailActivity extends FragmentActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "ShowDetailActivity";

    // LOAD API
    private static final int LOAD_DETAIL_SUCCESS = 0;
    /**
     * resultCode values of the share detail reply; -1 is also the default used when resultCode is
     * missing, so a reply without it shows the data error toast.
     */
    private static final int LOAD_DETAIL_ERROR = -1;
    private static final int LOAD_DETAIL_PARAM_NULL = 1;
    private static final int LOAD_DETAIL_PARAM_ERROR = 2;
    private static final int LOAD_DETAIL_DATA_NULL = 3;

    //loader param
    private static final int LOAD_COUNT = 10;
    /**
     * LOAD_COUNT is sent as "count" on both refresh and load-more requests; the two flags tell
     * notifyNewData whether a page holds newer comments to append or older ones to prepend.
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    private static final int LOAD_FLAG_MORE = 2;

    /**
     * resultCode values of both comment list replies; -1 is the default when the code is missing,
     * and 4 (no comments) is handled without any message.
     */
    private static final int LOAD_COMMENT_SUCCESS = 0;
    private static final int LOAD_COMMENT_ERROR = -1;
    private static final int LOAD_COMMENT_PARAM_NULL = 1;
    private static final int LOAD_COMMENT_PARAM_ERROR = 2;
    private static final int LOAD_COMMENT_DATA_NULL = 3;
    private static final int LOAD_COMMENT_NO_COMMENT = 4;

    // PRAISE API
    private static final int PRAISE_SUCCESS = 0;
    /**
     * resultCode values shared by the like and unlike replies, read in parsePraiseResponse.
     */
    private static final int PRAISE_ERROR = -1;
    private static final int PRAISE_NOT_AUTH = 1;
    private static final int PRAISE_PARAM_NULL = 2;
    private static final int PRAISE_PARAM_ERROR = 3;
    private static final int PRAISE_DATA_NULL = 4;
    private static final int PRAISE_NOT_DOWN = 5;
    private static final int PRAISE_HAS_DONE = 5;

    // Publish comment API
    private static final int PUBLISH_COMMENT_SUCCESS = 0;
    /**
     * resultCode values of the publish reply; 1 triggers the session refresh and resend path, and
     * 4 and 5 are ignored without a message.
     */
    private static final int PUBLISH_COMMENT_ERROR = -1;
    private static final int PUBLISH_COMMENT_NOT_AUTH = 1;
    private static final int PUBLISH_COMMENT_PARAM_NULL = 2;
    private static final int PUBLISH_COMMENT_PARAM_ERROR = 3;
    private static final int PUBLISH_COMMENT_DATA_NULL = 4;
    private static final int PUBLISH_COMMENT_REPLIER_INVALID = 5;
    private static final int PUBLISH_COMMENT_REPLY_SELF = 6;


    private SwipeRefreshLayout srlContainer;
    private ListView lvContent;

    private LinearLayout llHeader;

    private ImageView ivImage;
    private CircleImageView ivHead;
    private ImageView ivBack;
    private ImageView ivShare;
    private LinearLayout llGreat;
    private ImageView ivGreat;
    private TextView tvGreatCount;
    private TextView tvNick;
    private TextView tvTime;
    private TextView tvDesc;

    private RelativeLayout rlInput;
    private EditText etInput;
    private RelativeLayout rlRealSend;
    private Button btnSend;

    private View vMask;

    /**
     * The adapter is built on this same instance, so rows change by mutating it and calling
     * notifyDataSetChanged; index 0 holds the oldest comment and the last index the newest.
     */
    private ArrayList<CommentEntity> list = new ArrayList<>();
    private CommentAdapter adapter;

    private Button btnPublish;
    // Data
    private int id;
    /**
     * Header data filled by getAndSetDetailData; the share click reads shareUrl, nick and desc,
     * and showShareDialog reads imageUrl.
     */
    private String shareUrl;
    private String imageUrl;
    /** Picasso holds a Target only weakly, so the share's is kept here until it is called. */
    private Target shareTarget;
    private String headUrl;
    private int greatCount;
    /**
     * 0 means the user has not liked the share; any other value is shown as liked, and praise
     * results set it to 1 or back to 0.
     */
    private int likeState;
    private String nick;
    private long time;
    private String desc;

    private LayoutInflater inflater;
    private InputMethodManager imManager;


    // redo publish comment
    private String content;
    /**
     * Reply target chosen by tapping a row: isComment false makes the next send include repliedId
     * as replyId, and content keeps the last sent text so resend can rebuild the request after the
     * input box has been cleared.
     */
    private boolean isComment = true;
    private int repliedId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_detail);

        // -1 is the default when the extra is absent, and the activity closes without loading
        // anything in that case.
        id = getIntent().getIntExtra("id", -1);

        if (id == -1) {
            finish();
        } else {
            init();
            loadData();
        }
    }

    /**
     * Creates the adapter over the shared list, finds the views (the photo, avatar, like and text
     * views live in an inflated header rather than the layout), and hooks up listeners.
     */
    private void init() {
        inflater = LayoutInflater.from(this);
        adapter = new CommentAdapter(inflater, list);
        imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //find view
        srlContainer = (SwipeRefreshLayout) findViewById(R.id.srl_container);
        lvContent = (ListView) findViewById(R.id.lv_content);
        // Inflated with no parent because the ListView adds it as its header view, which makes it
        // row position 0 and shifts every comment row down by one.
        llHeader = (LinearLayout) inflater.inflate(R.layout.list_view_header_show_detail_activity, null);
        ivImage = (ImageView) llHeader.findViewById(R.id.iv_image);
        ivHead = (CircleImageView) llHeader.findViewById(R.id.iv_head);
        ivBack = (ImageView) llHeader.findViewById(R.id.iv_back);
        ivShare = (ImageView) llHeader.findViewById(R.id.iv_share);
        llGreat = (LinearLayout) llHeader.findViewById(R.id.ll_great);
        ivGreat = (ImageView) llHeader.findViewById(R.id.iv_great);
        tvGreatCount = (TextView) llHeader.findViewById(R.id.tv_great_count);
        tvNick = (TextView) llHeader.findViewById(R.id.tv_nick);
        tvTime = (TextView) llHeader.findViewById(R.id.tv_time);
        tvDesc = (TextView) llHeader.findViewById(R.id.tv_desc);

        btnPublish = (Button) findViewById(R.id.btn_publish);

        rlInput = (RelativeLayout) findViewById(R.id.rl_input);
        etInput = (EditText) findViewById(R.id.et_input);
        rlRealSend = (RelativeLayout) findViewById(R.id.rl_real_send);
        btnSend = (Button) findViewById(R.id.btn_send);

        vMask = findViewById(R.id.v_mask);


        //set listener
        ivBack.setOnClickListener(this);
        ivShare.setOnClickListener(this);
        llGreat.setOnClickListener(this);

        btnPublish.setOnClickListener(this);

        btnSend.setOnClickListener(this);

        vMask.setOnClickListener(this);

        // The refresh spinner cycles through these four platform colors.
        srlContainer.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_blue_light, android.R.color.holo_purple);
        srlContainer.setOnRefreshListener(this);
        // The header is added before setAdapter, the order older platform versions require for
        // ListView headers.
        lvContent.addHeaderView(llHeader);
        lvContent.setAdapter(adapter);

        lvContent.setOnScrollListener(new MyOnScrollListener());
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DD.d(TAG, "onItemClick(), position: " + position);
                // Position 0 is the header, so it is ignored; any other position is reduced by one
                // to index the list, e.g. tapping position 3 picks list.get(2).
                if (position != 0) {
                    position -= 1;
                    // Opens the same input bar as the publish button, but in reply mode aimed at
                    // the tapped comment's author.
                    btnPublish.setVisibility(View.GONE);
                    rlInput.setVisibility(View.VISIBLE);
                    rlRealSend.setVisibility(View.VISIBLE);
                    vMask.setVisibility(View.VISIBLE);
                    etInput.requestFocus();
                    etInput.setHint("回复" + list.get(position).replierNick + "：");
                    isComment = false;
                    // The tapped comment's author id becomes the reply target that send and resend
                    // put into replyId.
                    repliedId = list.get(position).replierId;
                }
            }
        });
    }

    /**
     * The two requests run independently, so the header and the comments may be filled in either
     * order.
     */
    private void loadData() {
        DD.d(TAG, "loadData()");
        loadShareDetail();
        loadCommentsData();
    }

    private void loadShareDetail() {
        DD.d(TAG, "loadShareDetail()");
        JSONObject param = new JSONObject();
        try {
            param.put("shareId", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent without a session cookie; only a 200 success reaches the parser, and other statuses
        // or failures leave the header empty.
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_SHARE_DETAIL, param,
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        if (statusCode == HttpStatus.SC_OK) {
                            parseLoadShareDetailResponse(response);
                        }
                    }
                });
    }

    /**
     * Maps the reply's resultCode to a toast or, on success, to getAndSetDetailData with the
     * resultData object; a null response does nothing.
     */
    private void parseLoadShareDetailResponse(JSONObject response) {
        DD.d(TAG, "parseLoadShareDetailResposne(), response: " + response);
        if (response != null) {
            int code = response.optInt("resultCode", LOAD_DETAIL_ERROR);
            JSONObject data = response.optJSONObject("resultData");
            switch (code) {
                case LOAD_DETAIL_ERROR:
                    TT.show(this, "数据错误");
                    break;
                case LOAD_DETAIL_SUCCESS:
                    getAndSetDetailData(data);
                    break;
                case LOAD_DETAIL_PARAM_NULL:
                    TT.show(this, "参数为空");
                    break;
                case LOAD_DETAIL_PARAM_ERROR:
                    TT.show(this, "参数错误");
                    break;
                case LOAD_DETAIL_DATA_NULL:
                    TT.show(this, "没有数据");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * optString returns an empty string for missing keys, so the isEmpty checks below skip image
     * loads, and missing numbers become 0, which shows as a count of 0 and the unliked icon.
     */
    private void getAndSetDetailData(JSONObject data) {
        DD.d(TAG, "getAndSetDetailData()");
        //get
        if (data != null) {
            shareUrl = data.optString("s_share_url");
            imageUrl = data.optString("s_photo");
            headUrl = data.optString("s_userhead");
            greatCount = data.optInt("s_like_num");
            likeState = data.optInt("s_like");
            nick = data.optString("s_username");
            time = data.optLong("s_create_time");
            desc = data.optString("s_contents");

            //set
            if (!TextUtils.isEmpty(imageUrl)) {
                // The photo is scaled to 360 by 400 and center-cropped, and the avatar below to
                // 100 by 100, before they go into their views.
                Picasso.with(this).load(imageUrl).resize(360, 400)
                        .centerCrop().into(ivImage);
            }
            if (!TextUtils.isEmpty(headUrl)) {
                Picasso.with(this).load(headUrl).resize(100, 100).centerCrop().into(ivHead);
            }

            tvGreatCount.setText(String.valueOf(greatCount));
                if (likeState == 0) {
                    ivGreat.setImageResource(R.drawable.show_great_unselected);
                } else {
                    ivGreat.setImageResource(R.drawable.show_great_selected);
                }
            tvNick.setText(nick);
            // The server's create time is formatted by CommonUtils with the year/month/day pattern
            // only, so no time of day is shown.
            tvTime.setText(CommonUtils.getStringTime(time, "yyyy/MM/dd"));
            tvDesc.setText(desc);
        }
    }

    /**
     * Initial comment loading is the same request as a pull-to-refresh.
     */
    private void loadCommentsData() {
        DD.d(TAG, "loadCommentsData()");
        refreshCommentList();
    }


    /**
     * Merges a parsed page into the shared list and redraws. On refresh with local times [100,
     * 200] and a page [300, 250, 200, 150], only 300 and 250 are newer than 200, so listTemp
     * becomes [250, 300] after reversing and the list becomes [100, 200, 250, 300].
     */
    private void notifyNewData(int loadFlag, ArrayList<CommentEntity> list) {
        DD.d(TAG, "notifyNewData(), loadFlag: " + loadFlag + ", list.size: " + list.size());
        ArrayList<CommentEntity> listTemp = new ArrayList<>();
        if (loadFlag == LOAD_FLAG_REFRESH) {
            // With nothing local yet the whole page is kept, reversed below into oldest-first
            // order.
            if (this.list.size() == 0) {  //the first loading
                listTemp = list;
            } else {
                // The last local entry is the newest one, so only strictly newer page entries are
                // added; entries with an equal time are dropped.
                long localLastestTime = this.list.get(this.list.size() - 1).time;
                int count = list.size();
                for (int i = 0; i < count; i++) {
                    CommentEntity entity = list.get(i);
                    if (entity.time > localLastestTime) {
                        listTemp.add(entity);
                    }
                }
            }
            Collections.reverse(listTemp); //oldest first
            this.list.addAll(listTemp);
        } else if (loadFlag == LOAD_FLAG_MORE) {
            // An older page reversed and inserted at the front: local [250, 300] and page [200,
            // 150] give [150, 200, 250, 300]; this reverses the caller's list in place.
            Collections.reverse(list); //oldest first
            this.list.addAll(0, list);
        }
        adapter.notifyDataSetChanged();
        // Ends the pull-to-refresh spinner once new rows are shown.
        srlContainer.setRefreshing(false);
    }


    /**
     * Sends the typed text as a comment or, in reply mode, as a reply; empty text only shows a
     * toast and leaves the input box and its mode unchanged.
     */
    private void send() {
        DD.d(TAG, "send()");
        content = etInput.getText().toString();
        // The mode is copied before the field is reset below, so the response handler and any
        // resend use the mode this message was sent in.
        final boolean isComment = this.isComment;
        DD.d(TAG, "send(), content: " + content);
        if (TextUtils.isEmpty(content)) {
            TT.show(this, "评论或回复内容不能为空");
        } else {
            //reset the input box
            etInput.setText("");
            etInput.setHint("评论内容");
            this.isComment = true;

            JSONObject param = new JSONObject();
            try {
                param.put("shareId", String.valueOf(id));
                param.put("comment", content);
                if (!isComment) {
                    param.put("replyId", String.valueOf(repliedId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The session id from PrefUtils goes in as a cookie; the reply is parsed with isRedo
            // false so a not-authorized result may try one session refresh.
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_PUBLISH_SHARE_COMMENT, param,
                    HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                            parsePublishCommentResponse(response, isComment, false);
                        }
                    });
        }
    }

    /**
     * Second and last attempt after a session refresh: rebuilds the request from the stored
     * content and repliedId fields and parses with isRedo true, so another not-authorized result
     * opens LoginActivity instead of looping.
     */
    private void resend(final boolean isComment) {
        DD.d(TAG, "resend(), isComment: " + isComment);
        JSONObject param = new JSONObject();
        try {
            param.put("shareId", String.valueOf(id));
            param.put("comment", content);
            if (!isComment) {
                param.put("replyId", String.valueOf(repliedId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_PUBLISH_SHARE_COMMENT, param,
                HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        parsePublishCommentResponse(response, isComment, true);
                    }
                });
    }

    /**
     * isComment is passed on only so a session refresh can resend in the same mode; isRedo limits
     * that to one retry.
     */
    private void parsePublishCommentResponse(JSONObject response, boolean isComment, boolean isRedo) {
        DD.d(TAG, "parsePublishCommentResponse(), response: " + response);
        int code = response.optInt("resultCode", PUBLISH_COMMENT_ERROR);
        switch (code) {
            case PUBLISH_COMMENT_ERROR:
                TT.show(this, "数据错误");
                break;
            case PUBLISH_COMMENT_SUCCESS:
                // Success just refetches the newest page; the refresh merge then appends the new
                // comment if its time is later than the newest local one.
                refreshCommentList();
                break;
            case PUBLISH_COMMENT_NOT_AUTH:
                if (isRedo) {
                    // redo failed, jump to login
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoPublishComment(isComment);
                }
                break;
            case PUBLISH_COMMENT_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case PUBLISH_COMMENT_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
            case PUBLISH_COMMENT_DATA_NULL:
            // These codes are ignored without any message.
            case PUBLISH_COMMENT_REPLIER_INVALID:
                break;
            case PUBLISH_COMMENT_REPLY_SELF:
                TT.show(this, "不能回复自己");
                break;
            default:
                break;
        }
    }

    /**
     * Asks MyApplication to refresh the session; on success the stored message is sent again,
     * otherwise the user is sent to LoginActivity.
     */
    private void authToRedoPublishComment(final boolean isComment) {
        DD.d(TAG, "authToRedoPublishComment()");
        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                if (isSuccess) {
                    resend(isComment);
                } else {
                    // refresh failed, jump to the LoginActivity
                    startActivity(new Intent(ShowDetailActivity.this, LoginActivity.class));
                }
            }
        });
    }

    /**
     * Calls onLoad once each time the last row scrolls into view; the flag is cleared on arrival
     * and set again only after the last row has left the screen.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        private boolean hasLastItemOutOfSight = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            //only handle the happen-scroll method: onScroll, so ignore this method
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Counts include the header row, so a list with no comments has a total of 1 and
            // reaches this branch at once; loadMoreCommentList then returns early because the list
            // is empty.
            if (firstVisibleItem + visibleItemCount < totalItemCount) { // see no sight of LastItem
                hasLastItemOutOfSight = true;
            } else if (firstVisibleItem + visibleItemCount == totalItemCount && hasLastItemOutOfSight) {  //fitst meet the last item
                hasLastItemOutOfSight = false;
                ShowDetailActivity.this.onLoad();
            }

        }
    }

    /**
     * Always asks for the newest LOAD_COUNT comments with no timestamp; notifyNewData works out
     * which of them are new.
     */
    private void refreshCommentList() {
        DD.d(TAG, "refreshCommentList()");
        JSONObject param = new JSONObject();
        try {
            param.put("shareId", String.valueOf(id));
            param.put("count", String.valueOf(LOAD_COUNT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_SHARE_COMMENT_LIST, param,
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        if (statusCode == HttpStatus.SC_OK) {
                            parseLoadCommentListResponse(response, LOAD_FLAG_REFRESH);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                        TT.show(ShowDetailActivity.this, "连接失败，请检查网络");
                        // On a connection failure the parser never runs, so the spinner is stopped
                        // here.
                        srlContainer.setRefreshing(false);
                    }
                });
    }

    /**
     * Fetches up to LOAD_COUNT comments older than the oldest local one; with no local comments
     * there is no timestamp to send, so it returns.
     */
    private void loadMoreCommentList() {
        DD.d(TAG, "loadMoreCommentList()");
        if (list.size() == 0) {
            return;  //do nothing
        }
        JSONObject param = new JSONObject();
        // Index 0 is the oldest comment, since the list is kept oldest first.
        long oldestTimestamp = list.get(0).time;
        try {
            param.put("shareId", String.valueOf(id));
            param.put("count", String.valueOf(LOAD_COUNT));
            param.put("timestamp", String.valueOf(oldestTimestamp));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DD.d(TAG, "shareId: " + id + ", timestamp: " + oldestTimestamp);
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_SHARE_COMMENT_LIST, param,
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        if (statusCode == HttpStatus.SC_OK) {
                            parseLoadCommentListResponse(response, LOAD_FLAG_MORE);
                        }
                    }
                });
    }

    /**
     * Toasts on the error codes; on success it hands the resultData array and the load flag to
     * getAndSetCommentData.
     */
    private void parseLoadCommentListResponse(JSONObject response, int loadFlag) {
        DD.d(TAG, "parseLoadCommentListResponse(), response: " + response + ", loadFlag: " + loadFlag);
        int code = response.optInt("resultCode", LOAD_COMMENT_ERROR);
        JSONArray data = response.optJSONArray("resultData");
        switch (code) {
            case LOAD_COMMENT_ERROR:
                TT.show(this, "数据错误");
                break;
            case LOAD_COMMENT_SUCCESS:
                getAndSetCommentData(data, loadFlag);
                break;
            case LOAD_COMMENT_NO_COMMENT:
                break;
            case LOAD_COMMENT_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case LOAD_COMMENT_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
            case LOAD_COMMENT_DATA_NULL:
                TT.show(this, "没有数据");
                break;
            default:
                break;
        }
        // Whatever the code, the refresh indicator stops.
        srlContainer.setRefreshing(false);
    }

    /**
     * Builds one CommentEntity per array element from the s_c_* keys into a local list that
     * shadows the field, then merges it; a null array leaves the list untouched.
     */
    private void getAndSetCommentData(JSONArray data, int loadFlag) {
        DD.d(TAG, "getAndSetCommentData(), data: " + data + ", loadFlag: " + loadFlag);
        if (data != null) {
            ArrayList<CommentEntity> list = new ArrayList<>();
            int count=data.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = data.optJSONObject(i);
                CommentEntity entity = new CommentEntity();
                entity.id = obj.optInt("s_c_id");
                entity.time = obj.optLong("s_c_create_time");
                entity.headUrl = obj.optString("s_c_userhead");
                // s_c_reply becomes the row type: 0 is drawn as a plain comment, any other value
                // as a reply naming the replied-to user.
                entity.type = obj.optInt("s_c_reply");
                entity.replierId = obj.optInt("s_c_user");
                entity.replierNick = obj.optString("s_c_username");
                entity.content = obj.optString("s_c_comment");
                entity.repliedId = obj.optInt("s_c_replyId");
                entity.repliedNick = obj.optString("s_c_replyername");
                list.add(entity);
            }
            notifyNewData(loadFlag, list);
        }
    }

    @Override
    public void onRefresh() {
        DD.d(TAG, "onRefresh()");
        refreshCommentList();
    }

    /**
     * Called by the scroll listener when the last row comes into view.
     */
    public void onLoad() {
        DD.d(TAG, "onLoad()");
        loadMoreCommentList();
    }

    /**
     * With no photo URL the dialog opens at once with a null bitmap; otherwise it opens only from
     * onBitmapLoaded, and the failed and prepare callbacks do nothing.
     */
    private void showShareDialog(final String url, final String title, final String content) {
        final ShareDialogFragment dialog = new ShareDialogFragment();
            if (TextUtils.isEmpty(imageUrl)) {
                dialog.show(getSupportFragmentManager(), url, title, content, null);
            } else {
                Picasso.with(this).load(imageUrl).into(shareTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        dialog.show(getSupportFragmentManager(), url, title, content, bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            }
    }

    /**
     * Chooses the direction from likeState, so one click toggles; both calls start with isRedo
     * false, allowing one session refresh.
     */
    private void switchPraise() {
        DD.d(TAG, "switchPraise");
        if (likeState == 0) {
            praise(false);
        } else {
            cancelPraise(false);
        }
    }


    /**
     * Like request with the session cookie; the reply is parsed with isPraise true, so a success
     * adds one to the count.
     */
    private void praise(final boolean isRedo) {
        DD.d(TAG, "praise(), isRedo: " + isRedo);
        JSONObject param = new JSONObject();
        try {
            param.put("shareId", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_SHARE_DETAIL_PRAISE, param,
                HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        if (statusCode == HttpStatus.SC_OK) {
                            parsePraiseResponse(response, isRedo, true);
                        }
                    }
                });
    }

    /**
     * Unlike request with the session cookie; the reply is parsed with isPraise false, so a
     * success takes one from the count.
     */
    private void cancelPraise(final boolean isRedo) {
        DD.d(TAG, "cancelPraise(), isRedo: " + isRedo);
        JSONObject param = new JSONObject();
        try {
            param.put("shareId", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_SHARE_DETAIL_CANCEL_PRAISE, param,
                HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        if (statusCode == HttpStatus.SC_OK) {
                            parsePraiseResponse(response, isRedo, false);
                        }
                    }
                });
    }

    /**
     * Updates the header locally without reloading the detail; e.g. a count of 7 becomes 8 after a
     * like and 6 after an unlike.
     */
    private void parsePraiseResponse(JSONObject response, boolean isRedo, boolean isPraise) {
        DD.d(TAG, "parsePraiseResponse(), response: " + response + ", isRedo: " + isRedo + ", isPraise: " + isPraise);
        int code = response.optInt("resultCode", PRAISE_ERROR);
        DD.d(TAG, "code: " + code);
        switch (code) {
            case PRAISE_ERROR:
                TT.show(this, "数据错误");
                break;
            case PRAISE_SUCCESS:
                if (isPraise) {
                    likeState = 1;
                    ivGreat.setImageResource(R.drawable.show_great_selected);
                    greatCount += 1;
                    tvGreatCount.setText(String.valueOf(greatCount));
                } else {
                    likeState = 0;
                    ivGreat.setImageResource(R.drawable.show_great_unselected);
                    greatCount -= 1;
                    tvGreatCount.setText(String.valueOf(greatCount));
                }
                break;
            case PRAISE_HAS_DONE:
                // do nothing
                break;
            // First not-authorized result tries one session refresh and repeats the same
            // direction; on a resent request it goes straight to LoginActivity.
            case PRAISE_NOT_AUTH:
                if (isRedo) {
                    // redo failed, jump to login
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoPraiseOrCancel(isPraise);
                }
                break;
            case PRAISE_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case PRAISE_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
            case PRAISE_DATA_NULL:
                break;
            default:
                break;
        }
    }

    /**
     * On a refreshed session, repeats the like or unlike with isRedo true so a second
     * not-authorized result opens LoginActivity instead of refreshing again.
     */
    private void authToRedoPraiseOrCancel(final boolean isPraise) {
        DD.d(TAG, "authToRedoPraiseOrCancel(), isPraise: " + isPraise);
        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                DD.d(TAG, "onComplete(), isSuccess: " + isSuccess);
                if (isSuccess) {
                    if (isPraise) {
                        praise(true);
                    } else {
                        cancelPraise(true);
                    }
                } else {
                    // refresh failed, jump to login
                    startActivity(new Intent(ShowDetailActivity.this, LoginActivity.class));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; each id matches one view that init registered with this listener.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                showShareDialog(shareUrl,"用户 " + nick + " 在“发烧友”分享了一张图片", desc);
                break;
            case R.id.btn_publish:
                // Opens the input bar in its current mode, blocks the rest of the screen with the
                // mask and forces the soft keyboard up.
                btnPublish.setVisibility(View.GONE);
                rlInput.setVisibility(View.VISIBLE);
                rlRealSend.setVisibility(View.VISIBLE);
                vMask.setVisibility(View.VISIBLE);
                etInput.requestFocus();
                imManager.showSoftInput(etInput, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.v_mask:
                // Tapping the mask closes the input bar and keyboard and drops reply mode, so the
                // next send is a plain comment.
                rlRealSend.setVisibility(View.GONE);
                rlInput.setVisibility(View.GONE);
                btnPublish.setVisibility(View.VISIBLE);
                vMask.setVisibility(View.GONE);

                imManager.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
                etInput.setHint("评论内容");
                isComment = true;
                break;
            case R.id.ll_great:
                switchPraise();
                break;
            case R.id.btn_send:
                // The keyboard is hidden before sending, including when send then rejects empty
                // text.
                imManager.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
                send();
                break;
            default:
                break;
        }
    }

    /**
     * Per-row cache of the avatar and text views, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        private CircleImageView ivHead;
        private TextView tvContent;
    }

    /**
     * Holds the activity's own list instance, passed in at construction, so the field initializer
     * is replaced right away and the rows always reflect the shared list.
     */
    private class CommentAdapter extends BaseAdapter {
        private ArrayList<CommentEntity> list = new ArrayList<>();
        private LayoutInflater inflater;

        public CommentAdapter(LayoutInflater inflater, ArrayList<CommentEntity> list) {
            this.inflater = inflater;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position; getView reads the entity straight
            // from the list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row is inflated and its holder created; otherwise the
            // recycled row's holder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_show_detail_comment_or_reply, null);

                holder = new ViewHolder();
                holder.ivHead = (CircleImageView) convertView.findViewById(R.id.iv_head);
                holder.tvContent = (ListAndSpanConflictTextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CommentEntity entity = list.get(position);
            // An empty headUrl skips the load, and a recycled row drops the image it showed before.
            if (!TextUtils.isEmpty(entity.headUrl)) {
                Picasso.with(ShowDetailActivity.this).load(entity.headUrl).resize(100, 100).centerCrop().into(holder.ivHead);
            } else {
                Picasso.with(ShowDetailActivity.this).cancelRequest(holder.ivHead);
                holder.ivHead.setImageDrawable(null);
            }
            String s;
            SpannableString spanString;
            // Type 0 is drawn as "nick：content" with only the nick clickable, colored like a link
            // and not underlined.
            if (entity.type == 0) {
                s = entity.replierNick + "：" + entity.content;
                spanString = new SpannableString(s);
                spanString.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(ds.linkColor);
                    }

                    @Override
                    public void onClick(View widget) {
                        DD.d(TAG, "comment,click");
                    }
                }, 0, entity.replierNick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvContent.setText(spanString);
                holder.tvContent.setMovementMethod(ListAndSpanConflictTextView.LocalLinkMovementMethod.getInstance()); // ensure click work well on span
            } else {
                // The replied nick starts after the replier nick plus the two-character "回复"; e.g.
                // "Tom回复Amy：hi" gives spans [0, 3) and [5, 8).
                s = entity.replierNick + "回复" + entity.repliedNick + "：" + entity.content;
                spanString = new SpannableString(s);
                spanString.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(ds.linkColor);
                    }

                    @Override
                    public void onClick(View widget) {
                        DD.d(TAG, "reply,click 1");
                    }
                }, 0, entity.replierNick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(ds.linkColor);
                    }

                    @Override
                    public void onClick(View widget) {
                        DD.d(TAG, "reply,click 2");
                    }
                }, entity.replierNick.length() + 2, entity.replierNick.length() + 2 + entity.repliedNick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvContent.setText(spanString);
                holder.tvContent.setMovementMethod(ListAndSpanConflictTextView.LocalLinkMovementMethod.getInstance());
            }
            return convertView;
        }
    }

    /**
     * One comment or reply row parsed from the comment list reply; time orders the list and gives
     * the load-more timestamp, and replierId is the author used as replyId when the row is tapped.
     */
    private class CommentEntity {
        //type 0: 评论 其他：回复
        private int id;
        private long time;
        private String headUrl;
        private int type;
        private int replierId;
        private String replierNick;
        private String content;
        private int repliedId;
        private String repliedNick;
    }
}
