/*
 * Shows the signed-in user's appointment orders in a swipe-to-refresh list that pages by order
 * time. On creation and on each swipe it POSTs a page size with the session cookie; when the list
 * is scrolled to its last row it POSTs the page size plus the orderTime of the oldest held entry.
 * Replies pass through parseMyAppointmentResponse, which turns resultCode into a toast or into
 * getAndSetMyAppointmentData, whose entities notifyNewData merges into the list. The adapter holds
 * that same list, so merging and then calling notifyDataSetChanged is what updates the screen;
 * tapping a row shows an OrderInfoFragment for the entry's id.
 */
package cn.fenretor.ifans.module.user;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAppointmentActivity extends FragmentActivity implements
		AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "MyAppointmentActivity";

	/**
	 * Page size, sent as the string "10" in the count field of both kinds of request.
	 */
	private static final int LOAD_COUNT = 10;
	/**
	 * Passed through to notifyNewData: refresh prepends newer entries, more appends older ones.
	 */
	private static final int LOAD_FLAG_REFRESH = 1;
	private static final int LOAD_FLAG_MORE = 2;

	/**
	 * Expected resultCode values in the reply; LOAD_ERROR is also the default when resultCode is
	 * missing, because parseMyAppointmentResponse hands it to optInt.
	 */
	private static final int LOAD_SUCCESS = 0;
	private static final int LOAD_NOT_AUTH = 1;
	private static final int LOAD_PARAM_NULL = 2;
	private static final int LOAD_PARAM_ERROR = 3;
	private static final int LOAD_ERROR = -1;

	/**
	 * Treated as newest first: index 0 gives the cut-off time for refresh merges and the last
	 * index gives the timestamp for load-more. The adapter holds this same instance, which is only
	 * mutated, never reassigned.
	 */
	private ArrayList<AppointmentEntity> list;
	private RelativeLayout rlBack;
	private SwipeRefreshLayout srlContainer;
	private ListView lvContent;
	private AppointmentAdapter adapter;

	public MyAppointmentActivity() {
		list = new ArrayList<AppointmentEntity>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_appointment);
		init();
		loadData();
	}

	private void init() {
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		srlContainer = (SwipeRefreshLayout) findViewById(R.id.srl_container);
		lvContent = (ListView) findViewById(R.id.lv_content);
		adapter = new AppointmentAdapter(LayoutInflater.from(this), list);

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

		lvContent.setOnItemClickListener(this);
	}

	private void loadData() {
		DD.d(TAG, "loadData()");
		refreshMyAppointment();
	}

	/**
	 * Asks for the latest page without a timestamp; duplicates of entries already held are removed
	 * later by notifyNewData rather than by the request.
	 */
	private void refreshMyAppointment() {
		DD.d(TAG, "refreshData()");

		JSONObject json = new JSONObject();
		try {
			json.put("count", String.valueOf(LOAD_COUNT));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only HTTP 200 responses get parsed. Every reply and failure clears the refresh indicator.
		HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_REFRESH_MY_APPOINTMENT, json,
				HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
				if (statusCode == 200) {
					parseMyAppointmentResponse(response, LOAD_FLAG_REFRESH);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
				TT.show(MyAppointmentActivity.this, "连接失败，请检查网络");
				srlContainer.setRefreshing(false);
			}
		});
	}

	/**
	 * Only runs with at least one entry held, since the timestamp comes from the last one; this
	 * also absorbs the scroll listener firing on an empty list, where 0 + 0 equals a total of 0.
	 */
	private void loadMoreMyAppointment() {
		DD.d(TAG, "loadMoreMyAppointment()");

		if (list.size() != 0) {
			JSONObject json = new JSONObject();

			long oldestTime = list.get(list.size() - 1).orderTime;
			try {
				json.put("count", String.valueOf(LOAD_COUNT));
				json.put("timestamp", String.valueOf(oldestTime));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOAD_MORE_MY_APPOINTMENT, json,
					HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
					if (statusCode == 200) {
						parseMyAppointmentResponse(response, LOAD_FLAG_MORE);
					}
				}
			});
		}
	}

	/**
	 * Only LOAD_SUCCESS changes the list; every result code, including unlisted ones and
	 * LOAD_NOT_AUTH, ends by clearing the swipe indicator after the switch.
	 */
	private void parseMyAppointmentResponse(JSONObject response, int flag) {
		DD.d(TAG, "parseMyAppointmentResponse(), response: " + response);

		int resultCode = response.optInt("resultCode", LOAD_ERROR);
		JSONArray data = response.optJSONArray("resultData");

		switch (resultCode) {
			case LOAD_SUCCESS:
				getAndSetMyAppointmentData(data, flag);
				break;
			case LOAD_NOT_AUTH:
				break;
			case LOAD_PARAM_ERROR:
				TT.show(this, "参数错误");
				break;
			case LOAD_PARAM_NULL:
				TT.show(this, "参数为空");
				break;
			case LOAD_ERROR:
				TT.show(this, "数据错误");
				break;
		}
		srlContainer.setRefreshing(false);
	}

	/**
	 * Builds one entity per array element with org.json opt getters, so a missing field becomes 0,
	 * an empty string or a NaN price instead of throwing; the local list shadows the field, which
	 * changes only inside notifyNewData.
	 */
	private void getAndSetMyAppointmentData(JSONArray data, int flag) {
		DD.d(TAG, "getAndSetMyAppointmentData(), data: " + data);

		int count = 0;
		JSONObject json = null;

		ArrayList<AppointmentEntity> list = new ArrayList<AppointmentEntity>();
		AppointmentEntity entity = null;

		// A success without resultData has no appointments.
		count = data == null ? 0 : data.length();

		for (int i = 0; i < count; i++) {
			json = data.optJSONObject(i);

			entity = new AppointmentEntity();
			entity.id = json.optInt("order_id");
			entity.imageUrl = json.optString("order_photo");
			entity.title = json.optString("order_title");
			entity.price = json.optDouble("order_price");
			entity.orderTime = json.optLong("order_time");
			entity.startTime = json.optLong("order_start_time");
			list.add(entity);
		}

		notifyNewData(flag, list);
	}

	/**
	 * Merges a parsed batch into the shared list by flag, then redraws and stops the swipe
	 * indicator; an unknown flag only redraws.
	 */
	private void notifyNewData(int flag, ArrayList<AppointmentEntity> list_new) {
		ArrayList<AppointmentEntity> listTemp = new ArrayList<AppointmentEntity>();

		AppointmentEntity entity = null;
		long localLastestTime;
		int count = 0;

		if (flag == LOAD_FLAG_REFRESH) {
			if (list.size() == 0) {
				listTemp = list_new;
			} else {
				// Keeps only entries strictly newer than the current head: held times 500, 400 and
				// a reply of 600, 500, 300 keep just 600, so the list becomes 600, 500, 400. An
				// equal time counts as already held.
				localLastestTime = list.get(0).orderTime;
				count = list_new.size();

				for (int i = 0; i < count; i++) {
					entity = list_new.get(i);
					if (entity.orderTime > localLastestTime) {
						listTemp.add(entity);
					}
				}
			}

			// Kept entries go in front in the reply's own order; an older page below is appended
			// as received, with no time check.
			list.addAll(0, listTemp);
		} else if (flag == LOAD_FLAG_MORE) {
			list.addAll(list_new);
		}

		adapter.notifyDataSetChanged();
		srlContainer.setRefreshing(false);
	}

	@Override
	public void onRefresh() {
		DD.d(TAG, "onRefresh()");
		refreshMyAppointment();
	}

	public void onLoad() {
		DD.d(TAG, "onLoad()");
		loadMoreMyAppointment();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the shared list directly, which matches the adapter because both use
		// the same instance.
		OrderInfoFragment fragment = new OrderInfoFragment(list.get(position).id);
		fragment.show(getSupportFragmentManager(), "");
	}

	/**
	 * Renders the activity's list by reference, so getCount and getView reflect every merge as
	 * soon as notifyDataSetChanged is called.
	 */
	private class AppointmentAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<AppointmentEntity> list;

		public AppointmentAdapter(LayoutInflater inflater, ArrayList<AppointmentEntity> list) {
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

			// Rows are inflated once and then recycled; the ViewHolder stored as the tag saves
			// repeating the findViewById lookups on reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_appointment, null);

				holder = new ViewHolder();
				holder.ivExpire = (ImageView) convertView.findViewById(R.id.iv_expire);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
				holder.tvBuyTime = (TextView) convertView.findViewById(R.id.tv_buy_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AppointmentEntity entity = list.get(position);

			holder.tvTitle.setText(entity.title);
			// Price is concatenated as a Java double, so 12.5 shows as 价格：12.5 and a missing price
			// as 价格：NaN.
			holder.tvPrice.setText("价格：" + entity.price);
			holder.tvBuyTime.setText("购买于 " + CommonUtils.getStringTime(entity.orderTime, "yyyy-MM-dd"));

			// startTime is compared with System.currentTimeMillis, so it is read as epoch
			// milliseconds; once that moment has passed the row shows the expired image.
			if (System.currentTimeMillis() > entity.startTime) {
				holder.ivExpire.setImageResource(R.drawable.expired);
			} else {
				holder.ivExpire.setImageResource(R.drawable.unexpired);
			}

			return convertView;
		}
	}

	private class ViewHolder {
		private ImageView ivExpire;
		private TextView tvTitle;
		private TextView tvPrice;
		private TextView tvBuyTime;
	}

	/**
	 * Triggers onLoad once each time the last row becomes visible, using a flag that rearms only
	 * after the last row is out of view again.
	 */
	private class MyOnScrollListener implements AbsListView.OnScrollListener {

		private boolean hasLastItemOutOfSight = true;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, with 10 rows and 7 visible from row 3 the sum equals 10 and onLoad runs
			// once; later callbacks with the same values do nothing until rows are appended and
			// the total grows to 20, which rearms the flag.
			if (firstVisibleItem + visibleItemCount < totalItemCount) {
				hasLastItemOutOfSight = true;
			} else if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (hasLastItemOutOfSight) {
					hasLastItemOutOfSight = false;
					MyAppointmentActivity.this.onLoad();
				}
			}
		}
	}

	/**
	 * Fields read from one resultData element; orderTime orders the list and drives paging,
	 * startTime drives the expired image.
	 */
	private class AppointmentEntity {
		private int id;
		private String imageUrl;
		private String title;
		private long startTime;
		private double price;
		private long orderTime;
	}
}
