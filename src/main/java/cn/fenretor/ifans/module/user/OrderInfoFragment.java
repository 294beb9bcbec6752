/*
 * Dialog that shows the details of one order and links to the activity the order belongs to.
 * onCreateView takes orderId from the arguments, inflates and binds the views, then posts orderId
 * to the order-detail path. A resultCode of 0 copies the response into fields and text views;
 * other codes show a toast. The detail button opens ActivityDetailActivity for the activityId from
 * the response and then dismisses the dialog.
 */
package cn.fenretor.ifans.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.interaction.ActivityDetailActivity;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "OrderInfoFragment";

    /**
     * Values of the server's resultCode; -1 is also the default when the field is missing.
     */
    private static final int ORDER_DETAIL_ERROR = -1;
    private static final int ORDER_DETAIL_SUCCESS = 0;
    private static final int ORDER_DETAIL_NOT_AUTH = 1;
    private static final int ORDER_DETAIL_PARAM_NULL = 2;
    private static final int ORDER_DETAIL_PARAM_ERROR = 3;
    private static final int ORDER_DETAIL_DATA_NULL = 4;

    private RelativeLayout rlClose;
    private TextView tvActivityName;
    private TextView tvPrice;
    private TextView tvOrderTime;
    private TextView tvOrderNo;
    private TextView tvVoucher;
    private TextView tvName;
    private TextView tvContact;
    private Button btnViewDetail;

    private View view;
    /**
     * Set from the response in getAndSetOrderInfo; activityId stays 0 until a success response
     * arrives.
     */
    private int orderId;
    private int activityId;
    private String activityName;
    private double price;
    private long orderTime;
    private String orderNo;
    private String voucher;
    private String name;
    private String contact;

    /**
     * The framework recreates fragments through this constructor, and orderId then comes back from
     * the arguments.
     */
    public OrderInfoFragment() {
    }

    /**
     * orderId is kept in this field and in the fragment arguments.
     */
    public OrderInfoFragment(int orderId) {
        this.orderId = orderId;
        Bundle args = new Bundle();
        args.putInt("orderId", orderId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The arguments win because they survive recreation. The field is the fallback only when
        // no arguments were set.
        orderId = getArguments() == null ? orderId : getArguments().getInt("orderId");
        view = inflater.inflate(R.layout.frag_order_info_dialog, null);
        init();
        loadOrderInfo();
        return view;
    }

    private void init() {
        rlClose = (RelativeLayout) view.findViewById(R.id.rl_close);
        tvActivityName = (TextView) view.findViewById(R.id.tv_activity_name);
        tvPrice = (TextView) view.findViewById(R.id.tv_price);
        tvOrderTime = (TextView) view.findViewById(R.id.tv_order_time);
        tvOrderNo = (TextView) view.findViewById(R.id.tv_order_no);
        tvVoucher = (TextView) view.findViewById(R.id.tv_voucher);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvContact = (TextView) view.findViewById(R.id.tv_contact);
        btnViewDetail = (Button) view.findViewById(R.id.btn_activity_detail);
        // set listeners
        rlClose.setOnClickListener(this);
        btnViewDetail.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_close:
                dismiss();
                break;
            case R.id.btn_activity_detail:
                viewActivityDetail();
                break;
        }
    }

    private void loadOrderInfo() {
        DD.d(TAG, "loadOrderInfo()");
        JSONObject body = new JSONObject();
        try {
            // Sent as a JSON int, with the session cookie below.
            body.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.sendHttpRequest(
                HttpUtils.METHOD_POST, Const.PATH_LOAD_ORDER_DETAIL, body, HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()),
                new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        parseLoadOrderDetailResponse(response);
                    }
                });
    }

    private void parseLoadOrderDetailResponse(JSONObject response) {
        DD.d(TAG, "parseLoadOrderDetailResponse(), response: " + response);
        // resultCode 1 (not auth) has no case, so it shows nothing.
        int code = response.optInt("resultCode", ORDER_DETAIL_ERROR);
        JSONObject data = response.optJSONObject("resultData");
        switch (code) {
            case ORDER_DETAIL_ERROR:
                TT.show(getActivity(), "数据错误");
                break;
            case ORDER_DETAIL_SUCCESS:
                getAndSetOrderInfo(data);
                break;
            case ORDER_DETAIL_PARAM_NULL:
                TT.show(getActivity(), "参数为空");
                break;
            case ORDER_DETAIL_PARAM_ERROR:
                TT.show(getActivity(), "参数错误");
                break;
            case ORDER_DETAIL_DATA_NULL:
                TT.show(getActivity(), "没有数据");
                break;
        }
    }

    private void getAndSetOrderInfo(JSONObject data) {
        DD.d(TAG, "getAndSetOrderInfo(), data: " + data);
        // order_select is the activity id that viewActivityDetail sends as the "id" extra.
        activityId = data.optInt("order_select");
        activityName = data.optString("order_title");
        price = data.optDouble("order_price");
        orderTime = data.optLong("order_time");
        orderNo = data.optString("order_tradenum");
        voucher = data.optString("order_voucher");
        name = data.optString("order_contact");
        contact = data.optString("order_contact_phone");
        tvActivityName.setText(activityName);
        // Uses the double's default string form, so 25.5 becomes "￥25.5" and 30 becomes "￥30.0".
        tvPrice.setText("￥" + price);
        tvOrderTime.setText(CommonUtils.getStringTime(orderTime, "yyyy-MM-dd"));
        tvOrderNo.setText(orderNo);
        tvVoucher.setText(voucher);
        tvName.setText(name);
        tvContact.setText(contact);
    }

    /**
     * Dismisses after starting the activity so the dialog does not stay open behind the detail
     * screen.
     */
    private void viewActivityDetail() {
        DD.d(TAG, "viewActivityDetail()");
        Intent intent = new Intent();
        intent.putExtra("id", activityId);
        intent.setClass(getActivity(), ActivityDetailActivity.class);
        startActivity(intent);
        dismiss();
    }

}
