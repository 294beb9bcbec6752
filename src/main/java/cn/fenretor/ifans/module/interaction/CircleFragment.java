/*
 * Shows the question list for the host activity's type, refreshes it on pull-down, appends older
 * entries when the list is scrolled to its end, and posts new questions. refreshData and
 * loadMoreData post JSON requests and hand each reply to parseAskListData, which builds entries
 * and passes them to notifyNewData. notifyNewData merges them into the one list the adapter also
 * holds and refreshes the view. Publishing runs from the click on iv_publish through the dialog's
 * callback to publish. A not-authorized reply triggers one session refresh and a retry, guarded by
 * the isRedo flag, and a successful post triggers a refresh. Every request reads the type field of
 * InteractionActivity, so this fragment must be hosted by that activity.
 */
package cn.fenretor.ifans.module.interaction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：圈子列表，支持下拉刷新、滑到底部加载更多以及发布提问
 *
 * @ClassName: CircleFragment
 */

public class CircleFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, CirclePublishDialogFragment.PublishCallback {

    private static final String TAG = "CircleFragment";

    /**
     * Tells notifyNewData whether parsed entries come from a refresh, which prepends them, or from
     * a load-more, which appends them.
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    private static final int LOAD_FLAG_MORE = 2;
    /**
     * Page size, sent as "count" with both refresh and load-more requests.
     */
    private static final int LOAD_COUNT = 10;

    /**
     * Values of "resultCode" in list replies; a reply without that key is read as CODE_ERROR.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_PARAM_NULL = 1;
    private static final int CODE_PARAM_ERROR = 2;
    private static final int CODE_DATA_NULL = 3;
    private static final int CODE_ERROR = -1;

    /**
     * Values of "resultCode" in publish replies; they differ from the list codes, e.g. 1 means not
     * authorized here but missing parameters there.
     */
    private static final int CODE_PUBLISH_SUCCESS = 0;
    private static final int CODE_PUBLISH_NOT_AUTH = 1;
    private static final int CODE_PUBLISH_PARAM_NULL = 2;
    private static final int CODE_PUBLISH_PARAM_ERROR = 3;
    private static final int CODE_PUBLISH_ERROR = -1;


    private SwipeRefreshLayout srlContainer;
    private ListView lvContent;
    private CircleAdapter adapter;
    /**
     * Shared with the adapter by reference, so changes made here show once notifyDataSetChanged
     * runs. It is treated as newest first: notifyNewData compares against index 0, and
     * loadMoreData pages from the last index.
     */
    private ArrayList<CircleEntity> list = new ArrayList<>();

    private LayoutInflater inflater;
    private View view;

    private ImageView ivPublish;

    /**
     * Last title and text passed to publish, kept so authToRedo can resend them after the session
     * is refreshed.
     */
    private String title;
    private String desc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        // With a null parent, the root layout parameters of frag_circle are not resolved against
        // any container.
        view = inflater.inflate(R.layout.frag_circle, null);

        // init must run before set, which uses the views and adapter that init creates; the first
        // load comes last, so its callbacks find the views ready.
        init();
        set();
        firstLoadData();

