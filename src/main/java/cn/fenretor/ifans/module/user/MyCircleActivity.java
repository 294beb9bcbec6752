/*
 * Lists the signed-in user's circle posts in a swipe-to-refresh list, paged by post time, with a
 * retry path for expired sessions. Each request carries an isRedo flag: on a not-authorized reply
 * to a first attempt, authToRedoGetCircle calls MyApplication.refreshSession and repeats the same
 * kind of load with isRedo true, while a second not-authorized reply or a failed session refresh
 * opens LoginActivity. Parsed entries are reversed before notifyNewData merges them into the list
 * the adapter shares. Tapping a row starts CircleDetailActivity with the post id as the "id"
 * extra.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import cn.fenretor.ifans.module.interaction.CircleDetailActivity;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人圈子页面
 */
public class MyCircleActivity extends Activity implements
		AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "MyCicleActivity";

	private static final int LOAD_COUNT = 10;
	private static final int LOAD_FLAG_REFRESH = 1;
	private static final int LOAD_FLAG_MORE = 2;

	/**
	 * Expected resultCode values; CIRCLE_ERROR is also the default when resultCode is missing, as
	 * it is passed to optInt.
	 */
	private static final int CIRCLE_SUCCESS = 0;
	private static final int CIRCLE_NOT_AUTH = 1;
	private static final int CIRCLE_PARAM_NULL = 2;
	private static final int CIRCLE_PARAM_ERROR = 3;
	private static final int CIRCLE_ERROR = -1;

	/**
	 * Treated as newest first: index 0 gives the refresh cut-off time, the last index the
	 * load-more timestamp. The adapter shares this instance, which is only mutated.
	 */
	private ArrayList<CircleEntity> list = new ArrayList<CircleEntity>();
	private RelativeLayout rlBack;
	private SwipeRefreshLayout srlContainer;
	private ListView lvContent;
	private CircleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_circle);
		init();
		loadData();
	}

	private void init() {
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		srlContainer = (SwipeRefreshLayout) findViewById(R.id.srl_container);
		lvContent = (ListView) findViewById(R.id.lv_content);
		adapter = new CircleAdapter(LayoutInflater.from(this), list);

		rlBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		srlContainer.setOnRefreshListener(this);
		srlContainer.setColorScheme(android.R.color.holo_red_light, android.R.color.holo_green_light,
				android.R.color.holo_blue_light, android.R.color.holo_purple);

		lvContent.setOnItemClickListener(this);
		lvContent.setAdapter(adapter);
		lvContent.setOnScrollListener(new MyOnScrollListener());
	}

	private void loadData() {
		refreshData(false);
	}

	/**
	 * isRedo is final so the response handler can pass it on; it marks a call already made after a
	 * session refresh, which stops the retry from looping.
	 */
	private void refreshData(final boolean isRedo) {
		DD.d(TAG, "refreshData()");

		JSONObject json = new JSONObject();
		try {
			json.put("count", String.valueOf(LOAD_COUNT));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_CIRCLE, json,
				HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
				if (statusCode == 200) {
					parseMyCircleResponse(response, LOAD_FLAG_REFRESH, isRedo);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
			}
		});
	}

	/**
	 * Sends the time of the last held entry as timestamp; with no entries held nothing is sent,
	 * which also covers the scroll listener firing on an empty list.
	 */
	private void loadMoreData(final boolean isRedo) {
		DD.d(TAG, "loadMoreData()");

		if (list.size() != 0) {
			long localOldestTime = list.get(list.size() - 1).time;
			JSONObject json = new JSONObject();
			try {
				json.put("count", String.valueOf(LOAD_COUNT));
				json.put("timestamp", String.valueOf(localOldestTime));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_CIRCLE, json,
					HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
					if (statusCode == 200) {
						parseMyCircleResponse(response, LOAD_FLAG_MORE, isRedo);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
				}
			});
		}
	}

	/**
	 * Result codes: success merges the data; not-authorized tries one session refresh and, if
	 * already retried, goes to login; the others only toast; unlisted codes do nothing.
	 */
	private void parseMyCircleResponse(JSONObject response, int flag, boolean isRedo) {
		DD.d(TAG, "parseMyCircleResponse(), response: " + response + ", flag: " + flag);

		int resultCode = response.optInt("resultCode", CIRCLE_ERROR);
		JSONArray data = response.optJSONArray("resultData");

		switch (resultCode) {
			case CIRCLE_SUCCESS:
				getDataAndSetView(data, flag);
				break;
			case CIRCLE_NOT_AUTH:
				// Example: a refresh that comes back not-authorized calls
				// authToRedoGetCircle(LOAD_FLAG_REFRESH); the repeated refreshData(true) that
				// again gets code 1 opens LoginActivity instead of refreshing the session a second
				// time.
				if (isRedo) {
					startActivity(new Intent(this, LoginActivity.class));
				} else {
					authToRedoGetCircle(flag);
				}
				break;
			case CIRCLE_PARAM_ERROR:
				TT.show(this, "参数错误");
				break;
			case CIRCLE_PARAM_NULL:
				TT.show(this, "参数为空");
				break;
			case CIRCLE_ERROR:
				TT.show(this, "数据错误");
				break;
		}
	}

	/**
	 * Maps each element to a CircleEntity with org.json opt getters, so missing fields become 0 or
	 * an empty string; the local list shadows the field and only notifyNewData changes the shared
	 * one.
	 */
	private void getDataAndSetView(JSONArray data, int flag) {
		DD.d(TAG, "getDataAndSetView(), data: " + data);

		ArrayList<CircleEntity> list = new ArrayList<CircleEntity>();
		CircleEntity info = null;
		JSONObject json = null;

		int count = data.length();

		for (int i = 0; i < count; i++) {
			json = data.optJSONObject(i);

			info = new CircleEntity();
			info.id = json.optInt("c_id");
			info.type = json.optInt("c_type");
			info.time = json.optLong("c_time");
			info.title = json.optString("c_title");
			info.commentCount = json.optInt("c_num");
			list.add(info);
		}

		// Reversing flips the reply's order before merging, e.g. a reply with times 100, 200, 300
		// is merged as 300, 200, 100.
		Collections.reverse(list);
		notifyNewData(flag, list);
	}

	/**
	 * Retries with isRedo set to true so a second not-authorized reply goes straight to login; any
	 * flag other than LOAD_FLAG_REFRESH retries as load-more.
	 */
	private void authToRedoGetCircle(final int flag) {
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
					startActivity(new Intent(MyCircleActivity.this, LoginActivity.class));
				}
			}
		});
	}

	/**
	 * Refresh keeps only entries strictly newer than the head and puts them in front; load-more
	 * appends the batch unchecked. Example: held times 500, 400 and a refresh batch 600, 500, 300
	 * keep only 600, giving 600, 500, 400.
	 */
	private void notifyNewData(int flag, ArrayList<CircleEntity> list_new) {
		ArrayList<CircleEntity> listTemp = new ArrayList<CircleEntity>();

		CircleEntity info = null;
		long localLastestTime;
		int count = 0;

		if (flag == LOAD_FLAG_REFRESH) {
			if (list.size() == 0) {
				listTemp = list_new;
			} else {
				localLastestTime = list.get(0).time;
				count = list_new.size();

				for (int i = 0; i < count; i++) {
					info = list_new.get(i);
					if (info.time > localLastestTime) {
						listTemp.add(info);
					}
				}
			}

			// Kept entries go in front in batch order, which is the reply reversed.
			list.addAll(0, listTemp);
		} else if (flag == LOAD_FLAG_MORE) {
			list.addAll(list_new);
		}

		adapter.notifyDataSetChanged();
		srlContainer.setRefreshing(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// position indexes the shared list directly, since the adapter renders the same instance
		// in the same order.
		intent.putExtra("id", list.get(position).id);
		intent.setClass(this, CircleDetailActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		DD.d(TAG, "onRefresh()");
		refreshData(false);
	}

	public void onLoad() {
		DD.d(TAG, "onLoad()");
		loadMoreData(false);
	}

	/**
	 * Renders the activity's list by reference; rows are inflated once, recycled with a ViewHolder
	 * tag, and show title, reply count and date.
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
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_circle, null);

				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
				holder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CircleEntity entity = list.get(position);

			holder.tvTitle.setText(entity.title);
			// A commentCount of 3, for example, is shown as 回复（3）.
			holder.tvCount.setText("回复（" + String.valueOf(entity.commentCount) + "）");
			holder.tvTime.setText(CommonUtils.getStringTime(entity.time, "yyyy-MM-dd"));

			return convertView;
		}
	}

	private class ViewHolder {
		private TextView tvTitle;
		private TextView tvCount;
		private ImageView ivType;
		private TextView tvTime;
	}

	/**
	 * Calls onLoad once per arrival at the last row: the flag is cleared on firing and set again
	 * only when the last row is out of view, e.g. after load-more grows the total from 10 to 20
	 * while rows 0 to 9 are shown.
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
			} else if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (hasLastItemOutOfSight) {
					hasLastItemOutOfSight = false;
					MyCircleActivity.this.onLoad();
				}
			}
		}
	}

	/**
	 * Fields read from one resultData element; time orders the list and drives paging.
	 */
	private class CircleEntity {
		private int id;
		private String title;
		private long time;
		private int type;
		private int commentCount;
	}
}
