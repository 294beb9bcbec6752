/*
 * Shows a list of activities near the stored coordinates under a header pager of three ad images,
 * all loaded from the server through HttpUtils. onCreateView builds the views, wires the listeners
 * and starts the first load of ads and of the newest activities. Pull-to-refresh prepends entries
 * newer than the first shown one, and reaching the list end appends more by sending the time of
 * the last shown entry. The fragment's list is the same object ActivityAdapter reads, so edits to
 * it followed by notifyDataSetChanged redraw the rows. A background thread posts page numbers
 * through the handler so the pager moves on the main thread, and onPageSelected keeps the dots and
 * the next page in step with swipes.
 */
package cn.fenretor.ifans.module.interaction;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragment extends Fragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = "ActivityFragment";
    /**
     * resultCode values of the ads response; a missing code also counts as AD_ERROR, since optInt
     * falls back to -1.
     */
    private static final int AD_SUCCESS = 0;
    private static final int AD_ERROR = -1;

    /**
     * Tells notifyNewData whether a response came from a refresh, which prepends, or a load-more,
     * which appends.
     */
    private static final int LOAD_FLAG_REFRESH = 1;
    private static final int LOAD_FLAG_MORE = 2;

    /**
     * Page size sent as count in both list requests.
     */
    private static final int LOAD_COUNT = 10;

    /**
     * resultCode values of the list responses; a missing code becomes -1. CODE_NO_COMMENT has no
     * case of its own in parseActivityData, so it reaches the default branch there.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_PARAM_NULL = 1;
    private static final int CODE_PARAM_ERROR = 2;
    private static final int CODE_DATA_NULL = 3;
    private static final int CODE_NO_COMMENT = 4;
    private View view;
    private LayoutInflater inflater;

    private SwipeRefreshLayout srlContainer;
    private ListView lvContent;
    private LinearLayout llHeader;
    private ViewPager vpContent;
    private LinearLayout llDots;
    private ImageView ivDot1;
    private ImageView ivDot2;
    private ImageView ivDot3;
    /**
     * Replaced as a whole by notifyHeaderDataChanged; onClick maps a pager page to the entry at
     * the same index.
     */
    private ArrayList<AdEntity> listAds = new ArrayList<>();
    /**
     * Kept with the newest entry at the front: refresh compares against index 0 and load-more
     * sends the time of the last index.
     */
    private ArrayList<ActivityEntity> list = new ArrayList<>();


    private AdPagerAdapter adPagerAdapter;
    private ActivityAdapter adapter;

    /**
     * The three pager pages, created in init and filled by Picasso once ads arrive; listDots holds
     * the matching indicator dots in the same order.
     */
    private ArrayList<ImageView> listImageViews = new ArrayList<>();
    private ArrayList<ImageView> listDots = new ArrayList<>();
    /**
     * Set once an ad response with resultCode 0 has been applied, so later pull-to-refreshes skip
     * the ads request.
     */
    private boolean isHeaderLoaded = false;
    /** The thread that cycles the ad pager; only the latest one started keeps running. */
    private volatile Thread scrollThread;
    /**
     * Written on the main thread in onStart and onStop and read by the scroll thread on each pass
     * of its loop.
     */
    private boolean isScrollState = false;
    /**
     * Page the scroll thread sends next, from 0 to 2; the thread advances it and onPageSelected
     * resets it after a swipe.
     */
    private int nextPagePosition = 0;
    /**
     * Bound to the looper of the thread that builds the fragment, so the pager is moved there
     * while the scroll thread only hands over page numbers in arg1.
     */
    private final Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            scrollToNext(msg.arg1);
            super.dispatchMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for init, which inflates the list header from it.
        this.inflater = inflater;
        view = inflater.inflate(R.layout.frag_activity, null);
        // init must run before set, which wires the views and adapters init creates, and both
        // before firstLoadData, whose callbacks use those views.
        init();
        set();
        firstLoadData();
        return view;
    }

    private void init() {
        srlContainer = (SwipeRefreshLayout) view.findViewById(R.id.srl_container);
        lvContent = (ListView) view.findViewById(R.id.lv_content);
        // The header is inflated on its own and added to the list in set, so it scrolls with the
        // rows and takes list position 0.
        llHeader = (LinearLayout) inflater.inflate(R.layout.list_view_header_activity_frag, null);
        vpContent = (ViewPager) llHeader.findViewById(R.id.vp_content);
        llDots = (LinearLayout) llHeader.findViewById(R.id.ll_dots);
        ivDot1 = (ImageView) llHeader.findViewById(R.id.iv_dot_1);
        ivDot2 = (ImageView) llHeader.findViewById(R.id.iv_dot_2);
        ivDot3 = (ImageView) llHeader.findViewById(R.id.iv_dot_3);

        // The ad pages are built in code; AdPagerAdapter adds each one to the pager when the pager
        // asks for that page.
        ImageView ivAd1 = new ImageView(getActivity());
        ImageView ivAd2 = new ImageView(getActivity());
        ImageView ivAd3 = new ImageView(getActivity());
        // The fragment can outlive its view, so the views of an earlier one are dropped first.
        listImageViews.clear();
        listDots.clear();
        listImageViews.add(ivAd1);
        listImageViews.add(ivAd2);
        listImageViews.add(ivAd3);

        listDots.add(ivDot1);
        listDots.add(ivDot2);
        listDots.add(ivDot3);

        // The adapter holds the same list object as the fragment, so later edits to list show
        // after notifyDataSetChanged.
        adPagerAdapter = new AdPagerAdapter(listImageViews);
        adapter = new ActivityAdapter(inflater, list);
    }

    private void set() {
        srlContainer.setOnRefreshListener(this);
        srlContainer.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_light, android.R.color.holo_purple);
        vpContent.setAdapter(adPagerAdapter);
        vpContent.setOnPageChangeListener(new MyOnPageChangeListener());
        // The header is added before setAdapter, which older platform versions require for header
        // views.
        lvContent.addHeaderView(llHeader);
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(this);
        // The scroll listener starts a load-more each time the last row comes into view.
        lvContent.setOnScrollListener(new MyOnScrollListener());
    }

    @Override
    public void onStart() {
        // The flag is set before the thread starts so its loop condition already holds on its
        // first check.
        isScrollState = true;
        startScrollViewPager();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only clears the flag; the running scroll thread ends by itself after its sleep.
        isScrollState = false;
        super.onStop();
    }

    // Cycles the ad pager through its three pages every four seconds while the fragment is started.
    private void startScrollViewPager(){
        DD.d(TAG, "startScrollViewPager()");
        scrollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The first message goes out at once, then one every four seconds. After onStop
                // clears the flag, the loop ends only when its current sleep finishes. Each
                // onStart starts a new thread, and an older one ends when it wakes.
                while (isScrollState && scrollThread == Thread.currentThread()){
                    Message msg = handler.obtainMessage();
                    msg.arg1 = nextPagePosition;
                    handler.sendMessage(msg);
                    // Example: with nextPagePosition at 2 this stores 3 % 3 = 0, so after pages 0,
                    // 1, 2 the pager wraps back to page 0.
                    nextPagePosition = ++nextPagePosition % 3;
                    try {
                        TimeUnit.SECONDS.sleep(4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        scrollThread.start();
    }

    private void scrollToNext(int position) {
        DD.d(TAG, "scrollToNext()");
        // When this changes the page, ViewPager calls onPageSelected, which updates the dots and
        // nextPagePosition.
        vpContent.setCurrentItem(position);
    }

    private void firstLoadData() {
        DD.d(TAG, "firstLoadData()");
        // The ad and list requests go out together, and their replies can come back in either
        // order.
        loadHeaderData();
        refreshData();
    }

    private void loadHeaderData() {
        DD.d(TAG, "loadHeaderData()");
        // Sent with no body; the reply is parsed only on HTTP 200.
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_ACTIVITY_ADS, null, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                TT.show(getActivity(), "连接失败，请检查网络");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                if (statusCode == 200) {
                    parseLoadAdsResponse(response);
                }
            }
        });
    }

    private void parseLoadAdsResponse(JSONObject response) {
        DD.d(TAG, "parseLoadAdsResponse(), response: " + response);
        // A missing resultCode gives -1, the same as AD_ERROR; any other code is ignored without a
        // message.
        int code = response.optInt("resultCode", -1);
        JSONArray data = response.optJSONArray("resultData");
        switch (code){
            case AD_ERROR:
                TT.show(getActivity(), "数据错误");
                break;
            case AD_SUCCESS:
                getAndSetAdsData(data);
                break;
        }
    }

    private void getAndSetAdsData(JSONArray data) {
        DD.d(TAG, "getAndSetAdsData(), data: " + data);
        ArrayList<AdEntity> list = new ArrayList<>();
        // A success without resultData has no ads.
        int count = data == null ? 0 : data.length();
        for (int i = 0; i < count; i++){
            // optInt and optString give 0 and an empty string for missing keys, so an ad without
            // ad_photo keeps an empty image url and its page stays blank.
            JSONObject obj = data.optJSONObject(i);
            AdEntity entity = new AdEntity();
            entity.id = obj.optInt("ad_id");
            entity.url = obj.optString("ad_url");
            entity.imageUrl = obj.optString("ad_photo");
            list.add(entity);
        }
        notifyHeaderDataChanged(list);
    }

    private void notifyHeaderDataChanged(ArrayList<AdEntity> list) {
        DD.d(TAG, "notifyHeaderDataChanged(), list.size: " + list.size());
        // The new list replaces the old one, so onClick always indexes into the latest ads.
        listAds = list;
        int count = listAds.size();
        for (int i = 0; i < count; i++){
            // Ads past the third have no page and are not shown.
            if (i >= listImageViews.size()){
                break;
            }
            // An empty image url is skipped, leaving that page as it was.
            if (!TextUtils.isEmpty(listAds.get(i).imageUrl)){
                Picasso.with(getActivity()).load(listAds.get(i).imageUrl).into(listImageViews.get(i));
            }
        }
        // Set even for an empty list, so any success with resultCode 0 stops later refreshes from
        // asking for ads again.
        isHeaderLoaded = true;
    }

    private void refreshData() {
        DD.d(TAG, "refreshData()");
        // Asks for the newest LOAD_COUNT entries of the host activity's type at the stored
        // coordinates; every value goes as a string.
        JSONObject body = new JSONObject();
        try {
            // Casts the host, so this fragment works only inside InteractionActivity.
            body.put("type" , String.valueOf(((InteractionActivity) getActivity()).type));
            body.put("count" , String.valueOf(LOAD_COUNT));
            body.put("latitude" , String.valueOf(MyApplication.latitude));
            body.put("longitude" , String.valueOf(MyApplication.longitude));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_ACTIVITY, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                if (statusCode == 200){
                    parseActivityData(LOAD_FLAG_REFRESH, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                TT.show(getActivity(), "连接错误，请检查网络");
                // On failure the spinner is stopped here, since parseActivityData is never
                // reached.
                srlContainer.setRefreshing(false);
            }
        });
    }

    private void loadMoreData() {
        DD.d(TAG, "loadMoreData()");
        // With nothing shown there is no last entry to take a time from, so nothing is requested.
        if (list.size() == 0) {
            return;
        }
        // The last entry is the oldest shown one; its time goes out as timestamp, marking where
        // the shown list ends.
        long localOldestTime = list.get(list.size() - 1).time;
        JSONObject body = new JSONObject();
        try {
            body.put("type" , String.valueOf(((InteractionActivity) getActivity()).type));
            body.put("count" , String.valueOf(LOAD_COUNT));
            body.put("timestamp" , String.valueOf(localOldestTime));
            body.put("latitude" , String.valueOf(MyApplication.latitude));
            body.put("longitude" , String.valueOf(MyApplication.longitude));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_ACTIVITY, body, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                parseActivityData(LOAD_FLAG_MORE, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", responseString: " + responseString);
            }
        });
    }

    private void parseActivityData(int loadFlag, JSONObject response) {
        DD.d(TAG, "parseActivityData(), response: " + response);
        int code = response.optInt("resultCode", -1);
        // A missing resultData leaves jsonArray null, and a success then changes nothing but the
        // spinner.
        JSONArray jsonArray = response.optJSONArray("resultData");
        ArrayList<ActivityEntity> list = new ArrayList<>();
        switch (code) {
            case CODE_SUCCESS:
                if (jsonArray != null){
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++){
                        JSONObject obj = jsonArray.optJSONObject(i);
                        ActivityEntity entity = new ActivityEntity();
                        // Missing keys give 0 or an empty string; time is what notifyNewData
                        // compares and what load-more sends back.
                        entity.id = obj.optInt("s_e_id");
                        entity.imageUrl = obj.optString("s_e_photo1");
                        entity.time = obj.optLong("s_e_createtime");
                        entity.title = obj.optString("s_e_name");
                        entity.location = obj.optString("s_e_location");
                        entity.distance = obj.optInt("distance");
                        entity.viewCount = obj.optInt("likeNum");
                        list.add(entity);
                    }
                    // Reached only for a success that carries an array, even an empty one.
                    notifyNewData(loadFlag, list);
                }
                break;
            case CODE_PARAM_NULL:
                DD.d(TAG, "参数为空");
                break;
            case CODE_PARAM_ERROR:
                DD.d(TAG, "参数错误");
                break;
            case CODE_DATA_NULL:
                DD.d(TAG, "无数据");
                break;
            // Any other code, including -1 for a missing code and CODE_NO_COMMENT, shows a toast.
            default:
                TT.show(getActivity(), "未知错误");
        }
        // Whatever the code, the refresh indicator stops.
        srlContainer.setRefreshing(false);
    }

    /**
     * One list row; distance is in meters, as getView formats it, and time feeds both the sort
     * checks and CommonUtils.transToDescTime.
     */
    private class ActivityEntity {
        private int id;
        private String imageUrl;
        private long time;
        private String title;
        private String location;
        private int distance;
        private int viewCount;
    }

    private void notifyNewData(int loadFlag, ArrayList<ActivityEntity> newList) {
        ArrayList<ActivityEntity> listTemp = new ArrayList<>();
        if (loadFlag == LOAD_FLAG_REFRESH) {
            // With nothing shown yet the whole response is taken as it came.
            if (list.size() == 0){
                listTemp = newList;
            } else {
                // Only prepend entries newer than the newest one already shown
                long localLastestTime = list.get(0).time;
                int count = newList.size();
                for (int i = 0; i < count; i++){
                    ActivityEntity info = newList.get(i);
                    // Example: with a shown newest time of 500, entries timed 600, 500 and 400
                    // give only 600; an equal time counts as already shown.
                    if (info.time > localLastestTime){
                        listTemp.add(info);
                    }
                }
            }
            // Inserting at index 0 puts the new entries above the old ones, in the order the
            // server sent them.
            list.addAll(0, listTemp);
        } else if (loadFlag == LOAD_FLAG_MORE) {
            // Load-more entries go after the oldest shown one, as they came.
            list.addAll(newList);
        }
        adapter.notifyDataSetChanged();
        // parseActivityData stops the spinner again afterwards, which has no further effect.
        srlContainer.setRefreshing(false);
    }

    /**
     * One ad: url is opened in AdDetailActivity and imageUrl fills the pager page.
     */
    private class AdEntity{
        private boolean hasLoaded = false;
        private int id;
        private String url;
        private String imageUrl;
    }

    @Override
    public void onClick(View v) {
        // The tag is the page position instantiateItem set on the view.
        int index = (Integer) v.getTag();
        index = index % 3;
        // A page with no ad behind it, such as the third when only two ads arrived, does nothing
        // on click.
        if (index >= listAds.size()) {
            return;
        }
        Intent intent = new Intent();
        // AdDetailActivity closes itself at once when this url is empty.
        intent.putExtra("url", listAds.get(index).url);
        intent.setClass(getActivity(), AdDetailActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the ad header
        if (position != 0) {
            Intent intent = new Intent();
            // Subtracting one skips the header row, so list position 1 maps to list index 0.
            intent.putExtra("id", list.get(position - 1).id);
            intent.setClass(getActivity(), ActivityDetailActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        DD.d(TAG, "onRefresh()");
        // The ads request repeats on refresh only until one reply with resultCode 0 has been
        // applied.
        if (!isHeaderLoaded){
            loadHeaderData();
        }
        refreshData();
    }

    /**
     * Called by the scroll listener when the last row comes into view.
     */
    public void onLoad() {
        DD.d(TAG, "onLoad()");
        loadMoreData();
    }

    /**
     * Serves the three fixed ImageViews as pages; each page's object is its own view, so
     * isViewFromObject compares identity.
     */
    private class AdPagerAdapter extends PagerAdapter{
        private ArrayList<ImageView> listImageViews;

        public AdPagerAdapter(ArrayList<ImageView> listImageViews) {
            this.listImageViews = listImageViews;
        }

        @Override
        public int getCount() {
            return listImageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same ImageView is reused for a position: destroyItem detaches it and a later
            // call here attaches it again.
            ImageView ivAd = listImageViews.get(position);
            // The tag lets onClick find the ad for this page.
            ivAd.setTag(position);
            ivAd.setOnClickListener(ActivityFragment.this);
            container.addView(ivAd);
            return ivAd;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            DD.d(TAG, "onPageSelected(), position: " + position);
            // The auto-scroll thread sends the page after this one next, so a swipe sets where the cycle goes on.
            nextPagePosition = (position + 1) % 3;
            // Example: selecting page 1 makes dot 1 red and dots 0 and 2 white.
            for (int i = 0; i < listDots.size(); i++){
                if (i == position){
                    listDots.get(i).setBackgroundResource(R.drawable.redpot);
                } else {
                    listDots.get(i).setBackgroundResource(R.drawable.whitepot);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener{

        /**
         * Starts true so the first time the end is visible a load fires; it turns true again only
         * after the end leaves view.
         */
        private boolean hasLastItemOutOfSight = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            DD.d(TAG, "onScroll(), firstVisibleItem: " + firstVisibleItem + ", visibleItemCount: " + visibleItemCount + ", totalItemCount: " + totalItemCount);
            // Load more once each time the last item comes into view
            if (firstVisibleItem + visibleItemCount < totalItemCount){
                hasLastItemOutOfSight = true;
            } else if (firstVisibleItem + visibleItemCount == totalItemCount && hasLastItemOutOfSight){
                hasLastItemOutOfSight = false;
                onLoad();
            }
        }
    }

    /**
     * Row views found once per inflated row and kept in its tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        private ImageView ivImage;
        private TextView tvTime;
        private TextView tvTitle;
        private TextView tvLocation;
        private TextView tvDistance;
        private TextView tvViewCount;
    }

    private class ActivityAdapter extends BaseAdapter{

        private ArrayList<ActivityEntity> list;
        private LayoutInflater inflater;

        public ActivityAdapter(LayoutInflater inflater, ArrayList<ActivityEntity> list) {
            this.inflater = inflater;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the entity.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no recycled row is on hand, so a fresh one is inflated and
            // its holder stored.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_activity, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_location);
                holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
                holder.tvViewCount = (TextView) convertView.findViewById(R.id.tv_view_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ActivityEntity entity = list.get(position);
            if (!TextUtils.isEmpty(entity.imageUrl)){
                Picasso.with(getActivity()).load(entity.imageUrl).into(holder.ivImage);
            }
            holder.tvTime.setText(CommonUtils.transToDescTime(entity.time));
            holder.tvTitle.setText(entity.title);
            holder.tvLocation.setText(entity.location);
            // Example: 850 shows "850M"; 12345 splits into 12 and 345 and shows "12.345KM"; 2050
            // shows "2.050KM" because %03d pads the meter part to three digits.
            if (entity.distance < 1000){
                holder.tvDistance.setText(entity.distance + "M");
            } else {
                int kilometers = entity.distance / 1000;
                int metersPart = entity.distance % 1000;
                holder.tvDistance.setText(kilometers + "." + String.format("%03d", metersPart) + "KM");
            }
            holder.tvViewCount.setText(String.valueOf(entity.viewCount));
            return convertView;
        }
    }
}