        return view;
    }

    private void init() {

        srlContainer = (SwipeRefreshLayout) view.findViewById(R.id.srl_container);
        lvContent = (ListView) view.findViewById(R.id.lv_content);
        ivPublish = (ImageView) view.findViewById(R.id.iv_publish);

        adapter = new CircleAdapter(inflater, list);
    }

    private void set() {

        srlContainer.setOnRefreshListener(this);
        srlContainer.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_blue_light, android.R.color.holo_purple);

        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(this);
        // Reaching the end of the list calls onLoad; see MyOnScrollListener.
        lvContent.setOnScrollListener(new MyOnScrollListener());

        ivPublish.setOnClickListener(this);
    }

    private void firstLoadData() {

        DD.d(TAG, "firstLoadData()");

        refreshData();
    }

    private void refreshData() {

        DD.d(TAG, "refreshData()");

        JSONObject params = new JSONObject();
        try {
            // The cast throws ClassCastException if this fragment is hosted by any other activity;
            // all values are sent as strings.
            params.put("type", String.valueOf(((InteractionActivity) getActivity()).type));
            params.put("count", String.valueOf(LOAD_COUNT));

            DD.d(TAG, "type: " + params.getString("type"));
            DD.d(TAG, "count: " + params.getString("count"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A refresh sends no timestamp, only type and count.
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_ASK_LIST, params, new JsonHttpResponseHandler("utf-8") {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);

                TT.show(getActivity(), "连接错误，请检查网络");
                // parseAskListData does not run on failure, so the pull-down indicator is stopped
                // here.
                srlContainer.setRefreshing(false);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);

                // Only status 200 is parsed; any other success status leaves the list and the
                // indicator as they are.
                if (statusCode == 200) {

                    parseAskListData(response, LOAD_FLAG_REFRESH);
                }
            }
        });
    }

    /**
     * Reads resultCode. On success it turns each element of resultData into a CircleEntity and
     * passes the batch to notifyNewData with the given flag; the other known codes only report a
     * message. The local list shadows the field, so this method never edits the shown list itself.
     */
    private void parseAskListData(JSONObject response, int flag) {

        DD.d(TAG, "parseAskListData(), response: " + response + ", flag: " + flag);

        // A missing or non-integer resultCode becomes CODE_ERROR.
        int code = response.optInt("resultCode", CODE_ERROR);
        String desc = response.optString("resultDesc");
        JSONArray jsonArray = response.optJSONArray("resultData");
        ArrayList<CircleEntity> list = new ArrayList<>();

        switch (code) {

            case CODE_SUCCESS:

                // A success reply without a resultData array leaves the list unchanged.
                if (jsonArray != null) {

                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {

                        JSONObject object = jsonArray.optJSONObject(i);

                        CircleEntity info = new CircleEntity();
                        // The opt getters give 0 or an empty string for missing keys, so an entry
                        // without c_create_time gets time 0.
                        info.id = object.optInt("c_id");
                        info.imageUrl = object.optString("c_userhead");
                        info.nickname = object.optString("c_username");
                        info.title = object.optString("c_title");
                        info.desc = object.optString("c_contents");
                        info.time = object.optLong("c_create_time");
                        info.viewCount = object.optInt("c_num");

                        list.add(info);
                    }

                    // Also runs for an empty array, in which case neither a refresh nor a
                    // load-more adds anything.
                    notifyNewData(flag, list);
                }

                break;

            case CODE_PARAM_NULL:

                TT.show(getActivity(), "参数为空");
                break;

            case CODE_PARAM_ERROR:

                TT.show(getActivity(), "参数错误");
                break;

            case CODE_DATA_NULL:

                TT.show(getActivity(), "没有数据");

                break;

            case CODE_ERROR:

                TT.show(getActivity(), "数据错误");
                break;

            default:

                break;
        }
        // Whatever the code, the refresh indicator stops.
        srlContainer.setRefreshing(false);

    }

    private void loadMoreData() {

        DD.d(TAG, "loadMoreData()");

        // With no entries there is no oldest time to page from, so no request is sent.
        if (list.size() == 0) {

            return;
        }

        // The time of the last, oldest entry is sent as "timestamp" to mark where the next
        // LOAD_COUNT entries start.
        long localOldestTime = list.get(list.size() - 1).time;

        JSONObject params = new JSONObject();

        try {
            params.put("type", String.valueOf(((InteractionActivity) getActivity()).type));
            params.put("count", String.valueOf(LOAD_COUNT));
            params.put("timestamp", String.valueOf(localOldestTime));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_ASK_LIST, params, new JsonHttpResponseHandler("utf-8") {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);

                if (statusCode == 200) {

                    parseAskListData(response, LOAD_FLAG_MORE);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject response) {

                DD.d(TAG, "onFailure(), status: " + status + ", response: " + response);

                TT.show(getActivity(), "连接失败，请检查网络");
            }
        });
    }

    //根据加载数据的方式更新list,然后刷新listView
    private void notifyNewData(int loadFlag, ArrayList<CircleEntity> newList) {

        // On refresh, entries are kept only if they are newer than the current first entry, so
        // repeated pulls do not add duplicates. For example, with a local first time of 100 and
        // new times 120, 100 and 90, only the 120 entry is added. Load-more appends every entry
        // unfiltered.
        ArrayList<CircleEntity> listTemp = new ArrayList<>();

        if (loadFlag == LOAD_FLAG_REFRESH) {

            if (list.size() == 0) {    // 本地List为空时，直接加入newList中的数据

                // listTemp becomes newList itself; it is only read by the addAll below.
                listTemp = newList;

            } else {

                long localLastestTime = list.get(0).time;

                int count = newList.size();
                for (int i = 0; i < count; i++) {

                    CircleEntity info = newList.get(i);

                    if (info.time > localLastestTime) {

                        listTemp.add(info);
                    }
                }
            }

            // Inserting at index 0 keeps the reply's order, with the new entries ahead of the old
            // ones.
            list.addAll(0, listTemp);

        } else if (loadFlag == LOAD_FLAG_MORE) {

            list.addAll(newList);
        }

        adapter.notifyDataSetChanged();

        srlContainer.setRefreshing(false);

    }

    //展示publish dialog
    private void showPublishDialog() {

        DD.d(TAG, "showPublishDialog()");

        // The anonymous callback calls publish with isRedo false, the same as this fragment's own
        // onPublish.
        CirclePublishDialogFragment dialog = new CirclePublishDialogFragment(new CirclePublishDialogFragment.PublishCallback() {

            @Override
            public void onPublish(String title, String desc) {

                DD.d(TAG, "onPublish(), title: " + title + ", desc: " + desc);

                publish(title, desc, false);
            }
        });
        // A dialog the system re-creates has no callback and calls this fragment instead.
        dialog.setTargetFragment(this, 0);

        dialog.show(getFragmentManager(), "");

    }

    @Override
    public void onPublish(String title, String desc) {

        publish(title, desc, false);
    }

    /**
     * Sends the question with the stored session id as a cookie. isRedo marks the retry after a
     * session refresh, so a second not-authorized reply leads to login instead of another refresh.
     */
    private void publish(String title, String desc, boolean isRedo) {

        DD.d(TAG, "publish(), title: " + title + ", desc: " + desc + ", isRedo: " + isRedo);

        // Saved before the request so authToRedo can resend the same text.
        this.title = title;
        this.desc = desc;

        JSONObject params = new JSONObject();

        try {
            params.put("title", title);
            params.put("contents", desc);
            params.put("type", String.valueOf(((InteractionActivity) getActivity()).type));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_PUBLISH_ASK, params, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                TT.show(getActivity(), "发布失败，请检查网络");

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);

                if (statusCode == 200) {

                    parsePublishAskData(response, isRedo);

                }
            }
        });

    }

    /**
     * Dispatches on resultCode. Success reloads the newest page so the new question appears.
     * Not-authorized either refreshes the session once or opens login. The other known codes
     * report a message.
     */
    private void parsePublishAskData(JSONObject response, boolean isRedo) {

        DD.d(TAG, "parsePublishAskData(), response: " + response + ", isRedo: " + isRedo);

        // A missing resultCode is treated as CODE_PUBLISH_ERROR.
        int code = response.optInt("resultCode", CODE_PUBLISH_ERROR);

        String desc = response.optString("resultDesc");
        JSONArray jsonArray = response.optJSONArray("resultData");
        ArrayList<CircleEntity> list = new ArrayList<>();

        switch (code) {

            case CODE_PUBLISH_SUCCESS:

                refreshData();
                break;

            case CODE_PUBLISH_NOT_AUTH:

                // The retry after a session refresh was also refused, so the user is sent to log
                // in rather than refreshing again.
                if (isRedo) {

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);

                } else {

                    authToRedo();
                }

                break;

            case CODE_PUBLISH_PARAM_NULL:

                TT.show(getActivity(), "参数为空");
                break;

            case CODE_PUBLISH_PARAM_ERROR:

                TT.show(getActivity(), "参数错误");
                break;

            case CODE_PUBLISH_ERROR:

                TT.show(getActivity(), "数据错误");
                break;

            default:

                break;
        }
    }

    /**
     * Asks MyApplication to refresh the session. On success it resends the stored title and desc
     * with isRedo true; otherwise it opens login.
     */
    private void authToRedo() {

        DD.d(TAG, "autoToRedo()");

        MyApplication.refreshSession(new CommonCallback() {

            @Override
            public void onComplete(boolean isSuccess) {

                if (isSuccess) {

                    publish(title, desc, true);

                } else {

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    public void onRefresh() {

        DD.d(TAG, "onRefresh()");

        refreshData();
    }

    /**
     * Called by the scroll listener; it overrides no interface method.
     */
    public void onLoad() {

        DD.d(TAG, "onLoad()");

        loadMoreData();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_publish:

                // Only logged-in users get the dialog; others are sent to login.
                if (PrefUtils.getIsLogin()) {

                    showPublishDialog();

                } else {

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }

                break;

            default:

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        DD.d(TAG, "onItemClick(), position: " + position);

        Intent intent = new Intent();
        // position indexes the field list, which the adapter also shows; the two match because no
        // header views are added.
        intent.putExtra("id", list.get(position).id);
        intent.setClass(getActivity(), CircleDetailActivity.class);
        startActivity(intent);
    }

    /**
     * 自定义onScrollListener，滑到底部时加载更多
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * True while the last row is off screen. It starts true so that the first time the end is
         * seen, a load runs. It is cleared on each trigger, so staying at the end does not load
         * again, and set again once the last row leaves the screen.
         */
        private boolean hasLastItemOutOfSight = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // first + visible < total means the last row is hidden, e.g. 0 + 8 < 10. Equality,
            // e.g. 2 + 8 == 10, means the end is in view. An empty list also reaches equality with
            // 0 + 0 == 0, and loadMoreData then returns at once.
            if (firstVisibleItem + visibleItemCount < totalItemCount) {

                hasLastItemOutOfSight = true;

            } else if (firstVisibleItem + visibleItemCount == totalItemCount && hasLastItemOutOfSight) {

                hasLastItemOutOfSight = false;

                onLoad();
            }
        }
    }

    /**
     * One question row parsed from resultData; time holds c_create_time and serves as the display
     * time, the load-more paging point and the refresh filter.
     */
    private class CircleEntity {

        private int id;
        private String imageUrl;
        private String nickname;
        private String title;
        private String desc;
        private long time;
        private int viewCount;
    }

    /**
     * Shows the fragment's list; getItem and getItemId return the position, not the entry.
     */
    private class CircleAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<CircleEntity> list;

        public CircleAdapter(LayoutInflater inflater, ArrayList<CircleEntity> list) {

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

            // The row's views are inflated and looked up once; a reused row gets its holder back
            // from the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_circle, null);
                holder = new ViewHolder();

                holder.ivHead = (CircleImageView) convertView.findViewById(R.id.iv_head);
                holder.tvNick = (TextView) convertView.findViewById(R.id.tv_nick);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvViewCount = (TextView) convertView.findViewById(R.id.tv_view_count);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            CircleEntity info = list.get(position);

            if (!TextUtils.isEmpty(info.imageUrl)) {

                Picasso.with(getActivity()).load(info.imageUrl).into(holder.ivHead);
            } else {

                // A reused row must not keep, or still receive, another user's head.
                Picasso.with(getActivity()).cancelRequest(holder.ivHead);
                holder.ivHead.setImageDrawable(null);
            }

            holder.tvNick.setText(info.nickname);
            holder.tvTitle.setText(info.title);
            holder.tvDesc.setText(info.desc);
            holder.tvTime.setText(CommonUtils.transToDescTime(info.time));
            holder.tvViewCount.setText(String.valueOf(info.viewCount));

            return convertView;
        }
    }

    /**
     * Row views cached in convertView's tag, so getView skips findViewById when a row is reused.
     */
    private class ViewHolder {

        private CircleImageView ivHead;
        private TextView tvNick;
        private TextView tvTitle;
        private TextView tvDesc;
        private TextView tvTime;
        private TextView tvViewCount;
    }
}
