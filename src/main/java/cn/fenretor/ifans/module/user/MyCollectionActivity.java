/*
 * Shows the signed-in user's collected news and recommend items in a pull-to-refresh list, and
 * loads more items when the last row scrolls into view. A refresh posts a count, and a load-more
 * posts the count plus the oldest local timestamp. Both responses go through
 * parseMyCollectionResponse, which merges the news and recommend arrays, sorts them newest first
 * and hands them to notifyNewData. The list field is the adapter's backing list, so each merge
 * into it is followed by notifyDataSetChanged. When the server reports no auth, the session is
 * refreshed once and the same load is retried with isRedo true; a second no-auth opens
 * LoginActivity.
 */
package cn.fenretor.ifans.module.user;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.topic.InformationDetailActivity;
import cn.fenretor.ifans.module.topic.RecommendDetailActivity;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MyCollectionActivity";

    /**
     * Values of the server's resultCode; -1 is also the default when the field is missing from the
     * response.
     */
    private static final int MY_COLLECTION_ERROR = -1;
    private static final int MY_COLLECTION_SUCCESS = 0;
    private static final int MY_COLLECTION_NOT_AUTH = 1;
    private static final int MY_COLLECTION_PARAM_NULL = 2;
    private static final int MY_COLLECTION_PARAM_ERROR = 3;

    private RelativeLayout rlBack;
    private RelativeLayout rlRecycle;
    private SwipeRefreshLayout srlContainer;
    private ListView lvContent;
    private CollectionAdapter adapter;

    /**
     * Passed through the request, parse and retry path so notifyNewData knows whether to prepend
     * newer items or append older ones.
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    private static final int LOAD_FLAG_MORE = 2;
    private static final int LOAD_COUNT = 10;
    /**
     * Kept newest first: index 0 is the newest item and the last index is the oldest, which
     * notifyNewData and loadMoreData rely on. The adapter holds this same instance, so it is only
     * changed in place and never reassigned.
     */
    private ArrayList<CollectionEntity> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        init();
        // isRedo false allows one session refresh and retry if the server answers not-auth.
        refreshData(false);
    }

    private void init() {
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlRecycle = (RelativeLayout) findViewById(R.id.rl_recycle);
        srlContainer = (SwipeRefreshLayout) findViewById(R.id.srl_container);
        lvContent = (ListView) findViewById(R.id.lv_content);
        adapter = new CollectionAdapter(LayoutInflater.from(this), list);
        srlContainer.setOnRefreshListener(this);
        srlContainer.setColorScheme(
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_light, android.R.color.holo_purple
        );
        rlBack.setOnClickListener(this);
        rlRecycle.setOnClickListener(this);
        lvContent.setOnItemClickListener(this);
        lvContent.setAdapter(adapter);
        lvContent.setOnScrollListener(new MyOnScrollListener());
    }

    /**
     * isRedo is true only for the retry after a session refresh; parse then opens LoginActivity on
     * not-auth instead of refreshing again.
     */
    private void refreshData(final boolean isRedo) {
        DD.d(TAG, "refreshData()");
        JSONObject body = new JSONObject();
        try {
            body.put("count", String.valueOf(LOAD_COUNT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The session id from prefs is sent as a cookie; the not-auth result code is how an
        // expired session shows up.
        HttpUtils.sendHttpRequest(
                HttpUtils.METHOD_POST, Const.PATH_REFRESH_COLLECTION, body, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()),
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        // Only status 200 is parsed. onFailure tells the user and stops the indicator.
                        if (statusCode == 200) {
                            parseMyCollectionResponse(response, LOAD_FLAG_REFRESH, isRedo);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
                        TT.show(MyCollectionActivity.this, "连接失败，请检查网络");
                        srlContainer.setRefreshing(false);
                    }
                });
    }

    private void parseMyCollectionResponse(JSONObject response, final int flag, boolean isRedo) {
        DD.d(TAG, "parseMyCollectionResponse(), response: " + response + ", flag: " + flag);
        // A missing resultCode becomes -1 and shows "data error". Codes outside -1..3 match no
        // case and only stop the indicator below.
        int code = response.optInt("resultCode", MY_COLLECTION_ERROR);
        JSONObject data = response.optJSONObject("resultData");
        switch (code) {
            case MY_COLLECTION_ERROR:
                TT.show(this, "数据错误");
                break;
            case MY_COLLECTION_SUCCESS:
                getDataAndSetView(data, flag);
                break;
            // The first not-auth refreshes the session and repeats the same kind of load; on the
            // retry, not-auth goes straight to login.
            case MY_COLLECTION_NOT_AUTH:
                if (isRedo) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoGetCollection(flag);
                }
                break;
            case MY_COLLECTION_PARAM_NULL:
                TT.show(this, "参数为空");
                break;
            case MY_COLLECTION_PARAM_ERROR:
                TT.show(this, "参数错误");
                break;
        }
        // Runs for every code, so the indicator stops even while a not-auth retry is still
        // pending.
        srlContainer.setRefreshing(false);
    }

    /**
     * On success, flag decides which load is repeated, with isRedo true. On failure, the user is
     * sent to login.
     */
    private void authToRedoGetCollection(final int flag) {
        DD.d(TAG, "authToRedoGetCollection()");
        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                if (isSuccess) {
                    if (flag == LOAD_FLAG_REFRESH) {
                        refreshData(true);
                    } else {
                        loadMoreData(true);
                    }
                } else {
                    startActivity(new Intent(MyCollectionActivity.this, LoginActivity.class));
                }
            }
        });
    }

    /**
     * Builds entities from both arrays into a local list, which shadows the field, sorts it, and
     * then lets notifyNewData decide what reaches the shown list.
     */
    private void getDataAndSetView(JSONObject data, int loadFlag) {
        DD.d(TAG, "getDataAndSetView(), data: " + data);
        JSONArray news = data.optJSONArray("newsData");
        JSONArray recommends = data.optJSONArray("recommendData");
        ArrayList<CollectionEntity> list = new ArrayList<>();
        int count = news.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = news.optJSONObject(i);
            CollectionEntity entity = new CollectionEntity();
            entity.id = obj.optInt("collect_id");
            entity.time = obj.optLong("collect_time");
            entity.type = obj.optInt("collect_type");
            entity.url = obj.optString("collect_url");
            entity.imageUrl = obj.optString("collect_photo");
            entity.title = obj.optString("collect_title");
            entity.content = obj.optString("collect_contants");
            list.add(entity);
        }
        count = recommends.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = recommends.optJSONObject(i);
            CollectionEntity entity = new CollectionEntity();
            entity.id = obj.optInt("collect_id");
            entity.time = obj.optLong("collect_time");
            entity.type = obj.optInt("collect_type");
            entity.url = obj.optString("collect_url");
            entity.imageUrl = obj.optString("collect_photo");
            entity.title = obj.optString("collect_title");
            entity.content = obj.optString("collect_contants");
            list.add(entity);
        }
        // Example: news times 5 and 9 plus recommend time 7 become [9, 7, 5].
        list = sortByTime(list);
        notifyNewData(loadFlag, list);
    }

    /**
     * Sorts ascending by time through CollectionEntity.compareTo, then reverses to get newest
     * first. Both steps work in place, so the returned list is the same object that was passed in.
     */
    private ArrayList<CollectionEntity> sortByTime(ArrayList<CollectionEntity> list) {
        DD.d(TAG, "sortByTime(), list.size: " + list.size());
        Collections.sort(list);
        Collections.reverse(list);
        return list;
    }

    /**
     * For a refresh, only items strictly newer than the current head are prepended. Example: local
     * head time 100 and new list [120, 110, 100, 90] give listTemp [120, 110], which is inserted
     * at index 0 so the order stays newest first; items with an equal time are dropped. An empty
     * local list takes every new item. For load-more, every item is appended at the end.
     */
    private void notifyNewData(int loadFlag, ArrayList<CollectionEntity> newList) {
        ArrayList<CollectionEntity> listTemp = new ArrayList<>();
        if (loadFlag == LOAD_FLAG_REFRESH) {
            if (list.size() == 0) { // notify all new items if no data
                listTemp = newList;
            } else {
                long localLastestTime = list.get(0).time;
                int count = newList.size();
                for (int i = 0; i < count; i++) { // find the list of new information
                    CollectionEntity info = newList.get(i);
                    if (info.time > localLastestTime) {
                        listTemp.add(info);
                    }
                }
            }
            list.addAll(0, listTemp);
        } else if (loadFlag == LOAD_FLAG_MORE) {
            list.addAll(newList);
        }
        adapter.notifyDataSetChanged();
        srlContainer.setRefreshing(false);
    }

    /**
     * With nothing loaded there is no oldest timestamp to send, so it returns. This also covers
     * the onScroll call that fires on an empty list.
     */
    private void loadMoreData(final boolean isRedo) {
        DD.d(TAG, "loadMoreData()");
        if (list.size() == 0) return;
        long localOldestTime = list.get(list.size() - 1).time;
        JSONObject body = new JSONObject();
        try {
            body.put("count", String.valueOf(LOAD_COUNT));
            // The time of the last, oldest local item goes as a string, next to the count.
            body.put("timestamp", String.valueOf(localOldestTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(
                HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_COLLECTION, body, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()),
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        if (statusCode == 200) {
                            parseMyCollectionResponse(response, LOAD_FLAG_MORE, isRedo);
                        }
                    }


                    // Failure here only logs: no toast is shown and the refresh indicator is left
                    // as it is.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
                    }
                });
    }


    @Override
    public void onClick(View v) {
        // Only rl_back is handled. A click on rl_recycle, which is also registered, matches no
        // case and does nothing.
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes straight into list because the adapter shows that same list with no
        // header rows.
        CollectionEntity entity = list.get(position);
        Intent intent = new Intent();
        intent.putExtra("id", entity.id);
        intent.putExtra("url", entity.url);
        intent.putExtra("title", entity.title);
        intent.putExtra("content", entity.content);
        intent.putExtra("img", entity.imageUrl);
        // collect_type 1 opens InformationDetailActivity; any other type opens
        // RecommendDetailActivity with the same extras.
        if (entity.type == 1) {
            intent.setClass(this, InformationDetailActivity.class);
        } else {
            intent.setClass(this, RecommendDetailActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        DD.d(TAG, "onRefresh()");
        refreshData(false);
    }

    /**
     * Called by MyOnScrollListener when the last row comes into view; isRedo false allows one
     * session retry.
     */
    public void onLoad() {
        DD.d(TAG, "onLoad()");
        loadMoreData(false);
    }

    /**
     * Renders the activity's shared list. getItem and getItemId both return the position, not the
     * entity.
     */
    private class CollectionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<CollectionEntity> list;

        public CollectionAdapter(LayoutInflater inflater, ArrayList<CollectionEntity> list) {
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
            ViewHolder holder;
            // Inflates the row only when there is no recycled view, and caches its child views in
            // a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_my_collection, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CollectionEntity entity = list.get(position);
            // Rows are recycled, so an empty URL cancels any pending Picasso load for this
            // ImageView and clears it; otherwise an earlier row's image could appear.
            if (!TextUtils.isEmpty(entity.imageUrl)) {
                Picasso.with(MyCollectionActivity.this).load(entity.imageUrl).into(holder.ivImage);
            } else {
                Picasso.with(MyCollectionActivity.this).cancelRequest(holder.ivImage);
                holder.ivImage.setImageDrawable(null);
            }
            holder.tvTitle.setText(entity.title);
            holder.tvContent.setText(entity.content);
            holder.tvTime.setText("发表于 " + CommonUtils.getStringTime(entity.time, "yyyy-MM-dd"));
            return convertView;
        }
    }

    private class ViewHolder {
        private ImageView ivImage;
        private ImageView ivType;
        private TextView tvTime;
        private TextView tvTitle;
        private TextView tvContent;
    }

    /**
     * Row data. The time field is a boxed Long compared ascending; optLong in getDataAndSetView
     * always gives a value, so it is set for every entity built there.
     */
    private class CollectionEntity implements Comparable<CollectionEntity> {
        private int id;
        private Long time;
        private int type;
        private String url;
        private String imageUrl;
        private String title;
        private String content;

        @Override
        public int compareTo(CollectionEntity another) {
            return time.compareTo(another.time);
        }
    }

    /**
     * Calls onLoad once each time the last row reaches the bottom of the view, and re-arms only
     * after the last row scrolls out again. Example: with 10 rows, first 6 and 4 visible, 6+4 ==
     * 10 while armed, so it loads and disarms. Scrolling to first 3 with 4 visible gives 7 < 10,
     * which re-arms it. An empty list (0+0 == 0) also triggers it once.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        private boolean hasLastItemOutOfSight = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount < totalItemCount) {
                hasLastItemOutOfSight = true;
            } else if (firstVisibleItem + visibleItemCount == totalItemCount && hasLastItemOutOfSight) {
                hasLastItemOutOfSight = false;
                onLoad();
            }
        }
    }

}
