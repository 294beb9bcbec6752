/*
 * Lists the comments on one news item and lets the user post new ones. A pull-to-refresh or a post
 * fetches the newest LOAD_COUNT comments. Reaching the list bottom fetches older ones, keyed by
 * the oldest loaded createTime. Both replies pass through notifyNewData, which prepends newer
 * items or appends older ones to the list the adapter shares. Posting sends the session cookie. On
 * a not-authorised reply it refreshes the session once and resends with isRedo true, and a second
 * failure opens the login screen.
 */
package cn.fenretor.ifans.module.topic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯评论默认界面
 */
public class InformationCommentActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {


    private static final String TAG = "InformationCommentActivity";
    /**
     * Page size sent as "count" on both the refresh and the load-more request.
     */
    private static final int LOAD_COUNT = 10;
    /**
     * Tells notifyNewData to prepend only comments newer than the current newest.
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    /**
     * Tells notifyNewData to append the whole batch at the end.
     */
    private static final int LOAD_FLAG_MORE = 2;

    private RelativeLayout rlBack;
    private RelativeLayout rlSend;
    private SwipeRefreshLayout srlContainer;
    private ListView lvContent;
    private EditText etInput;
    private TextView tvTitle;
    private String title;
    private int id;

    private ArrayList<CommentEntity> list = new ArrayList<>();
    private CommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_comment);
        Intent intent = getIntent();
        // -1 marks a missing id. Without an id or a title the screen closes at once. Otherwise the
        // views are set up before the first load, because the reply handlers touch them.
        id = intent.getIntExtra("id", -1);
        title = intent.getStringExtra("title");
        DD.d(TAG, "id: " + id + ", title: " + title);
        if (id == -1 || TextUtils.isEmpty(title)) {
            finish();
        } else {
            init();
            set();
            loadComments();
        }
    }

    /**
     * 请求加载新数据
     */
    private void loadComments() {
        DD.d(TAG, "loadComments()");
        refreshData();
    }


    private void init() {
        // The adapter holds this same list instance, so changes made in notifyNewData show up
        // after notifyDataSetChanged.
        adapter = new CommentAdapter(LayoutInflater.from(this), list);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        srlContainer = (SwipeRefreshLayout) findViewById(R.id.srl_container);
        lvContent = (ListView) findViewById(R.id.lv_content);
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlSend = (RelativeLayout) findViewById(R.id.rl_send);
        etInput = (EditText) findViewById(R.id.et_input);

    }

    private void set() {
        tvTitle.setText(title);
        rlBack.setOnClickListener(this);
        rlSend.setOnClickListener(this);
        srlContainer.setOnRefreshListener(this);
        srlContainer.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_light, android.R.color.holo_purple);
        lvContent.setAdapter(adapter);
        // ListView keeps a single item-click listener, so the anonymous listener set just below
        // replaces this one.
        lvContent.setOnItemClickListener(this);
        lvContent.setOnScrollListener(new MyOnScrollListener());
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The row position indexes the shared list directly, since the list has no header
                // rows.
                intent.putExtra("userId", list.get(position).userId);
                intent.setClass(InformationCommentActivity.this,PersonalDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends no timestamp, so the request asks for the latest page. Its reply is merged by
     * parseLoadComment and notifyNewData.
     */
    private void refreshData() {
        DD.d(TAG, "refreshData()");
        JSONObject body = new JSONObject();
        try {
            DD.d(TAG, "count: " + LOAD_COUNT + ", id: " + id);
            body.put("count", String.valueOf(LOAD_COUNT));
            body.put("newsId", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_NEWS_COMMENT, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                TT.show(InformationCommentActivity.this, "连接失败，请检查网络");
                // Stops the swipe spinner, which would otherwise keep turning after a network
                // failure.
                srlContainer.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                if (statusCode == 200) {
                    parseLoadComment(response);
                }
            }
        });
    }

    /**
     * Result codes of the load-more reply. Only LOAD_MORE_SUCCESS changes the list.
     */
    private static final int LOAD_MORE_SUCCESS = 0;
    private static final int LOAD_MORE_PARAM_NULL = 1;
    private static final int LOAD_MORE_ERROR = -1;

    private void loadMoreData() {
        DD.d(TAG, "loadMoreData()");
        // With nothing loaded there is no oldest timestamp to page from, so the request is
        // skipped.
        if (list.size() == 0) {
            return;
        }

        // The last element is the oldest, because refreshes prepend newer items and load-more
        // appends older ones.
        long localOldestTime = list.get(list.size() - 1).createTime;
        JSONObject body = new JSONObject();
        try {
            body.put("count", String.valueOf(LOAD_COUNT));
            body.put("newsId", String.valueOf(id));
            body.put("timestamp", String.valueOf(localOldestTime));
            DD.d(TAG, "count: " + LOAD_COUNT);
            DD.d(TAG, "newsId: " + id);
            DD.d(TAG, "timestamp: " + localOldestTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_NEWS_COMMENT_LIST, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);

                // This local list shadows the activity's list field and holds only this batch.
                ArrayList<CommentEntity> list = new ArrayList<>();
                // A reply without resultCode falls back to LOAD_MORE_ERROR and so matches no case
                // in the switch.
                int rCode = response.optInt("resultCode", LOAD_MORE_ERROR);
                String resultDesc = response.optString("resultDesc");
                JSONArray jsonArray = response.optJSONArray("resultData");
                JSONObject jsonObject = response.optJSONObject("resultData");

                // Codes other than success, such as LOAD_MORE_PARAM_NULL, leave the list unchanged
                // and show no message.
                switch (rCode) {
                    case LOAD_MORE_SUCCESS:
                        //可能会出现data数据只有一个对象，而不是数组的情况，解析方式需要另外处理
                        if (jsonArray != null) {
                            int count = jsonArray.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                CommentEntity entity = new CommentEntity();
                                entity.id = obj.optInt("n_c_id");
                                entity.createTime = obj.optLong("n_c_create_time");
                                entity.newsId = obj.optInt("n_c_news");
                                entity.userId = obj.optInt("n_c_user");
                                entity.nickname = obj.optString("n_c_username");
                                entity.headportrait = obj.optString("n_c_userhead");
                                entity.comment = obj.optString("n_c_comment");
                                list.add(entity);
                            }
                        } else if (jsonObject != null) {
                            CommentEntity entity = new CommentEntity();
                            entity.id = jsonObject.optInt("n_c_id");
                            entity.createTime = jsonObject.optLong("n_c_create_time");
                            entity.newsId = jsonObject.optInt("n_c_news");
                            entity.userId = jsonObject.optInt("n_c_user");
                            entity.nickname = jsonObject.optString("n_c_username");
                            entity.headportrait = jsonObject.optString("n_c_userhead");
                            entity.comment = jsonObject.optString("n_c_comment");
                            list.add(entity);
                        }
                        // An empty batch still notifies. Nothing is appended, and the spinner is
                        // stopped.
                        notifyNewData(LOAD_FLAG_MORE, list);
                        break;
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A JSON failure is only logged, so the list stays as it was.
                DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
            }
        });
    }


    /**
     * Turns a refresh reply into CommentEntity objects and passes them to notifyNewData as
     * LOAD_FLAG_REFRESH.
     */
    private void parseLoadComment(JSONObject response) {
        DD.d(TAG, "parse(), response: " + response);

        if (response != null) {
            // Without a default, a missing resultCode reads as 0, so a reply carrying only a
            // resultData array is treated as success.
            int code = response.optInt("resultCode");
            String desc = response.optString("resultDesc");
            JSONArray jsonArray = response.optJSONArray("resultData");

            ArrayList<CommentEntity> list = new ArrayList<>();
            // Only resultCode 0 with an array changes the list. Any other reply leaves it
            // untouched, stops the refresh spinner and, for a failure code, says why.
            if (code == 0 && jsonArray != null) {
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    CommentEntity entity = new CommentEntity();
                    entity.id = jsonObject.optInt("n_c_id");
                    entity.createTime = jsonObject.optLong("n_c_create_time");
                    entity.newsId = jsonObject.optInt("n_c_news");
                    entity.userId = jsonObject.optInt("n_c_user");
                    entity.nickname = jsonObject.optString("n_c_username");
                    entity.headportrait = jsonObject.optString("n_c_userhead");
                    entity.comment = jsonObject.optString("n_c_comment");
                    list.add(entity);
                }
                notifyNewData(LOAD_FLAG_REFRESH, list);
            } else {
                if (code != 0) TT.show(this, desc);
                srlContainer.setRefreshing(false);
            }

        }
    }

    /**
     * Result codes of the post-comment reply. A missing code falls back to COMMENT_ERROR.
     */
    private static final int COMMENT_SUCCESS = 0;
    private static final int COMMENT_NOT_AUTH = 1;
    private static final int COMMENT_PARAM_NULL = 2;
    private static final int COMMENT_ERROR = -1;

    private void parseSendComment(JSONObject response, boolean isRedo) {
        DD.d(TAG, "parseSendComment(), response: " + response + ", isRedo: " + isRedo);
        if (response != null) {
            int code = response.optInt("resultCode", COMMENT_ERROR);
            String desc = response.optString("resultDesc");
            JSONArray jsonArray = response.optJSONArray("resultData");

            switch (code) {
                case COMMENT_SUCCESS:
                    // A posted comment is shown by fetching the newest page. notifyNewData then
                    // prepends only the items newer than the current top.
                    refreshData();
                    break;
                case COMMENT_NOT_AUTH:
                    // isRedo means the session was already refreshed once for this comment, so the
                    // login screen opens instead of another retry.
                    if (isRedo) {
                        startActivity(new Intent(InformationCommentActivity.this, LoginActivity.class));
                    } else {
                        authToRedo();
                    }
                    break;
                case COMMENT_PARAM_NULL:
                    TT.show(InformationCommentActivity.this, "参数为空");
                    break;
                case COMMENT_ERROR:
                    TT.show(InformationCommentActivity.this, "数据错误");
                    break;
            }
        }
    }

    /**
     * 提示用户验证通过后，再重新尝试提交该次请求
     */
    private void authToRedo() {
        DD.d(TAG, "authToRedo");
        // On success the comment is resent with isRedo true. send then reuses the stored comment
        // field, because the input box was cleared on the first try.
        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                DD.d(TAG, "onComplete(), isSuccess: " + isSuccess);
                if (isSuccess) {
                    send(true);
                } else {
                    startActivity(new Intent(InformationCommentActivity.this, LoginActivity.class));
                }
            }
        });
    }

    /**
     * 通知数据更新
     *
     * @param loadFlag 刷新标志
     * @param newList     待更新的数据
     */
    private void notifyNewData(int loadFlag, ArrayList<CommentEntity> newList) {
        DD.d(TAG, "notifyNewData(), loadFlag: " + loadFlag + ", list.size: " + newList.size());
        // Example: with a local newest createTime of 1000 and a reply of 1200, 1100, 1000 and 900,
        // only 1200 and 1100 are kept. They are prepended in the order the server sent them.
        ArrayList<CommentEntity> listTemp = new ArrayList<>();
        if (loadFlag == LOAD_FLAG_REFRESH) {
            if (list.size() == 0) {
                // With an empty list the whole reply is taken, with no time filter.
                listTemp = newList;
            } else {
                long localLastestTime = list.get(0).createTime;
                DD.d(TAG, "localLastestTime: " + localLastestTime);
                int count = newList.size();
                for (int i = 0; i < count; i++) {
                    CommentEntity entity = newList.get(i);
                    if (entity.createTime > localLastestTime) {
                        listTemp.add(entity);
                    }
                }
            }
            list.addAll(0, listTemp);
        } else if (loadFlag == LOAD_FLAG_MORE) {
            // Older items are appended as they come, with no check for items already in the list.
            list.addAll(newList);
        }
        adapter.notifyDataSetChanged();
        // The spinner is stopped for both flags, so any refresh started by a pull ends here.
        srlContainer.setRefreshing(false);
    }

    //提交的评论内容
    private String comment;

    /**
     * 发送评论
     *
     * @param isRedo 是否为重新验证后的再次提交
     */
    private void send(boolean isRedo) {
        DD.d(TAG, "send(), isRedo: " + isRedo);
        // Only the first attempt reads and clears the input, and a retry keeps the earlier text.
        if (!isRedo) {
            comment = etInput.getText().toString();
            etInput.setText("");
        }
        DD.d(TAG, "send() -> comment: " + comment);
        // Blank input sends nothing.
        if (!TextUtils.isEmpty(comment)) {
            JSONObject body = new JSONObject();
            try {
                body.put("newsId", String.valueOf(id));
                body.put("comment", comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The session id from preferences travels as a cookie, and the server checks it to
            // decide whether to answer COMMENT_NOT_AUTH.
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_SEND_NEWS_COMMENT, body, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                    // The input was cleared when sending, so the text is put back.
                    etInput.setText(comment);
                    TT.show(InformationCommentActivity.this, "连接失败，请检查网络");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                    if (statusCode == 200) {
                        // isRedo is passed on so that a second not-authorised reply goes to login
                        // rather than looping.
                        parseSendComment(response, isRedo);
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        DD.d(TAG, "onRefresh()");
        refreshData();
    }

    /**
     * Called by MyOnScrollListener when the last row comes into view.
     */
    public void onLoad() {
        DD.d(TAG, "onLoad()");
        loadMoreData();
    }

    /**
     * Never runs, because set replaces it with the anonymous listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_send:
                send(false);
                break;
        }
    }

    private class CommentAdapter extends BaseAdapter {
        /**
         * The constructor replaces this initial list with the activity's shared list.
         */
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
            // Returns the position rather than the entity, so callers read the list directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_information_comment, null);
                holder = new ViewHolder();
                holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.tvNick = (TextView) convertView.findViewById(R.id.tv_nick);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvComment = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CommentEntity entity = list.get(position);
            // An empty avatar URL skips the image request, and a reused row drops the one it showed.
            if (!TextUtils.isEmpty(entity.headportrait)) {
                Picasso.with(InformationCommentActivity.this).load(entity.headportrait).into(holder.ivHead);
            } else {
                Picasso.with(InformationCommentActivity.this).cancelRequest(holder.ivHead);
                holder.ivHead.setImageDrawable(null);
            }
            holder.tvNick.setText(entity.nickname);
            // createTime is turned into display text by CommonUtils.transToDescTime.
            holder.tvTime.setText(CommonUtils.transToDescTime(entity.createTime));
            holder.tvComment.setText(String.valueOf(entity.comment));

            return convertView;
        }
    }

    private class ViewHolder {
        private ImageView ivHead;
        private TextView tvNick;
        private TextView tvTime;
        private TextView tvComment;
    }

    private class CommentEntity {
        private int id;
        private String headportrait;
        private int userId;
        private long createTime;
        private String nickname;
        private int newsId;
        private String comment;
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * Makes the bottom trigger fire once each time the last row comes into view, and re-arms
         * it only after that row leaves the screen.
         */
        private boolean hasLastItemOutOfSight = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with firstVisibleItem 5, visibleItemCount 6 and totalItemCount 11, 5 + 6 ==
            // 11 counts as the bottom. With an empty list, 0 + 0 == 0 also fires onLoad, and
            // loadMoreData returns at once because the list is empty.
            if (firstVisibleItem + visibleItemCount < totalItemCount) {
                hasLastItemOutOfSight = true;
            } else {
                if (firstVisibleItem + visibleItemCount == totalItemCount && hasLastItemOutOfSight) {
                    hasLastItemOutOfSight = false;
                    onLoad();
                }
            }
        }
    }
}
