/*
 * A dialog with three rows: send to a WeChat chat, send to WeChat Moments, or close. show() opens
 * it and stores the page URL, title, description and bitmap. onCreateView creates the WeChat API
 * and wires the rows to onClick. Clicking a share row builds a web-page message from the stored
 * fields, sends it to the chosen scene, then dismisses the dialog.
 */
package cn.fenretor.ifans.wxapi;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import cn.fenretor.ifans.R;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * 分享对话框
 */
public class ShareDialogFragment extends DialogFragment implements View.OnClickListener
{
	private View view;
	private RelativeLayout rlFriend;
	private RelativeLayout rlCircle;
	private RelativeLayout rlClose;

	/** 微信api */
	private IWXAPI api;

	/** 网页的url */
	private String url;
	/** 网页的标题 */
	private String title;
	/** 网页的描述 */
	private String content;
	/** 网页的缩略图 */
	private Bitmap bitmap;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏

		view = inflater.inflate(R.layout.frag_share_dialog, null);

		// 初始化微信
		api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");

		// init must run before set, because set attaches listeners to the views that init looks
		// up.
		init();
		set();

		return view;
	}

	private void init()
	{
		rlFriend = (RelativeLayout) view.findViewById(R.id.rl_friend);
		rlCircle = (RelativeLayout) view.findViewById(R.id.rl_circle);
		rlClose = (RelativeLayout) view.findViewById(R.id.rl_close);

	}

	private void set()
	{
		rlFriend.setOnClickListener(this);
		rlCircle.setOnClickListener(this);
		rlClose.setOnClickListener(this);
	}



	/**
	 * 分享到微信好友
	 */
	private void shareToFriend() {
		share(SendMessageToWX.Req.WXSceneSession);
	}

	/**
	 * 分享到朋友圈
	 */
	private void shareToFriendCircle() {
		share(SendMessageToWX.Req.WXSceneTimeline);
	}

	/**
	 * 分享
	 * 
	 * @param scene
	 *            SendMessageToWX.Req.WXSceneSession 或者 SendMessageToWX.Req.WXSceneTimeline
	 */
	private void share(int scene)
	{
		/* 初始化一个WXWebpageObject，设置网页的url */
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);

		/* 设置一些附加信息 */
		msg.title = title;
		msg.description = content;

		// The thumbnail is cropped and scaled to 100x100. With no bitmap, the message is sent
		// without one.
		if (bitmap != null)
		{
			Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
			msg.setThumbImage(thumbBmp);
		}

		/* 构造一个Req */
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds makes each request's transaction tag distinct.
		req.transaction = "transaction" + System.currentTimeMillis();
		req.message = msg;
		/** SendMessageToWX.Req.WXSceneSession 或者 SendMessageToWX.Req.WXSceneTimeline */
		req.scene = scene;

		/* 调用api接口发送数据到微信 */
		api.sendReq(req);

		// The dialog closes once the request is handed to the WeChat API, whatever the result of
		// that call.
		dismiss();
	}



	/**
	 * 显示对话框
	 */
	public void show(FragmentManager fm, String url, String title, String content, Bitmap bitmap)
	{
		// The fields are stored after the dialog is requested but are only read when a share row
		// is clicked.
		super.show(fm, "");
		this.url = url;
		this.title = title;
		this.content = content;
		this.bitmap = bitmap;
	}



	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.rl_circle:
			shareToFriendCircle();
			break;

		case R.id.rl_close:
			dismiss();
			break;

		case R.id.rl_friend:
			shareToFriend();
			break;

		default:
			break;
		}

	}
}
