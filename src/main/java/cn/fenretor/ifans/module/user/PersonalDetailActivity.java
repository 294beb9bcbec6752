/*
 * Shows another user's profile page. It reads a user ID from the launching Intent and posts it to
 * the profile endpoint. A success code fills the avatar, gender icon and nickname, and only then
 * is a second request sent, with the session cookie, for that user's published images; these are
 * appended to the list behind the grid adapter. Each response's resultCode picks either a toast or
 * the success path, and the two code tables differ: 1 means "parameter null" for the profile but
 * "not authorized" for images.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.show.ShowDetailActivity;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;
import cn.fenretor.ifans.view.CircleImageView;
import cn.fenretor.ifans.view.CustomGridView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 用户个人主页界面
public class PersonalDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Log tag passed to DD.d throughout this activity.
     */
    private static final String TAG = "PersonalDetailActivity";

    /**
     * PERSON_ERROR is also the optInt fallback, so a response with no usable resultCode shows the
     * data-error toast.
     */
    private static final int PERSON_ERROR = -1; // 数据错误
    private static final int PERSON_SUCCESS = 0; // 查询个人资料成功

    private static final int PERSON_PARAM_NULL = 1; // 参数为空
    private static final int PERSON_PARAM_ERROR = 2; // 参数错误

    /**
     * Numbered independently of the profile codes, so the same integer means something different
     * in each parser.
     */
    private static final int IMAGE_ERROR = -1; // 查询个人发表的图片出错
    private static final int IMAGE_SUCCESS = 0; // 查询成功

    private static final int IMAGE_NOT_AUTH = 1; // 未授权
    private static final int IMAGE_PARAM_NULL = 2; // 参数为空
    private static final int IMAGE_PARAM_ERROR = 3; // 参数错误

    private RelativeLayout rlBack; // 返回上一页
    private ScrollView svContainer; // 可上下滚动
    private CustomGridView cgvContent; // 显示用户发布的照片

    private LayoutInflater inflater;
    private CircleImageView ivHead; // 用户头像
    private ImageView ivGender; // 用户性别图标
    private TextView tvNick; // 用户昵称

    /**
     * Holds -1 when the launching Intent carried no "userId" extra.
     */
    private int userId;
    private String userGender; // 用户性别
    private String userNick; // 用户昵称
    private String userHeadUrl; // 用户头像URL

    private MyAdapter adapter;
    /**
     * This one list instance is handed to MyAdapter, so appending to it and calling
     * notifyDataSetChanged is how the grid refreshes; reassigning the field would leave the
     * adapter showing the old list.
     */
    private ArrayList<ImageEntity> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_detail);

        // 获取上一Activity传来的用户ID
        userId = getIntent().getIntExtra("userId", -1);
        // -1 is the getIntExtra fallback, so a missing extra ends here and the activity finishes
        // before init binds any views.
        if (userId == -1) { // 未登陆或用户ID无效
            TT.show(this, "未登陆或用户ID无效");
            finish();
        } else {
            // init must come first because the response handlers started by loadData write into
            // the views it looks up.
            init();
            loadData();
        }
    }

    private void init() {
        inflater = LayoutInflater.from(this);
        adapter = new MyAdapter(inflater, list);

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        svContainer = (ScrollView) findViewById(R.id.sv_container);
        cgvContent = (CustomGridView) findViewById(R.id.cgv_content);

        ivHead = (CircleImageView) findViewById(R.id.iv_head);
        ivGender = (ImageView) findViewById(R.id.iv_gender);
        tvNick = (TextView) findViewById(R.id.tv_nick);

        rlBack.setOnClickListener(this);

        svContainer.smoothScrollTo(0, 0); // 使ScrollView处于顶部
        cgvContent.setAdapter(adapter);
        cgvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent it = new Intent();
                // The position indexes the shared list directly, matching getView, which reads
                // list.get(i) for the same cell.
                it.putExtra("id", list.get(position).id); // 通过发布ID定位发布
                it.setClass(PersonalDetailActivity.this, ShowDetailActivity.class);
                startActivity(it);
            }
        });
    }

    // 加载数据
    private void loadData() {
        DD.d(TAG, "loadData()");
        JSONObject body = new JSONObject();
        try {
            // The ID is sent as a string here but as a number in loadPersonPublishedImages.
            body.put("userId", String.valueOf(userId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_PERSON_DATA, body, new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                        TT.show(PersonalDetailActivity.this, "连接失败，请检查网络");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        // Only status 200 is parsed; other success statuses are only logged.
                        if (statusCode == 200) {
                            parseLoadPersonDataResponse(response);
                        }
                    }
                }
        );
    }

    // 解析查询个人资料的response
    private void parseLoadPersonDataResponse(JSONObject response) {
        DD.d(TAG, "parseLoadPersonDataResponse(), response: " + response);
        // A resultCode outside the four cases matches no branch and nothing is shown.
        int code = response.optInt("resultCode", PERSON_ERROR);
        // resultData is only used in the success branch.
        JSONObject data = response.optJSONObject("resultData");
        switch (code) {
            case PERSON_ERROR: // 数据错误
                TT.show(this, "数据错误");
                break;
            case PERSON_SUCCESS: // 查询成功
                getDataAndSetView(data);
                break;
            case PERSON_PARAM_NULL: // 参数为空
                TT.show(this, "参数为空");
                break;
            case PERSON_PARAM_ERROR: // 参数格式错误
                TT.show(this, "参数错误");
                break;
        }
    }

    // 获取用户数据，并设置View
    private void getDataAndSetView(JSONObject data) {
        DD.d(TAG, "getDataAndSetView(), data: " + data);

        // optString yields "" for a missing key, so an absent head URL skips the Picasso load and
        // leaves the layout's image.
        userGender = data.optString("user_gender");
        userNick = data.optString("user_name");
        userHeadUrl = data.optString("user_head");

        if (!TextUtils.isEmpty(userHeadUrl)) {
            Picasso.with(this).load(userHeadUrl).into(ivHead);
        }
        // Only the exact string "m" picks the male icon; "", "f" or any other value shows the
        // female icon.
        if ("m".equals(userGender)) {
            ivGender.setImageResource(R.drawable.male);
        } else {
            ivGender.setImageResource(R.drawable.female);
        }
        tvNick.setText(userNick);
        // Images are requested only after a successful profile parse, so a failed profile leaves
        // the grid empty.
        loadPersonPublishedImages(); // 加载用户发表的照片
    }

    // 加载用户发表的照片
    private void loadPersonPublishedImages() {
        DD.d(TAG, "loadPersonPublishedImages()");
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
            body.put("count", 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike the profile request, this one passes a cookie built from the stored session ID.
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST,
                Const.PATH_LOAD_PERSON_PUBLISHED_IMAGES, body,
                HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()),
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                        TT.show(PersonalDetailActivity.this, "连接不上，请检查网络");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        // No status-code check here; every success callback goes to the parser.
                        parseLoadPersonImagesResponse(response);
                    }
                }
        );
    }

    // 解析查询个人发布的图片
    private void parseLoadPersonImagesResponse(JSONObject response) {
        DD.d(TAG, "parseLoadPersonImagesResponse(), response: " + response);
        // The not-authorized case deliberately has no toast; every other known code except success
        // shows one.
        int code = response.optInt("resultCode", IMAGE_ERROR);
        JSONArray data = response.optJSONArray("resultData");
        switch (code) {
            case IMAGE_ERROR: // 数据错误
                TT.show(this, "数据错误");
                break;
            case IMAGE_SUCCESS: // 查询成功
                getAndSetPersonImagesData(data);
                break;
            case IMAGE_NOT_AUTH: // 未授权
                break;
            case IMAGE_PARAM_NULL: // 参数为空
                TT.show(this, "参数为空");
                break;
            case IMAGE_PARAM_ERROR: // 参数格式错误
                TT.show(this, "参数错误");
                break;
        }
    }

    // 获取并设置用户发表图片的数据
    private void getAndSetPersonImagesData(JSONArray data) {
        DD.d(TAG, "getAndSetPersonImagesData(), data: " + data);
        // Entries are collected locally, then appended to the shared list in one step followed by
        // a single notify; earlier entries are kept, not replaced.
        ArrayList<ImageEntity> list = new ArrayList<>();
        int count = data.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = data.optJSONObject(i);
            ImageEntity entity = new ImageEntity();
            // s_id becomes the id later passed to ShowDetailActivity; optInt gives 0 if it is
            // missing.
            entity.id = obj.optInt("s_id");
            entity.imageUrl = obj.optString("s_photo");
            list.add(entity);
        }
        this.list.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                finish();
                break;
        }
    }

    /**
     * Binds ImageEntity rows from the activity's list; getItem and getItemId both return the
     * position itself rather than the entity.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ImageEntity> list;

        public MyAdapter(LayoutInflater inflater, ArrayList<ImageEntity> list) {
            this.inflater = inflater;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A null view means a fresh cell: inflate once and cache the holder in the tag;
            // recycled cells get their holder back from the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.item_personal_detail, null);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) view.findViewById(R.id.iv_content);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ImageEntity entity = list.get(i);
            // Each image is scaled to 354×354 and center-cropped, so every grid cell shows a
            // filled square.
            if (!TextUtils.isEmpty(entity.imageUrl)) {
                Picasso.with(PersonalDetailActivity.this)
                        .load(entity.imageUrl)
                        .resize(354, 354) // resize() must be called before centerCrop()
                        .centerCrop()
                        .into(holder.ivImage);
            } else {
                // A recycled cell may still have an earlier row's load pending; cancelling it
                // stops that image arriving late into this row before the drawable is cleared.
                Picasso.with(PersonalDetailActivity.this).cancelRequest(holder.ivImage);
                holder.ivImage.setImageDrawable(null);
            }
            return view;
        }
    }

    /**
     * Caches the cell's ImageView so getView avoids a findViewById on every bind.
     */
    private class ViewHolder {
        private ImageView ivImage;
    }

    /**
     * Only id and imageUrl are filled from the response; the other fields keep their defaults.
     */
    private class ImageEntity {
        private int id;
        private int userId;
        private String imageUrl;
        private String content;
        private long createTime;
    }
}
