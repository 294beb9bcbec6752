/*
 * Shows a pull-to-refresh list of recommendations of the type held by the hosting
 * InformationAndRecommendActivity, and opens RecommendDetailActivity for a tapped row. Creating
 * the view or pulling down posts a request for LOAD_COUNT items. Reaching the bottom posts the
 * createTime of the last item held as a timestamp to fetch the next page. Both responses are
 * parsed into RecommendEntity objects and handed to notifyNewData, which prepends only newer items
 * on refresh or appends on load more. RecommendAdapter shares the fragment's list instance, so
 * each change to list is what the ListView shows.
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

public class RecommendSubFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "RecommendSubFragment";
    
    /**
     * The resultCode that marks a usable response. Any other code, or a missing one (read as -1),
     * is treated as an error.
     */
    private static final int RESULT_CODE_SUCCESS = 0;
    /**
     * Items asked for per request, sent as a string in the count field.
     */
    private static final int LOAD_COUNT = 10;
    
    /**
     * Tells notifyNewData whether to merge at the front (refresh) or at the end (load more).
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    private static final int LOAD_FLAG_MORE = 2;
    
    private View view;
    private SwipeRefreshLayout srlContainer;
    private ListView lvContent;
    private LayoutInflater inflater;
    private RecommendAdapter adapter;
    /**
     * Shared by reference with RecommendAdapter. It holds items newest first, so index 0 has the
     * latest createTime and the last index has the oldest.
     */
    private ArrayList<RecommendEntity> list = new ArrayList<RecommendEntity>();
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DD.d(TAG, "onCreateView()");
        this.inflater = inflater;
        // Inflated without a parent. init needs this view to find its children, so the order is
        // inflate, init, set, then the first load.
        view = inflater.inflate(R.layout.frag_recommend_sub, null);
        init();
        set();
        firstLoadData();
        return view;
    }
    
    private void init() {
        adapter = new RecommendAdapter(inflater, list);
        srlContainer = (SwipeRefreshLayout) view.findViewById(R.id.srl_container);
        lvContent = (ListView) view.findViewById(R.id.lv_content);
    }
    
    private void set() {
        srlContainer.setOnRefreshListener(this);
        srlContainer.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light, 
                android.R.color.holo_blue_light, android.R.color.holo_purple);
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(this);
        // The scroll listener calls onLoad when the last row comes into view.
        lvContent.setOnScrollListener(new MyOnScrollListener());
    }
    
    /**
     * 第一次加载数据，初始化界面
     */
    private void firstLoadData() {
        DD.d(TAG, "firstLoadData()");
        refreshData();
    }
    
    /**
     * 下拉加载数据
     */
    private void refreshData() {
        DD.d(TAG, "refreshData()");
        JSONObject body = new JSONObject();
        try {
            body.put("count", String.valueOf(LOAD_COUNT));
            // The type comes from the hosting activity through a cast, so this fragment must be
            // attached to an InformationAndRecommendActivity.
            body.put("type", String.valueOf(((InformationAndRecommendActivity) getActivity()).type));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_RECOMMEND_LIST, body, new JsonHttpResponseHandler("utf-8"){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                // This local list shadows the field; the parsed items only reach the field through
                // notifyNewData.
                ArrayList<RecommendEntity> list = new ArrayList<RecommendEntity>();
                int rCode = response.optInt("resultCode", -1);
                String rDesc = response.optString("resultDesc");
                // resultData is read both as an array and as a single object. Either shape yields
                // entities, and any other shape yields an empty list.
                JSONArray jsonArray = response.optJSONArray("resultData");
                JSONObject jsonObject = response.optJSONObject("resultData");
                // A non-zero resultCode drops the response, and its description is shown.
                // notifyNewData stops the refresh spinner on a success code.
                if (rCode == RESULT_CODE_SUCCESS) {
                    if (jsonArray != null) {
                        int count = jsonArray.length();
                        for (int i=0; i<count; i++) {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            RecommendEntity entity = new RecommendEntity();
                            entity.id = obj.optInt("r_id");
                            // createTime drives both the refresh merge and the load-more
                            // timestamp.
                            entity.createTime = obj.optLong("r_create_time");
                            entity.recType = obj.optString("r_rectype");
                            entity.type = obj.optInt("r_type");
                            entity.title = obj.optString("r_title");
                            entity.desc = obj.optString("r_outline");
                            entity.greatCount = obj.optInt("r_like_num");
                            entity.imageUrl = obj.optString("r_photo");
                            entity.webUrl = obj.optString("r_url");
                            entity.shopUrl = obj.optString("r_shop_url");
                            list.add(entity);
                        }
                    } else if (jsonObject != null) {
                        RecommendEntity entity = new RecommendEntity();
                        entity.id = jsonObject.optInt("r_id");
                        entity.createTime = jsonObject.optLong("r_create_time");
                        entity.recType = jsonObject.optString("r_rectype");
                        entity.type = jsonObject.optInt("r_type");
                        entity.title = jsonObject.optString("r_title");
                        entity.desc = jsonObject.optString("r_outline");
                        entity.greatCount = jsonObject.optInt("r_like_num");
                        entity.imageUrl = jsonObject.optString("r_photo");
                        entity.webUrl = jsonObject.optString("r_url");
                        entity.shopUrl = jsonObject.optString("r_shop_url");
                        list.add(entity);
                    }
                    notifyNewData(LOAD_FLAG_REFRESH, list);
                } else {
                    TT.show(getActivity(), rDesc);
                    srlContainer.setRefreshing(false);
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                // This overload logs and then defers to the library handler. Both overloads tell
                // the user and stop the spinner.
                super.onFailure(statusCode, headers, responseString, throwable);
                // Uses the string overload only; the JSON overload below reports the same way.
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
    
    /**
     * 上拉加载数据
     */
    private void loadMoreData() {
        // Does nothing when the list is empty, since there is then no oldest item to page from.
        DD.d(TAG, "loadMoreData()");
        if (list.size() != 0) {
            // The last item is the oldest one held. Example: items with times 300, 200 and 100
            // send timestamp "100".
            long localOldestTime = list.get(list.size() - 1).createTime;
            JSONObject body = new JSONObject();
            try {
                body.put("count", String.valueOf(LOAD_COUNT));
                body.put("timestamp", String.valueOf(localOldestTime));
                body.put("type", String.valueOf(((InformationAndRecommendActivity) getActivity()).type));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_RECOMMEND_LIST, body, new JsonHttpResponseHandler("utf-8"){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", resposne: " + response);
                    ArrayList<RecommendEntity> list = new ArrayList<RecommendEntity>();
                    int rCode = response.optInt("resultCode", -1);
                    String rDesc = response.optString("resultDesc");
                    JSONArray jsonArray = response.optJSONArray("resultData");
                    JSONObject jsonObject = response.optJSONObject("resultData");
                    // A non-zero code on load more is dropped without a toast.
                    if (rCode == RESULT_CODE_SUCCESS) {
                        if (jsonArray != null) {
                            int count = jsonArray.length();
                            for (int i=0; i<count; i++) {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                RecommendEntity entity = new RecommendEntity();
                                entity.id = obj.optInt("r_id");
                                entity.createTime = obj.optLong("r_create_time");
                                entity.recType = obj.optString("r_rectype");
                                entity.type = obj.optInt("r_type");
                                entity.title = obj.optString("r_title");
                                entity.desc = obj.optString("r_outline");
                                entity.greatCount = obj.optInt("r_like_num");
                                entity.imageUrl = obj.optString("r_photo");
                                entity.webUrl = obj.optString("r_url");
                                entity.shopUrl = obj.optString("r_shop_url");
                                list.add(entity);
                            }
                        } else if (jsonObject != null) {
                            RecommendEntity entity = new RecommendEntity();
                            entity.id = jsonObject.optInt("r_id");
                            entity.createTime = jsonObject.optLong("r_create_time");
                            entity.recType = jsonObject.optString("r_rectype");
                            entity.type = jsonObject.optInt("r_type");
                            entity.title = jsonObject.optString("r_title");
                            entity.desc = jsonObject.optString("r_outline");
                            entity.greatCount = jsonObject.optInt("r_like_num");
                            entity.imageUrl = jsonObject.optString("r_photo");
                            entity.webUrl = jsonObject.optString("r_url");
                            entity.shopUrl = jsonObject.optString("r_shop_url");
                            list.add(entity);
                        }
                        notifyNewData(LOAD_FLAG_MORE, list);
                    }
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
                    // Load-more failures are only logged; another load waits until the user
                    // scrolls away from the bottom and back.
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
                }
            });
        }
    }
    
    /**
     * 新数据到来时，更新推荐列表
     * @param loadFlag 刷新或加载更多
     * @param newList 新数据
     */
    private void notifyNewData(int loadFlag, ArrayList<RecommendEntity> newList) {
        // Refresh keeps only items strictly newer than the current first item and inserts them at
        // the front in the order received; load more appends every item as given. Example: with
        // local times [300, 200], a refresh bringing [400, 300, 250] gives listTemp [400] and list
        // [400, 300, 200]. Item 250 is dropped because it is not newer than 300.
        DD.d(TAG, "notifyNewData(), loadFlag: " + loadFlag + ", list.size: " + newList.size());
        ArrayList<RecommendEntity> listTemp = new ArrayList<RecommendEntity>();
        if (loadFlag == LOAD_FLAG_REFRESH) {                                        // 下拉刷新的数据
            if (list.size() == 0) {                                                   // 本地列表为空
                listTemp = newList;
            } else {                                                                             // 本地列表不为空
                long localLastestTime = list.get(0).createTime;
                int count = newList.size();
                for (int i=0; i<count; i++) {
                    RecommendEntity entity = newList.get(i);
                    if (entity.createTime > localLastestTime) {         // 如果是比本地最新数据还新的数据，则保存
                        listTemp.add(entity);
                    }
                }
            }
            // Inserting at index 0 keeps the list newest first.
            list.addAll(0, listTemp);
        } else if (loadFlag == LOAD_FLAG_MORE) {                                 // 上拉加载更多的数据
            list.addAll(newList);
        }
        // Runs for both flags, so a load more also stops a refresh spinner that is showing.
        adapter.notifyDataSetChanged();
        srlContainer.setRefreshing(false);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes list directly, since set adds no header rows to the ListView.
        RecommendEntity entity = list.get(position);
        Intent intent = new Intent();
        intent.putExtra("id", entity.id);
        intent.putExtra("url", entity.webUrl);
        intent.putExtra("title", entity.title);
        intent.putExtra("content", entity.desc);
        // RecommendDetailActivity closes at once if webUrl or title is empty. optString returns
        // an empty string for a missing key.
        intent.putExtra("img", entity.imageUrl);
        intent.setClass(getActivity(), RecommendDetailActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void onRefresh() {
        DD.d(TAG, "onRefresh()");
        refreshData();
    }
    
    /**
     * Entry point used by the scroll listener; it only delegates to loadMoreData.
     */
    public void onLoad() {
        DD.d(TAG, "onLoad()");
        loadMoreData();
    }
    
    /**
     * 推荐列表适配器
     */
    private class RecommendAdapter extends BaseAdapter {
        
        private ArrayList<RecommendEntity> list;
        private LayoutInflater inflater;

        public RecommendAdapter(LayoutInflater inflater, ArrayList<RecommendEntity> list) {
            this.inflater = inflater;
            this.list = list;
        }
        
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the entity; onItemClick reads list directly
            // and does not call this.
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
                // Inflates with a null parent. Rows are recycled through convertView, and the
                // ViewHolder in its tag saves repeating findViewById.
                convertView = inflater.inflate(R.layout.item_recommend_sub, null);
                holder = new ViewHolder();
                holder.tvTypeDesc = (TextView) convertView.findViewById(R.id.tv_type);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.tvGreat = (TextView) convertView.findViewById(R.id.tv_great_count);
                holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RecommendEntity entity = list.get(position);
            holder.tvTypeDesc.setText(entity.recType);
            holder.tvTitle.setText(entity.title);
            holder.tvDesc.setText(entity.desc);
            holder.tvGreat.setText(String.valueOf(entity.greatCount));
            // An empty URL skips Picasso and leaves the ImageView with its current content.
            if (!TextUtils.isEmpty(entity.imageUrl)) {
                Picasso.with(getActivity()).load(entity.imageUrl).into(holder.ivImage);
            }
            return convertView;
        }
    }
    
    /**
     * Holder
     */
    private class ViewHolder {
        private TextView tvTypeDesc;
        private TextView tvTitle;
        private TextView tvDesc;
        private TextView tvGreat;
        private ImageView ivImage;
    }
    
    /**
     * RecommendEntity
     */
    private class RecommendEntity {
        private int id;
        private long createTime;
        private String recType;
        private int type;
        private String title;
        private String desc;
        private int greatCount;
        private String imageUrl;
        private String webUrl;
        private String shopUrl;
    }
    
    /**
     * Listener of scroll.
     * Used to judge whether to load more data.
     */
    private class MyOnScrollListener implements AbsListView.OnScrollListener {
        
        /**
         * Starts true so that the first time the last row is visible triggers a load. It becomes
         * true again only once the last row scrolls out of view, so each arrival at the bottom
         * loads once.
         */
        private boolean hasLastItemOutOfSight = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, 
                int totalItemCount) {
            // Example: first 3, visible 5, total 10 gives 8 < 10, so the last row is hidden; first
            // 5, visible 5, total 10 gives 10 == 10, so it is visible. An empty list (0 + 0 == 0)
            // also counts as at the bottom. For that case loadMoreData returns at once, but the
            // flag is still cleared.
            if (firstVisibleItem + visibleItemCount < totalItemCount) {                // 最后一条不可见
                hasLastItemOutOfSight = true;
            } else if (firstVisibleItem + visibleItemCount == totalItemCount) {       // 最后一条可见
                if (hasLastItemOutOfSight) {
                    hasLastItemOutOfSight = false;
                    onLoad();
                }
            }
        }
        
    }
    
}
