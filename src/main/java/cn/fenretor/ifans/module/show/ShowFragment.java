/*
 * Shows a feed of shared photos fetched from a server, laid out three to a row in two alternating
 * row layouts. Pull-to-refresh posts a request for the newest LOAD_COUNT entries and puts those
 * newer than the current head at the top. Reaching the bottom of the list posts the oldest local
 * createTime and appends what comes back. Both requests pass through parseLoadShareListResponse
 * and then notifyNewData, which change the one `list` the adapter also holds and then redraw. Taps
 * either start publishing (or login) or open a detail screen for the tapped photo's id, and a
 * successful return from publishing refreshes the feed.
 */
package cn.fenretor.ifans.module.show;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is both the refresh listener and the single click listener, for the publish button
 * and for every image slot the adapter binds.
 */
public class ShowFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = "ShowFragment";

    /**
     * Values of the response's resultCode; LOAD_SHARE_ERROR is also what optInt returns when
     * resultCode is absent or not a number.
     */
    private static final int LOAD_SHARE_ERROR = -1;//load_share接口返回错误码：-1-数据异常
    private static final int LOAD_SHARE_SUCCESS = 0;//load_share接口返回码：0-成功
    private static final int LOAD_SHARE_PARAM_NULL = 1;//load_share接口返回错误码：1-参数为空
    private static final int LOAD_SHARE_PARAM_ERROR = 2;//load_share接口返回错误码：2-参数错误
    private static final int LOAD_SHARE_DATA_NULL = 3;//load_share接口返回错误码：3-没有数据

    /**
     * Passed from the request through parsing into notifyNewData, where it chooses between
     * prepending and appending.
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    private static final int LOAD_FLAG_MORE = 2;
    /**
     * Entries asked for per request; it goes into the body as a string.
     */
    private static final int LOAD_COUNT = 10;

    /**
     * Row layouts, picked by row parity in getView.
     */
    private static final int STYLE_1 = 1;
    private static final int STYLE_2 = 2;

    /**
     * Pixel sizes for Picasso's resize; the large size is used by one slot per row, the small size
     * by the rest.
     */
    private static final int IMG_WIDTH = 478;
    private static final int IMG_HEIGHT = 480;

    private static final int SMALL_IMG_WIDTH = 238;
    private static final int SMALL_IMG_HEIGHT = 238;

    private SwipeRefreshLayout srlContainer;
    private ImageView ivPublish;
    private ListView lvContent;
    private LayoutInflater inflater;
    private View view;

    /**
     * Held by reference by the adapter too, so changing it and calling notifyDataSetChanged is
     * enough to update the view; the code treats index 0 as the newest entry and the last index as
     * the oldest.
     */
    private ArrayList<ShowEntity> list = new ArrayList<ShowEntity>();
    private ShowAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so init can hand the same inflater to the adapter.
        this.inflater = inflater;
        view = inflater.inflate(R.layout.frag_show, null);
        // init must run before set, because set wires up the views and adapter that init creates;
        // loading comes last, once the listeners are in place.
        init();
        set();
        firstLoadData();
        return view;
    }

    private void init() {
        // The adapter gets the fragment's own list and this fragment as the click listener for
        // image slots.
        adapter = new ShowAdapter(inflater, list, this);
        srlContainer = (SwipeRefreshLayout) view.findViewById(R.id.srl_container);
        lvContent = (ListView) view.findViewById(R.id.lv_content);
        ivPublish = (ImageView) view.findViewById(R.id.iv_publish);
    }

    private void set() {
        srlContainer.setOnRefreshListener(this);
        srlContainer.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_light, android.R.color.holo_purple);
        lvContent.setAdapter(adapter);
        lvContent.setOnScrollListener(new MyOnScrollListener());
        ivPublish.setOnClickListener(this);
    }

    private void firstLoadData() {
        DD.d(TAG, "firstLoadData()");
        refreshData();
    }

    @Override
    public void onRefresh() {
        DD.d(TAG, "onRefresh()");
        refreshData();
    }

    public void onLoad() {
        DD.d(TAG, "onLoad()");
        loadMoreData();
    }

    private void refreshData() {
        DD.d(TAG, "refreshData()");
        JSONObject body = new JSONObject();
        try {
            // A failure here would only be printed; the request is still sent, with whatever the
            // body holds.
            body.put("count", String.valueOf(LOAD_COUNT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_SHARE_LIST, body, new JsonHttpResponseHandler(
                "utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                // Only a 200 status goes on to parsing; the refresh indicator is then stopped
                // there.
                if (statusCode == HttpStatus.SC_OK) {
                    parseLoadShareListResponse(response, LOAD_FLAG_REFRESH);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                TT.show(getActivity(), "连接失败，请检查网络");
                // Without this the spinner would keep turning after a failed pull.
                srlContainer.setRefreshing(false);
            }
        });
    }

    /**
     * For example {"resultCode":0,"resultData":[...]} goes on to build entities, a response with
     * no resultCode is treated as -1 and gets the data-error message, and an unlisted code such as
     * 7 shows nothing.
     */
    private void parseLoadShareListResponse(JSONObject response, int loadFlag) {
        DD.d(TAG, "parseLoadShareListResponse(), response: " + response + ", loadFlag: " + loadFlag);
        int code = response.optInt("resultCode", LOAD_SHARE_ERROR);
        JSONArray data = response.optJSONArray("resultData");
        switch (code) {
        case LOAD_SHARE_ERROR:
            TT.show(getActivity(), "数据错误");
            break;
        case LOAD_SHARE_SUCCESS:
            getAndSetShareListData(data, loadFlag);
            break;
        case LOAD_SHARE_PARAM_NULL:
            TT.show(getActivity(), "参数为空");
            break;
        case LOAD_SHARE_PARAM_ERROR:
            TT.show(getActivity(), "参数错误");
            break;
        case LOAD_SHARE_DATA_NULL:
            TT.show(getActivity(), "没有数据");
            break;
        default:
            break;
        }
        // Whatever the code, the refresh indicator stops.
        srlContainer.setRefreshing(false);
    }

    /**
     * A null resultData gives a message and leaves the list alone; an empty array goes through and
     * adds nothing.
     */
    private void getAndSetShareListData(JSONArray data, int loadFlag) {
        DD.d(TAG, "getAndSetShareListData(), data: " + data + ", loadFlag: " + loadFlag);
        if (data != null) {
            ArrayList<ShowEntity> list = new ArrayList<ShowEntity>();
            ShowEntity entity;
            JSONObject obj;
            int count = data.length();
            for (int i = 0; i < count; i++) {
                obj = data.optJSONObject(i);
                entity = new ShowEntity();
                // Missing fields fall back to the opt defaults: 0 for numbers and an empty string
                // for the image URL.
                entity.id = obj.optInt("s_id");
                entity.createTime = obj.optLong("s_create_time");
                entity.imageUrl = obj.optString("s_photo");
                entity.greatCount = obj.optInt("s_like_num");
                list.add(entity);
            }
            notifyNewData(loadFlag, list);
        } else {
            TT.show(getActivity(), "没有数据");
        }
    }

    /**
     * With an empty list there is no oldest time to send, so nothing is requested.
     */
    private void loadMoreData() {
        DD.d(TAG, "loadMoreData()");
        if (list.size() != 0) {
            // The last entry's createTime marks where older data begins; for a tail time of 1500
            // the body carries "timestamp":"1500".
            long localOldestTime = list.get(list.size() - 1).createTime;
            JSONObject body = new JSONObject();
            try {
                body.put("count", String.valueOf(LOAD_COUNT));
                body.put("timestamp", String.valueOf(localOldestTime));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_SHARE_LIST, body, new JsonHttpResponseHandler(
                    "utf-8") {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                    if (statusCode == HttpStatus.SC_OK) {
                        parseLoadShareListResponse(response, LOAD_FLAG_MORE);
                    }
                }
            });
        }
    }

    /**
     * With head createTime 100 and new entries at 120, 100 and 90, a refresh prepends only the 120
     * one, since the comparison is strict and equal times are dropped.
     */
    private void notifyNewData(int loadFlag, ArrayList<ShowEntity> newList) {
        DD.d(TAG, "loadFlag: " + loadFlag + ", newList.size: " + newList.size());
        // Stays empty for any flag other than refresh, so the addAll below only runs for
        // refreshes.
        ArrayList<ShowEntity> listTemp = new ArrayList<ShowEntity>();
        if (loadFlag == LOAD_FLAG_REFRESH) {
            if (list.size() == 0) {
                // 第一次加载，直接使用服务器返回的新数据
                listTemp = newList;
            } else {
                // 下拉刷新，只添加比之前更新的数据到顶部
                long localLastestTime = list.get(0).createTime;
                ShowEntity info;
                long infoCreateTime;
                int count = newList.size();
                for (int i = 0; i < count; i++) {
                    info = newList.get(i);
                    infoCreateTime = info.createTime;
                    if (infoCreateTime > localLastestTime) {
                        listTemp.add(info);
                    }
                }
            }
            // Inserting at index 0 keeps the new entries in the order the server sent them, above
            // the old head.
            list.addAll(0, listTemp);
        } else if (loadFlag == LOAD_FLAG_MORE) {
            // 滑动到底部加载更多，添加旧数据到底部
            list.addAll(newList);
        }
        // Also stops the spinner here, because this path is reached from both refresh and
        // load-more responses.
        adapter.notifyDataSetChanged();
        srlContainer.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code counts; the only one started for a result is the publish screen, with
        // code 0.
        if (resultCode == Activity.RESULT_OK) {
            refreshData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        // Every view other than the publish button is taken to be an image slot whose tag holds an
        // entity id.
        if (v.getId() == R.id.iv_publish) {
            if (PrefUtils.getIsLogin()) {
                startActivityForResult(new Intent(getActivity(), PublishImageActivity.class), 0);
            } else {
                // Login is started without a result, so coming back from it does not refresh.
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        } else {
            // The tag is the Integer set from entity.id in getView and is unboxed here.
            int id = (Integer) v.getTag();
            DD.d(TAG, "onClick(), id: " + id);
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(getActivity(), ShowDetailActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Triggers onLoad once each time the last row comes into view, not on every scroll event while
     * it stays visible.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * Starts true so the first arrival at the bottom fires a load.
         */
        private boolean hasLastItemOutOfSight = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Counts are rows, not entries: with 4 rows, first visible 1 and 3 visible, 1 + 3 == 4
            // fires once, and it can fire again only after the last row has left the screen.
            if (firstVisibleItem + visibleItemCount < totalItemCount) {
                hasLastItemOutOfSight = true;
            } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (hasLastItemOutOfSight) {
                    hasLastItemOutOfSight = false;
                    onLoad();
                }
            }
        }
    }

    /**
     * Maps each list row to three consecutive entries; row n shows entries 3n, 3n+1 and 3n+2.
     */
    private class ShowAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<ShowEntity> list;
        private View.OnClickListener listener;

        public ShowAdapter(LayoutInflater inflater, ArrayList<ShowEntity> list, View.OnClickListener listener) {
            this.inflater = inflater;
            this.list = list;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            // Each row shows up to three entries, so rows are size / 3 rounded up; 9 entries
            // give 3 rows, 10 give 4, and 0 give none.
            return (list.size() + 2) / 3;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than an entity; the shown code does not use it.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DD.d(TAG, "getView(), position: " + position);
            int style;
            // Row 0 uses style 1, row 1 style 2, row 2 style 1, and so on.
            if (position % 2 == 0) {
                style = STYLE_1;
            } else {
                style = STYLE_2;
            }

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                if (style == STYLE_1) {
                    convertView = inflater.inflate(R.layout.item_show_style_1, null);
                    holder.style = STYLE_1;
                } else {
                    convertView = inflater.inflate(R.layout.item_show_style_2, null);
                    holder.style = STYLE_2;
                }
                holder.rlImage1 = (RelativeLayout) convertView.findViewById(R.id.rl_image_1);
                holder.rlImage2 = (RelativeLayout) convertView.findViewById(R.id.rl_image_2);
                holder.rlImage3 = (RelativeLayout) convertView.findViewById(R.id.rl_image_3);

                holder.ivImage1 = (ImageView) convertView.findViewById(R.id.iv_image_1);
                holder.ivImage2 = (ImageView) convertView.findViewById(R.id.iv_image_2);
                holder.ivImage3 = (ImageView) convertView.findViewById(R.id.iv_image_3);

                holder.llGreat1 = (LinearLayout) convertView.findViewById(R.id.ll_great_1);
                holder.llGreat2 = (LinearLayout) convertView.findViewById(R.id.ll_great_2);
                holder.llGreat3 = (LinearLayout) convertView.findViewById(R.id.ll_great_3);

                holder.tvGreat1 = (TextView) convertView.findViewById(R.id.tv_great_1);
                holder.tvGreat2 = (TextView) convertView.findViewById(R.id.tv_great_2);
                holder.tvGreat3 = (TextView) convertView.findViewById(R.id.tv_great_3);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled view inflated from the other layout is not reused; a fresh view is
                // inflated and the same holder object is rebound to it.
                if (holder.style != style) {
                    if (style == STYLE_1) {
                        convertView = inflater.inflate(R.layout.item_show_style_1, null);
                        holder.style = STYLE_1;
                    } else {
                        convertView = inflater.inflate(R.layout.item_show_style_2, null);
                        holder.style = STYLE_2;
                    }
                    holder.rlImage1 = (RelativeLayout) convertView.findViewById(R.id.rl_image_1);
                    holder.rlImage2 = (RelativeLayout) convertView.findViewById(R.id.rl_image_2);
                    holder.rlImage3 = (RelativeLayout) convertView.findViewById(R.id.rl_image_3);

                    holder.ivImage1 = (ImageView) convertView.findViewById(R.id.iv_image_1);
                    holder.ivImage2 = (ImageView) convertView.findViewById(R.id.iv_image_2);
                    holder.ivImage3 = (ImageView) convertView.findViewById(R.id.iv_image_3);

                    holder.llGreat1 = (LinearLayout) convertView.findViewById(R.id.ll_great_1);
                    holder.llGreat2 = (LinearLayout) convertView.findViewById(R.id.ll_great_2);
                    holder.llGreat3 = (LinearLayout) convertView.findViewById(R.id.ll_great_3);

                    holder.tvGreat1 = (TextView) convertView.findViewById(R.id.tv_great_1);
                    holder.tvGreat2 = (TextView) convertView.findViewById(R.id.tv_great_2);
                    holder.tvGreat3 = (TextView) convertView.findViewById(R.id.tv_great_3);
                    convertView.setTag(holder);
                }
            }

            ShowEntity entity;
            int size = list.size();
            // Row 2 begins at entry 6.
            int index = 0 + position * 3;
            // Guards a row with no first entry; this does not happen while getCount rounds up.
            if (index > size - 1) {
                return convertView;
            }
            entity = list.get(index);
            holder.tvGreat1.setText(String.valueOf(entity.greatCount));
            // Style 1 shows its first slot large, and style 2 shows its third slot large, so the
            // two layouts mirror each other.
            if (holder.style == STYLE_1) {
                Picasso.with(getActivity()).load(entity.imageUrl).resize(IMG_WIDTH, IMG_HEIGHT).centerCrop()
                        .into(holder.ivImage1);
            } else {
                Picasso.with(getActivity()).load(entity.imageUrl).resize(SMALL_IMG_WIDTH, SMALL_IMG_HEIGHT).centerCrop()
                        .into(holder.ivImage1);
            }
            // The id put on the slot is what onClick reads back to open the detail screen.
            holder.rlImage1.setTag(entity.id);
            holder.rlImage1.setOnClickListener(listener);
            // A slot past the end of the list is hidden, so a recycled row shows and opens nothing there.
            holder.rlImage2.setVisibility(1 + position * 3 < size ? View.VISIBLE : View.INVISIBLE);
            holder.rlImage3.setVisibility(2 + position * 3 < size ? View.VISIBLE : View.INVISIBLE);

            // Second slot; when the list ends here, the visibility set above has already hidden
            // it.
            index = 1 + position * 3;
            if (index > size - 1) {
                return convertView;
            }
            entity = list.get(index);
            holder.tvGreat2.setText(String.valueOf(entity.greatCount));
            Picasso.with(getActivity()).load(entity.imageUrl).resize(SMALL_IMG_WIDTH, SMALL_IMG_HEIGHT).centerCrop()
                    .into(holder.ivImage2);
            holder.rlImage2.setTag(entity.id);
            holder.rlImage2.setOnClickListener(listener);


            // Third slot, with the same end-of-list handling as the second.
            index = 2 + position * 3;
            if (index > size - 1) {
                return convertView;
            }
            entity = list.get(index);
            holder.tvGreat3.setText(String.valueOf(entity.greatCount));
            if (holder.style == STYLE_1) {
                Picasso.with(getActivity()).load(entity.imageUrl).resize(SMALL_IMG_WIDTH, SMALL_IMG_HEIGHT).centerCrop()
                        .into(holder.ivImage3);
            } else {
                Picasso.with(getActivity()).load(entity.imageUrl).resize(IMG_WIDTH, IMG_HEIGHT).centerCrop().into(holder.ivImage3);
            }
            holder.rlImage3.setTag(entity.id);
            holder.rlImage3.setOnClickListener(listener);

            return convertView;
        }
    }

    /**
     * Caches one row's lookups; style records which layout the cached views came from, so getView
     * can spot a mismatched recycled view.
     */
    private class ViewHolder {
        private int style;

        private LinearLayout llGreat1;
        private LinearLayout llGreat2;
        private LinearLayout llGreat3;

        private TextView tvGreat1;
        private TextView tvGreat2;
        private TextView tvGreat3;

        private ImageView ivImage1;
        private ImageView ivImage2;
        private ImageView ivImage3;

        private RelativeLayout rlImage1;
        private RelativeLayout rlImage2;
        private RelativeLayout rlImage3;
    }

    /**
     * Filled from the response keys s_id, s_create_time, s_photo and s_like_num; createTime is
     * what orders the list and what is sent as the load-more timestamp.
     */
    private class ShowEntity {
        private int id;
        private long createTime;
        private String imageUrl;
        private int greatCount;
    }
}
