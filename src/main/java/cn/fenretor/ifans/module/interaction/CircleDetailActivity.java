/*
 * Shows one circle post with its comment thread and lets the user comment on the post or reply to
 * a comment. Start-up reads the post id from the intent and posts it to fetch the post detail.
 * Only after a success code does it fetch up to 100 comments, which are merged into the list field
 * that the inner adapter also reads. Tapping a comment row makes the next send a reply to that
 * row's author. Sending clears the input, posts the text with the session cookie and, on success,
 * reloads the comments; a login-timeout code triggers one session refresh and one resend, then the
 * login screen.
 */
package cn.fenretor.ifans.module.interaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.module.user.PersonalDetailActivity;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;
import cn.fenretor.ifans.view.CircleImageView;
import cn.fenretor.ifans.view.ListAndSpanConflictTextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back, report and send controls, which onClick tells apart
 * by view id.
 */
public class CircleDetailActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CircleDetailActivity";

    /**
     * Values of resultCode in the post-detail response; the three code groups overlap in value,
     * and each parser switches only on its own group.
     */
    private static final int CODE_QUESTION_SUCCESS = 0;
    private static final int CODE_QUESTION_ERROR = -1;
    private static final int CODE_QUESTION_PARAM_NULL = 1;    //参数为空
    private static final int CODE_QUESTION_DATA_NULL = 2;    //无数据

    private static final int CODE_COMMENTS_SUCCESS = 0;    //成功
    private static final int CODE_COMMENTS_ERROR = -1;    //数据错误
    private static final int CODE_COMMENTS_PARAM_NULL = 1;    //参数为空
    private static final int CODE_COMMENTS_PARAM_ERROR = 2;    //参数错误
    private static final int CODE_COMMENTS_DATA_NULL = 3;    //无数据
    private static final int CODE_COMMENTS_NO_COMMENTS = 4;    //无评论或回复

    private static final int CODE_PUBLISH_SUCCESS = 0; //成功
    private static final int CODE_PUBLISH_ERROR = -1; //数据错误
    private static final int CODE_PUBLISH_NO_AUTH = 1; //登录超时
    private static final int CODE_PUBLISH_PARAM_NULL = 2; //参数为空
    private static final int CODE_PUBLISH_PARAM_ERROR = 3; //参数错误
    private static final int CODE_PUBLISH_NO_QUESTION = 4; //问题不存在

    /**
     * Flags telling notifyNewData whether to append newer comments at the end or prepend older
     * ones at the front.
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    private static final int LOAD_FLAG_MORE = 2;
    private static final int LOAD_COUNT = 20;

    private CircleImageView ivHead;
    private TextView tvTitle, tvHeaderTitle, tvNick, tvTime, tvDesc;

    private RelativeLayout rlBack, rlReport;
    private EditText etInput;
    private Button btnSend;
    private ListView lvContent;

    private CommentAdapter adapter;
    private LayoutInflater inflater;
    private LinearLayout llHeader;

    /**
     * content keeps the last text taken from the input so a retry can resend it and a failed
     * request can put it back.
     */
    private String nick, desc, title, headUrl, content;
    private long time;
    /**
     * Id of the circle post from the intent extra "id"; it is sent as a string in every request
     * body.
     */
    private int id;
    /**
     * User id of the author of the last tapped row, sent as replyId when the next send is a reply.
     */
    private int repliedId;
    /**
     * This same instance is handed to the adapter in init, so changes made here show after
     * notifyDataSetChanged.
     */
    private ArrayList<CommentEntity> list = new ArrayList<>();
    /**
     * Stays true until a row is tapped; each send resets it to true, so only the send right after
     * a tap is a reply.
     */
    private boolean isComment = true;
    /** The mode of the last send, for its retry after a session refresh. */
    private boolean sentIsComment = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_detail);
        // A missing extra gives -1, which closes the screen before any view is set up or request
        // is made.
        id = getIntent().getIntExtra("id", -1);
        DD.d(TAG, "onCreate(), id: "+ id);
        if (id == -1) {
            finish();
        } else {
            init();
            loadData();
        }
    }

    private void init() {
        inflater = LayoutInflater.from(this);
        adapter = new CommentAdapter(inflater, list);

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        rlReport = (RelativeLayout) findViewById(R.id.rl_report);

        etInput = (EditText) findViewById(R.id.et_input);
        btnSend = (Button) findViewById(R.id.btn_send);
        lvContent = (ListView) findViewById(R.id.lv_content);

        // The header holds the post itself and is added to the list, so it sits at adapter
        // position 0 ahead of all comments.
        llHeader = (LinearLayout) inflater.inflate(R.layout.list_view_header_circle_detail_activity, null);
        ivHead = (CircleImageView) llHeader.findViewById(R.id.iv_head);
        tvHeaderTitle = (TextView) llHeader.findViewById(R.id.tv_title);
        tvNick = (TextView) llHeader.findViewById(R.id.tv_nick);
        tvTime = (TextView) llHeader.findViewById(R.id.tv_time);
        tvDesc = (TextView) llHeader.findViewById(R.id.tv_desc);

        rlBack.setOnClickListener(this);
        rlReport.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        // The header is added before setAdapter, which older Android versions require.
        lvContent.addHeaderView(llHeader);
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DD.d(TAG, "onItemClick(), position: "+position);
                // Position 0 is the header, so the index into list is one less; for example a tap
                // at position 3 picks list entry 2.
                if (position != 0) {
                    position = position -1;
                    etInput.requestFocus();
                    etInput.setHint("回复"+ list.get(position).replierNick+ "：");
                    isComment = false;
                    // The tapped row's author becomes the reply target, which send reads into a
                    // local before isComment is reset.
                    repliedId = list.get(position).replierId;
                }
            }
        });
    }

    private void loadData() {
        DD.d(TAG, "loadData()");
        loadQuestion();
    }

    private void loadQuestion() {
        DD.d(TAG, "loadQuestion()");
        JSONObject body = new JSONObject();
        try {
            body.put("communityId", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_REQUEST_DETAIL, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DD.d(TAG, "onFailure(), statusCode: "+ statusCode+ ", responseString: "+ responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: "+ statusCode+ ", response: "+ response);
                // Only a 200 status is parsed; any other success status is dropped without a
                // message.
                if (statusCode == 200) {
                    parseQuestionDetailData(response);
                }
            }
        });
    }

    private void parseQuestionDetailData(JSONObject response) {
        DD.d(TAG, "parseQuestionDetailData(), response: "+ response);
        // A missing resultCode falls back to the error code, so the user sees the data-error
        // toast.
        int code = response.optInt("resultCode", CODE_QUESTION_ERROR);
        String desc = response.optString("resultDesc");
        JSONObject data = response.optJSONObject("resultData");
        switch (code) {
            case CODE_QUESTION_SUCCESS:
                // The comment list is requested only after the post detail arrives with a success
                // code.
                setQuestionData(data);
                loadCommentList();
                break;
            case CODE_QUESTION_ERROR:
                TT.show(this, "数据错误");
                break;
            case CODE_QUESTION_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case CODE_QUESTION_DATA_NULL:
                TT.show(this, "没有数据");
                break;
            default:
                break;
        }
    }

    private void setQuestionData(JSONObject data) {
        DD.d(TAG, "getQuestionData(), data: "+ data);
        // optLong and optString give 0 and an empty string when a key is missing, so absent fields
        // show as blank text.
        time = data.optLong("c_create_time");
        headUrl = data.optString("c_userhead");
        nick = data.optString("c_username");
        title = data.optString("c_title");
        desc = data.optString("c_contents");

        // With an empty URL no load is started and the head view keeps whatever the layout gives
        // it.
        if (!TextUtils.isEmpty(headUrl)) {
            Picasso.with(this).load(headUrl).into(ivHead);
        }
        // The title fills both the top bar and the list header.
        tvTitle.setText(title);
        tvHeaderTitle.setText(title);
        tvNick.setText(nick);
        tvTime.setText(CommonUtils.transToDescTime(time));
        tvDesc.setText(desc);
    }

    private void loadCommentList() {
        DD.d(TAG, "loadCommentList()");
        JSONObject body = new JSONObject();
        try {
            body.put("communityId", String.valueOf(id));
            // A fixed count of 100 is requested; any paging value is left to the server.
            body.put("count", String.valueOf(100));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_REQUESTION_DETAIL_COMMENTS_LIST, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DD.d(TAG, "onFailure(), statusCode: "+ statusCode+ ", responseString: "+ responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: "+ statusCode+ ", response: "+ response);
                if (statusCode == 200) {
                    parseCommentsListResponse(response);
                }
            }
        });
    }

    private void parseCommentsListResponse(JSONObject response) {
        DD.d(TAG, "parseCommentsListData(), response: "+ response);
        int code = response.optInt("resultCode", CODE_COMMENTS_ERROR);
        String desc = response.optString("resultDesc");
        JSONArray data = response.optJSONArray("resultData");
        switch (code) {
            case CODE_COMMENTS_SUCCESS:
                parseComments(data);
                break;
            case CODE_COMMENTS_ERROR:
                TT.show(this, "数据错误");
                break;
            case CODE_COMMENTS_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case CODE_COMMENTS_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
            case CODE_COMMENTS_DATA_NULL:
                TT.show(this, "没有数据");
                break;
            // An empty thread only logs, leaving the current list and adapter as they are.
            case CODE_COMMENTS_NO_COMMENTS:
                DD.d(TAG, "not comments");
                break;
            default:
                break;
        }
    }

    private void parseComments(JSONArray data) {
        DD.d(TAG, "data: "+ data);
        // A local list that hides the field; every entry is built here, then merged as a refresh.
        ArrayList<CommentEntity> list = new ArrayList<>();
        int count = data.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = data.optJSONObject(i);
            CommentEntity entity = new CommentEntity();
            // Keys missing from an entry read as 0 or an empty string, so type 0 marks it a
            // comment on the post.
            entity.id = obj.optInt("c_c_id");
            entity.time = obj.optLong("c_c_create_time");
            entity.type = obj.optInt("c_c_reply");
            entity.replierId = obj.optInt("c_c_user");
            entity.replierNick = obj.optString("c_c_username");
            entity.content = obj.optString("c_c_comment");
            entity.repliedId = obj.optInt("c_c_replyId");
            entity.repliedNick = obj.optString("c_c_replyername");
            list.add(entity);
        }
        notifyNewData(LOAD_FLAG_REFRESH, list);
    }

    /**
     * On refresh with an empty list, all new entries are taken. Otherwise only entries newer than
     * the time of the last local entry are kept. For example, with a local last time of 500 and
     * new times 700, 600, 500, 400, the entries 700 and 600 pass, are reversed to 600, 700, and
     * are appended.
     */
    private void notifyNewData(int loadFlag, ArrayList<CommentEntity> newList) {
        DD.d(TAG, "notifyNewData(), loadFlag: "+ loadFlag+ ", list.size: "+ newList.size());
        ArrayList<CommentEntity> listTemp = new ArrayList<>();
        if (loadFlag == LOAD_FLAG_REFRESH) {
            if (list.size() == 0) {
                listTemp = newList;
            } else {
                // The last element is taken as the newest local one, so this filter relies on the
                // list being kept oldest first.
                long localLastestTime = list.get(list.size() - 1).time;
                int count = newList.size();
                for (int i = 0; i < count; i++) {
                    CommentEntity entity = newList.get(i);
                    if (entity.time > localLastestTime) {
                        listTemp.add(entity);
                    }
                }
            }
            // Reversing flips the response order before the entries are appended at the end.
            Collections.reverse(listTemp);
            list.addAll(listTemp);
        } else if (loadFlag == LOAD_FLAG_MORE) {
            // Older entries are reversed and inserted at index 0, ahead of everything already
            // shown.
            Collections.reverse(newList);
            list.addAll(0, newList);
        }
        // Needed even when nothing was added; the adapter reads the shared list directly.
        adapter.notifyDataSetChanged();
    }

    /**
     * Renders each comment as one text line whose nicknames are tappable links to that user's
     * page.
     */
    private class CommentAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<CommentEntity> list;

        private CommentAdapter(LayoutInflater inflater, ArrayList<CommentEntity> list) {
            this.inflater = inflater;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row stores its holder in the tag, so a recycled row skips the findViewById
            // lookup.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_circle_detail_comment_or_reply, null);
                holder = new ViewHolder();
                holder.tvContent = (ListAndSpanConflictTextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final CommentEntity entity = list.get(position);
            // Type 0 is a comment on the post and shows only the author; any other value also
            // names the user replied to.
            if(entity.type == 0) {
                // For example, author "Amy" and content "hi" give "Amy：hi", with the span covering
                // characters 0 to 3.
                String s = entity.replierNick + "：" + entity.content;
                SpannableString spanString = new SpannableString(s);
                ClickableSpan spanReplier = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {   //设置文字颜色
                        ds.setUnderlineText(false);
                        ds.setColor(ds.linkColor);
                    }

                    @Override
                    public void onClick(View widget) {
                        gotoHomePage(entity.replierId);
                    }
                };
                spanString.setSpan(spanReplier, 0, entity.replierNick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.tvContent.setText(spanString);
                // Installs the view's own movement method so taps reach the clickable spans; it is
                // set on every bind because rows are reused.
                holder.tvContent.setMovementMethod(ListAndSpanConflictTextView.LocalLinkMovementMethod.getInstance());
            } else {
                String s = entity.replierNick + "回复" + entity.repliedNick + "：" + entity.content;
                SpannableString spanString = new SpannableString(s);
                ClickableSpan spanReplier = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {   //设置文字颜色
                        ds.setUnderlineText(false);
                        ds.setColor(ds.linkColor);
                    }

                    @Override
                    public void onClick(View widget) {
                        gotoHomePage(entity.replierId);
                    }
                };
                spanString.setSpan(spanReplier, 0, entity.replierNick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ClickableSpan spanReplied = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {   //设置文字颜色
                        ds.setUnderlineText(false);
                        ds.setColor(ds.linkColor);
                    }

                    @Override
                    public void onClick(View widget) {
                        gotoHomePage(entity.repliedId);
                    }
                };
                // The two characters of "回复" sit between the names, hence the +2; with "Amy" and
                // "Bob" the text is "Amy回复Bob：…", giving spans 0–3 and 5–8.
                spanString.setSpan(spanReplied, entity.replierNick.length()+2, entity.replierNick.length()+2+entity.repliedNick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.tvContent.setText(spanString);
                holder.tvContent.setMovementMethod(ListAndSpanConflictTextView.LocalLinkMovementMethod.getInstance());
            }
            return convertView;
        }
    }

    /**
     * Opens the profile screen for the given user id, passed as the "userId" extra.
     */
    private void gotoHomePage(int id) {
        DD.d(TAG, "gotoHomePage(), id: "+ id);
        Intent intent = new Intent();
        intent.putExtra("userId", id);
        intent.setClass(this, PersonalDetailActivity.class);
        startActivity(intent);
    }

    /**
     * isRedo is false for a tap on send and true only for the single resend after a session
     * refresh.
     */
    private void send(final boolean isRedo) {
        DD.d(TAG, "send(), isRedo: "+ isRedo);

        // The mode and target are read into locals before the field is reset below, so this
        // request still carries the reply target chosen by tapping a row. A retry takes the mode
        // of the first attempt, saved in sentIsComment.
        boolean isComment = isRedo ? sentIsComment : this.isComment;
        sentIsComment = isComment;
        int repliedId = this.repliedId;
        // A resend keeps the saved content and leaves the input alone, since it was cleared on the
        // first attempt.
        if (!isRedo) {
            content = etInput.getText().toString();
            etInput.setText("");
            etInput.setHint("");
        }
        // Reset before the login and empty checks, so even a send that never goes out ends reply
        // mode.
        this.isComment = true;
        // When logged out, the text has already been cleared from the input but stays in content.
        if (!PrefUtils.getIsLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if(TextUtils.isEmpty(content)) {
            TT.show(this, "评论或回复内容不能为空");
        } else {
            JSONObject body = new JSONObject();
            try {
                body.put("communityId", String.valueOf(id));
                body.put("comment", content);
                // A plain comment omits replyId; a reply carries the user id captured from the
                // tapped row.
                if (!isComment) {
                    body.put("replyId", String.valueOf(repliedId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unlike the two load requests, this one carries the stored session id as a cookie.
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REQUEST_DETAIL_COMMENT, body, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    DD.d(TAG, "onFailure(), statusCode: "+ statusCode+ ", errorResponse: "+ errorResponse);
                    // The input was cleared when sending, so the text is put back.
                    etInput.setText(content);
                    TT.show(CircleDetailActivity.this, "连接失败，请检查网络");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: "+ statusCode+ ", response: "+ response);
                    if (statusCode == 200) {
                        // isRedo is passed on so a second timeout after the resend goes to login
                        // instead of looping.
                        parseCommentResponse(response, isRedo);
                    }
                }
            });
        }
    }

    /**
     * Handles the result of posting a comment or reply; only success and login timeout lead to
     * further requests.
     */
    private void parseCommentResponse(JSONObject response, boolean isRedo) {
        DD.d(TAG, "parseCommentResponse(), response: "+ response+ ", isRedo: "+ isRedo);
        int code = response.optInt("resultCode", CODE_PUBLISH_ERROR);
        String desc = response.optString("resultDesc");
        JSONArray data = response.optJSONArray("resultData");
        switch (code) {
            case CODE_PUBLISH_SUCCESS:
                // Reloading goes through the refresh merge, so only comments newer than the last
                // shown one are appended.
                loadCommentList();
                break;
            case CODE_PUBLISH_ERROR:
                TT.show(this, "数据错误");
                break;
            case CODE_PUBLISH_NO_AUTH:
                // One refresh-and-resend per tap at most: a timeout on the resend opens the login
                // screen.
                if (isRedo) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedo();
                }
                break;
            case CODE_PUBLISH_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case CODE_PUBLISH_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
            case CODE_PUBLISH_NO_QUESTION:
                TT.show(this, "没有数据");
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the session; on success the same content is sent again in its first mode,
     * otherwise the login screen opens.
     */
    private void authToRedo() {
        DD.d(TAG, "authToRedo()");
        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                if (isSuccess) {
                    send(true);
                } else {
                    startActivity(new Intent(CircleDetailActivity.this, LoginActivity.class));
                }
            }
        });
    }

    /**
     * Caches the row's text view across recycles.
     */
    private class ViewHolder {
        private ListAndSpanConflictTextView tvContent;
    }

    /**
     * One parsed comment row; id and time come from the server, and time drives the refresh merge.
     */
    private class CommentEntity {
        private int id;
        private int type;   //0 评论问题，其他 回复评论
        private int replierId;
        private String replierNick;
        private int repliedId;
        private String repliedNick;
        private String content;
        private long time;
    }

    /**
     * Back closes the screen, send posts the input, and report opens the report screen for this
     * post.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_report:
                // Reporting needs a login; logged-out users are sent to the login screen with
                // nothing passed along.
                if (PrefUtils.getIsLogin()) {
                    Intent intent = new Intent();
                    intent.putExtra("id", id);
                    intent.setClass(this, ReportActivity.class);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.btn_send:
                send(false);
                break;
            default:
                break;
        }
    }
}
