/*
 * Shows a pull-to-refresh list of news items of the type chosen by the hosting
 * InformationAndRecommendActivity, and opens InformationDetailActivity for a tapped row. The items
 * live in one list, treated as newest first, which the adapter holds by reference; every load
 * mutates it in place and then calls notifyDataSetChanged. Creating the view or pulling down calls
 * refreshData, which fetches up to LOAD_COUNT items and puts in front only those newer than the
 * current first item. Scrolling to the last row calls loadMoreData, which sends the last item's
 * createTime as the timestamp and appends what comes back. Both requests parse resultData whether
 * it arrives as an array or as a single object.
 */
package cn.fenretor.ifans.module.topic;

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

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationSubFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener{
    private static final String TAG = "InformationSubFragment";
    /**
     * resultCode that marks a usable reply; on refresh any other value is shown to the user as
     * resultDesc.
     */
    private static final int RESULT_CODE_SUCCESS = 0;
    /**
     * Items requested per call, sent as the string "10".
     */
    private static final int LOAD_COUNT = 10;
    /**
     * The two flags tell notifyNewData whether to put new items in front (refresh) or append them
     * (load more).
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    private static final int LOAD_FLAG_MORE = 2;

    private LayoutInflater inflater;
    private View view;
    private SwipeRefreshLayout srlContainer;
    private ListView lvContent;
    /**
     * Held by InformationAdapter by reference, so it must be mutated and never reassigned, or the
     * adapter would keep showing the old list.
     */
    private ArrayList<InformationEntity> list = new ArrayList<>();
    private InformationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DD.d(TAG, "onCreateView()");
        this.inflater = inflater;
        view = inflater.inflate(R.layout.frag_information_sub, null);
        // init() creates the adapter and finds the views before set() wires them up, and both run
        // before the first load so the response callbacks find srlContainer and adapter ready.
        init();
        set();
        firstLoadData();
        return view;
    }

    private void init() {
        adapter = new InformationAdapter(inflater, list);
        srlContainer = (SwipeRefreshLayout) view.findViewById(R.id.srl_container);
        lvContent = (ListView) view.findViewById(R.id.lv_content);
    }

    private void set() {
        srlContainer.setOnRefreshListener(this);
        srlContainer.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_light, android.R.color.holo_purple);
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(this);
        lvContent.setOnScrollListener(new MyOnScrollListener());
    }

    private void firstLoadData() {
        DD.d(TAG, "firstLoadData()");
        refreshData();
    }

    private void refreshData() {
        DD.d(TAG, "refreshData()");

        JSONObject paramsObj = new JSONObject();
        try {
            paramsObj.put("count", String.valueOf(LOAD_COUNT));
            // The host must be InformationAndRecommendActivity; any other host makes this cast
            // throw ClassCastException, which the JSONException catch does not handle.
            paramsObj.put("type", String.valueOf(((InformationAndRecommendActivity) getActivity()).type));
            DD.d(TAG, "type: " + ((InformationAndRecommendActivity) getActivity()).type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_NEWS_LIST, paramsObj, new JsonHttpResponseHandler("utf-8") {
            @Override

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                // This local list shadows the field; it holds only this reply's items and is
                // handed to notifyNewData for merging.
                ArrayList<InformationEntity> list = new ArrayList<>();
                int rCode = -1;
                String rDesc;
                JSONArray jsonArray;
                JSONObject jsonObject;
                rCode = response.optInt("resultCode", -1);
                rDesc = response.optString("resultDesc");
                // resultData is read both ways: optJSONArray gives null unless it is an array and
                // optJSONObject gives null unless it is an object, so at most one branch below
                // runs and a missing resultData yields an empty list.
                jsonArray = response.optJSONArray("resultData");
                jsonObject = response.optJSONObject("resultData");
                if (rCode == RESULT_CODE_SUCCESS) {
                    if (jsonArray != null) {
                        int count = jsonArray.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            InformationEntity info = new InformationEntity();
                            // Each n_* field is read with opt methods, so a missing field becomes
                            // 0 or an empty string rather than an error.
                            info.id=obj.optInt("n_id");
                            info.createTime=obj.optLong("n_create_time");
                            info.title=obj.optString("n_title");
                            info.outline=obj.optString("n_outline");
                            info.photo=obj.optString("n_photo1");
                            info.type=obj.optInt("n_type");
                            info.url=obj.optString("n_url");
                            info.viewCount=obj.optInt("n_hitnum");
                            list.add(info);
                        }
                    }else if (jsonObject != null) {
                        InformationEntity info = new InformationEntity();
                        info.id=jsonObject.optInt("n_id");
                        info.createTime=jsonObject.optLong("n_create_time");
                        info.title=jsonObject.optString("n_title");
                        info.outline=jsonObject.optString("n_outline");
                        info.photo=jsonObject.optString("n_photo1");
                        info.type=jsonObject.optInt("n_type");
                        info.url=jsonObject.optString("n_url");
                        info.viewCount=jsonObject.optInt("n_hitnum");
                        list.add(info);
                    }
                    // notifyNewData stops the refresh spinner on a success code.
                    notifyNewData(LOAD_FLAG_REFRESH, list);
                } else {
                    // On a non-success code resultDesc is shown and the spinner stopped, leaving
                    // the list as it was.
                    TT.show(getActivity(), rDesc);
                    srlContainer.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                // Two onFailure overloads are overridden because the handler reports a failure
                // through one or the other depending on whether the error body parsed as JSON;
                // both show the same toast and stop the spinner.
                super.onFailure(statusCode, headers, responseString, throwable);
                TT.show(getActivity(), "连接失败，请检查网络");
                srlContainer.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
                TT.show(getActivity(), "连接失败，请检查网络");
                srlContainer.setRefreshing(false);
            }
        });
    }

    private void loadMoreData() {
        DD.d(TAG, "loadMoreData()");

        if (list.size() == 0) {        // 没有数据，不用加载更多
            return;
        }

        // 获取本地最旧的数据时间戳
        long localOldestTime = list.get(list.size() - 1).createTime;

        // Example request body: count "10", timestamp "5000" when the last item's createTime is
        // 5000, and the host's type as text.
        JSONObject paramsObj = new JSONObject();
        try {
            paramsObj.put("count", String.valueOf(LOAD_COUNT));
            paramsObj.put("timestamp", String.valueOf(localOldestTime));
            paramsObj.put("type", String.valueOf(((InformationAndRecommendActivity) getActivity()).type));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_NEWS_LIST, paramsObj, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                ArrayList<InformationEntity> list = new ArrayList<>();
                int rCode = -1;
                String rDesc;
                JSONArray jsonArray;
                JSONObject jsonObject;
                rCode = response.optInt("resultCode", -1);
                rDesc = response.optString("resultDesc");
                jsonArray = response.optJSONArray("resultData");
                jsonObject = response.optJSONObject("resultData");
                // A non-success code is dropped without a message, and nothing in these callbacks
                // touches the spinner.
                if (rCode == RESULT_CODE_SUCCESS) {
                    if (jsonArray != null) {
                        int count = jsonArray.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            InformationEntity info = new InformationEntity();
                            info.id=obj.optInt("n_id");
                            info.createTime=obj.optLong("n_create_time");
                            info.title=obj.optString("n_title");
                            info.outline=obj.optString("n_outline");
                            info.photo=obj.optString("n_photo1");
                            info.type=obj.optInt("n_type");
                            info.url=obj.optString("n_url");
                            info.viewCount=obj.optInt("n_hitnum");
                            list.add(info);
                        }
                    }else if (jsonObject != null) {
                        InformationEntity info = new InformationEntity();
                        info.id=jsonObject.optInt("n_id");
                        info.createTime=jsonObject.optLong("n_create_time");
                        info.title=jsonObject.optString("n_title");
                        info.outline=jsonObject.optString("n_outline");
                        info.photo=jsonObject.optString("n_photo1");
                        info.type=jsonObject.optInt("n_type");
                        info.url=jsonObject.optString("n_url");
                        info.viewCount=jsonObject.optInt("n_hitnum");
                        list.add(info);
                    }
                    // Received items are appended unfiltered, in the order they arrive.
                    notifyNewData(LOAD_FLAG_MORE, list);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                // Load-more failures are only logged; the user sees no message.
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
            }
        });
    }

    /**
     * Refresh merges by time. With an empty list every new item is taken. Otherwise only items
     * whose createTime is strictly greater than that of list.get(0) are kept, in received order,
     * and inserted at the front. Example: with the top item at 1000 and new items at 1200, 1100,
     * 1000, 900, the list gains 1200 and 1100 in front and drops 1000 and 900. Load more appends
     * everything.
     */
    private void notifyNewData(int loadFlag, ArrayList<InformationEntity> newList) {
        ArrayList<InformationEntity> listTemp = new ArrayList<>();
        if (loadFlag == LOAD_FLAG_REFRESH) {
            if (list.size() == 0) {
                // In this case the whole new list becomes listTemp and is then copied into list by
                // addAll.
                listTemp = newList;
            } else {
                long localLastestTime = list.get(0).createTime;
                int count = newList.size();
                for (int i = 0; i < count; i++) {
                    InformationEntity info = newList.get(i);
                    if (info.createTime > localLastestTime) {
                        listTemp.add(info);
                    }
                }
            }
            list.addAll(0, listTemp);
        } else if (loadFlag == LOAD_FLAG_MORE) {
            list.addAll(newList);
        }
        adapter.notifyDataSetChanged();
        // The spinner is stopped after either kind of load.
        srlContainer.setRefreshing(false);
    }

    // 当Item被点击时的回调
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // position indexes list directly, matching getCount and getView. The extras are the ones
        // InformationDetailActivity reads; an item with no url or title makes that screen close at
        // once.
        InformationEntity entity = list.get(position);
        intent.putExtra("id", entity.id);
        intent.putExtra("url", entity.url);
        intent.putExtra("title", entity.title);
        intent.putExtra("content", entity.outline);
        intent.putExtra("img", entity.photo);
        intent.setClass(getActivity(), InformationDetailActivity.class);
        startActivity(intent);
    }

    // 当SwipeRefreshLayout被下拉释放时的回调
    @Override
    public void onRefresh() {
        DD.d(TAG, "onRefresh()");

        refreshData();
    }

    // 当ListView滚动到底时的回调
    public void onLoad() {
        DD.d(TAG, "onLoad()");

        loadMoreData();
    }


    /* 定义内部类 */
    private class InformationAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<InformationEntity> list;

        public InformationAdapter(LayoutInflater inflater, ArrayList<InformationEntity> list) {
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
            // A new row is inflated and its views are cached in a ViewHolder set as its tag. A
            // recycled convertView reuses that tag, so findViewById runs once per row view, not
            // once per bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_information_sub, null);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.tvViewCount = (TextView) convertView.findViewById(R.id.tv_view_count);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            InformationEntity info = list.get(position);
            holder.tvTitle.setText(info.title);
            holder.tvDesc.setText(info.outline);
            if (!TextUtils.isEmpty(info.photo)) {
                // Images are loaded at 200x200 and center-cropped, and Picasso drops any earlier
                // pending load into the same recycled ImageView.
                Picasso.with(getActivity()).load(info.photo).resize(200, 200).centerCrop().into(holder.ivImage);
            } else {
                // A reused row must not keep, or still receive, another item's picture.
                Picasso.with(getActivity()).cancelRequest(holder.ivImage);
                holder.ivImage.setImageDrawable(null);
            }
            holder.tvViewCount.setText(String.valueOf(info.viewCount));
            String sTime = CommonUtils.transToDescTime(info.createTime);
            holder.tvTime.setText(sTime);

            return convertView;
        }
    }


    /**
     * Caches a row's child views so getView can rebind a recycled row without looking them up
     * again.
     */
    private class ViewHolder {
        private TextView tvTitle, tvDesc, tvViewCount, tvTime;
        private ImageView ivImage;
    }


    /**
     * One row's data parsed from the n_* fields; createTime drives both the refresh merge and the
     * load-more timestamp, and id, url, title, outline and photo become the detail screen's
     * extras.
     */
    private class InformationEntity {
        private int id;
        private String title;
        private String outline;
        private String photo;
        private String url;
        private int type;
        private int viewCount;
        private long createTime;
    }


    // 自定义的滚动监听器
    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        /**
         * Starts true so that the first time the end of the list is reached it triggers a load.
         */
        private boolean hasLastItemOutOfSight = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // While the last row is off screen the flag is re-armed. When the last row shows with
            // the flag armed, onLoad runs once and the flag is cleared, so later scroll events at
            // the bottom send no new request until the user scrolls the last row out of view
            // again. Example: with 10 items and rows 4 to 9 visible, 4 + 6 == 10 gives one load.
            // An empty list also matches, since 0 + 0 == 0, but loadMoreData returns at once.
            if (firstVisibleItem + visibleItemCount < totalItemCount) {
                hasLastItemOutOfSight = true;
            } else if (firstVisibleItem + visibleItemCount == totalItemCount && hasLastItemOutOfSight) {
                hasLastItemOutOfSight = false;
                onLoad();
            }
        }
    }
}
