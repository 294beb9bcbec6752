/*
 * Walks a new user through a four-step sign-up screen, in which each step is a layout that is
 * shown while the others are gone. Step one checks a mobile number, asks the server whether it is
 * free, and has the SMS SDK text a code; the SDK's answer, moved onto the UI thread, reveals step
 * two and starts a 60-second resend countdown. Step two posts the code and password, and the
 * server replies with an upload token and key. Step three crops a gallery or camera photo, caches
 * it as a PNG and uploads it with that token. Step four posts nickname, birth date and gender,
 * then logs in and opens the main screen. Fields carry values from one step to the next, so the
 * steps depend on running in order.
 */
package cn.fenretor.ifans.module.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.CommonUtils;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button and image across the four steps, and onClick routes
 * each tap by view id.
 */
public class RegistryActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "RegistryActivity";
	
	private static final String APPKEY = "YOUR_SMSSDK_APP_KEY";

	private static final String APPSECRET = "YOUR_SMSSDK_APP_SECRET";
	
	/**
	 * These are the two values held in sex; accomplishReg sends "m" for MAN and "f" for anything
	 * else.
	 */
	private static final int MAN = 1, WOMAN = 2;
	/** 四个包含不同注册步骤的竖向线性布局 */
	private LinearLayout llStepFirst;
	private LinearLayout llStepSecond;
	private LinearLayout llStepThird;
	private LinearLayout llStepFourth;
	// 填写手机号码的布局
	/** 输入11位手机号码的EditText */
	private EditText etPhone;
	/** 下一页，发送验证码 */
	private Button btnNextToSecond;
	
	// 提交验证码的布局
	/** 输入验证码的EditText */
	private EditText etVerifyCode;
	/** 重新发送验证码 */
	private Button btnResend;
	/** 输入登录密码的EditText */
	private EditText etPassword;
	/** 下一页，提交验证码 */
	private Button btnNextToThird;

	// 添加头像的布局
	/** 点击选择头像图片 */
	private ImageView ivAddHead;
	/** 下一页，上传头像 */
	private Button btnNextToFourth;
	// 填写用户资料的布局
	/** 输入昵称 */
	private EditText etNickname;
	/** 选择性别 - 男士 */
	private ImageView ivMan;
	/** 选择性别 - 女士 */
	private ImageView ivWoman;
	/** 显示出生日期 */
	private TextView tvBorn;
	/** 完成注册 */
	private Button btnFinish;
	
	/**
	 * Filled as the steps advance: phone in step one, verifyCode and password in step two, token
	 * and key from the verify reply, and nickname and born in step four.
	 */
	private String phone;
	private String verifyCode;
	private String password;
	/**
	 * token and key both come from resultData in the verify reply, and the avatar upload needs
	 * both; if either is empty it returns without uploading.
	 */
	private String token;
	private String key;
	private String nickname;
	private String born;
	/**
	 * Starts as MAN, so a user who never taps a gender icon is sent as "m".
	 */
	private int sex = MAN;
	
	/**
	 * These request codes tell onActivityResult which launched activity answered. Pick and capture
	 * both lead on to the crop, and the crop's result starts the upload.
	 */
	private static final int REQUEST_CODE_PICK = 1;
	private static final int REQUEST_CODE_CAPTURE = 2;
	private static final int REQUEST_CODE_CUT = 3;
	/**
	 * uploadSuccess turns true only in the upload callback on status 200, and hasPickupPic once a
	 * cropped bitmap arrives. nextToFourth checks both.
	 */
	private boolean uploadSuccess = false;
	private boolean hasPickupPic = false;
	/** Where the camera puts the photo it takes. */
	private Uri captureUri;
	/**
	 * Kept in a field so onDestroy can unregister the same handler that initSMSSDK registered.
	 */
	private EventHandler eventHandler;
	
	/**
	 * Built once in initAlertBuilder and shown again on each tap of the avatar image.
	 */
	private AlertDialog.Builder builderPickOrCapture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registry);
		// init has to come before set, because set attaches listeners to the views that init looks
		// up.
		init();
		set();
		// Registers the SMS event handler before any code can be requested.
		initSMSSDK();
	}

	@Override
	protected void onDestroy() {
		// The SDK keeps its handlers, and the countdown keeps running, until they are let go.
		SMSSDK.unregisterEventHandler(eventHandler);
		timer.cancel();
		super.onDestroy();
	}
	
	private void init()
	{
		// The dialog builder and countdown are created before the view lookups; neither one
		// touches a view until a later callback runs.
		initAlertBuilder();
		initCountDownTimer();
		llStepFirst = (LinearLayout) findViewById(R.id.ll_step_first);
		etPhone = (EditText) findViewById(R.id.et_phone);
		btnNextToSecond = (Button) findViewById(R.id.btn_next_to_second);
		
		llStepSecond = (LinearLayout) findViewById(R.id.ll_step_second);
		etVerifyCode = (EditText) findViewById(R.id.et_verify_code);
		btnResend = (Button) findViewById(R.id.btn_resend);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnNextToThird = (Button) findViewById(R.id.btn_next_to_third);
		
		llStepThird = (LinearLayout) findViewById(R.id.ll_step_third);
		ivAddHead = (ImageView) findViewById(R.id.iv_add_head);
		btnNextToFourth = (Button) findViewById(R.id.btn_next_to_fourth);
		
		llStepFourth = (LinearLayout) findViewById(R.id.ll_step_fourth);
		etNickname = (EditText) findViewById(R.id.et_nickname);
		ivMan = (ImageView) findViewById(R.id.iv_man);
		ivWoman = (ImageView) findViewById(R.id.iv_woman);
		tvBorn = (TextView) findViewById(R.id.tv_born);
		btnFinish = (Button) findViewById(R.id.btn_finish);
	}
	
	private void set()
	{
		btnNextToSecond.setOnClickListener(this);
		btnResend.setOnClickListener(this);
		btnNextToThird.setOnClickListener(this);
		ivAddHead.setOnClickListener(this);
		btnNextToFourth.setOnClickListener(this);
		ivMan.setOnClickListener(this);
		ivWoman.setOnClickListener(this);
		tvBorn.setOnClickListener(this);
		btnFinish.setOnClickListener(this);
	}
	
	private void initAlertBuilder()
	{
		builderPickOrCapture =
				new AlertDialog.Builder(this)
				.setItems
				(getResources().getStringArray(R.array.pick_or_capture),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// which is the index of the tapped entry in
								// R.array.pick_or_capture: 0 opens the gallery picker and 1 opens
								// the camera.
								switch (which) {
								case 0: // pick from gallery
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_PICK);
									intent.setType("image/*");
									startActivityForResult(intent, REQUEST_CODE_PICK);
									break;
								case 1: // capture from camera
									Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// 照片存到相册里新建的一项，相机返回的结果里没有 uri
									captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
									intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
									startActivityForResult(intentCapture, REQUEST_CODE_CAPTURE);
									break;
								default:
									break;
								}
								
							}
						})
						;
	}
	
	/** Countdown before the verify code can be resent */
	private CountDownTimer timer;
	private void initCountDownTimer()
	{
		// set a 60s wait time
		timer = new CountDownTimer(60000, 1000){
			@Override
			public void onTick(long millisUntilFinished) 
			{
				// The button only changes while step two is showing. The first tick disables it,
				// and it stays disabled until onFinish.
				if (llStepSecond.getVisibility() == View.VISIBLE)
				{
					if (btnResend.isEnabled())
					{
						btnResend.setEnabled(false);
					}
					btnResend.setText(millisUntilFinished / 1000 + "s");
				}
			}

			@Override
			public void onFinish() 
			{
				// After the 60 seconds run out, the resend label comes back and another code can
				// be requested.
				btnResend.setText("重新发送");
				btnResend.setEnabled(true);
			}
		};
	}
	
	/**
	 * Created lazily on the first send and reused afterwards.
	 */
	private AlertDialog dialogSendSMS;
	
	private void showSendSMSDialog(final String phone)
	{
		// The dialog is built once. Later calls only replace the message text, and the positive
		// button's listener reads the phone field, so it checks the number entered last.
		if (dialogSendSMS == null)
		{
			dialogSendSMS = new AlertDialog.Builder(this)
								.setTitle("发送验证码")
								.setMessage("+86 " + phone)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Reads the phone field when the button is clicked, not
										// the value the dialog was built with.
										checkPhoneExist(RegistryActivity.this.phone);
									}
								})
								.setNegativeButton("取消", null)
								.create();
		}
		else
		{
			dialogSendSMS.setMessage("+86 " + phone);
		}
		dialogSendSMS.show();
	}
	
	private void initSMSSDK()
	{
		// 初始化短信SDK
		SMSSDK.initSDK(this, APPKEY, APPSECRET);

		// Packs event, result and data into a Message and hands it on; onVerifyCodeReceived posts
		// to the UI thread before any view is touched.
		eventHandler = new EventHandler()
		{

			@Override
			public void afterEvent(int event, int result, Object data)
			{
				DD.d(TAG, "afaterEvent(), event: " + event + " result: " + result
						+ " data: " + data);
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				onVerifyCodeReceived(msg);
			}

		};
		
		// Registered here and unregistered in onDestroy.
		SMSSDK.registerEventHandler(eventHandler);
	}
	
	private void onVerifyCodeReceived(final Message msg)
	{
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Message is used only as a holder for event, result and data. It is never sent to
				// a Handler. A result other than RESULT_COMPLETE is a failure and is told.
				int event = msg.arg1;
				if (msg.arg2 == SMSSDK.RESULT_COMPLETE)
				{
					// Only the get-verification-code event moves on to step two. Any other
					// completed event shows the same failure toast as a failed result.
					switch (event)
					{
					case SMSSDK.EVENT_GET_VERIFICATION_CODE:
						DD.d(TAG, "获取验证码成功");
						llStepFirst.setVisibility(View.GONE);
						llStepSecond.setVisibility(View.VISIBLE);
						// Starting the countdown here, on each completed send, also disables the
						// resend button through the first tick.
						timer.start();
						break;

					default:
						TT.show(RegistryActivity.this, "获取验证码失败，请重新发送");
						break;
					}
					
				}
				else
				{
					TT.show(RegistryActivity.this, "获取验证码失败，请重新发送");
				}
			}
			
		});
	}
	
	
	private void nextToSecond()
	{
		// Stored in the field before validation, so the confirm dialog, the send and the later
		// steps all use this value.
		phone = etPhone.getText().toString();
		boolean passed = checkFirstStep(phone);
		if (passed)//发送验证码
		{
			showSendSMSDialog(phone);
		}
	}
	
	private void checkPhoneExist(final String phone)
	{
		DD.d(TAG, "checkPhotoExist(), phone: " + phone);
		URL url = null;
		try {
			url = new URL(Const.PATH_CHECK_PHONE);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		JSONObject body = new JSONObject();
		try {
			body.put("u_phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils.sendHttpRequest
		(
			HttpUtils.METHOD_POST, 
			url, 
			body, 
			new JsonHttpResponseHandler("utf-8"){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					DD.d(TAG, "onSuccess(), response: " + response.toString());
					// A missing resultCode reads as -1. Only an explicit 0 counts as free to
					// register, and any other code is shown as already registered.
					int resultCode = response.optInt("resultCode", -1);
					if (resultCode == 0)//可以注册
					{
						// sendVerifyCode texts the number held in the phone field.
						sendVerifyCode();
					}
					else
					{
						
						TT.show(RegistryActivity.this, "该手机号已注册");
					}
				}
				
				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
					DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
					TT.show(RegistryActivity.this, "连接失败，请检查网络");
				}
			}
		);
	}
	
	private boolean checkFirstStep(String phone)
	{
		boolean result = false;
		if (TextUtils.isEmpty(phone))
		{
			TT.show(this, "手机号码不能为空");
		}
		else
		{
			
			// Requires exactly eleven digits with a leading 1. Ten digits, twelve digits, a
			// leading 2, or any non-digit all fail.
			boolean isMatched = Pattern.matches("^(1)\\d{10}$", phone);
			if (!isMatched)
			{
				TT.show(this, "手机号码格式不正确");
			}
			else
			{
				result = true;
			}
		}
		return result;
	}
	
	private void sendVerifyCode()
	{
		// Zone "86" matches the "+86" shown in the confirm dialog. The outcome arrives later
		// through eventHandler, not as a return value.
		SMSSDK.getVerificationCode("86", phone);
	}
	
	private void resend()
	{
		// Sends again to the step-one number; a completed send passes through
		// onVerifyCodeReceived, which starts the countdown again.
		sendVerifyCode();
	}
	
	private void nextToThird()
	{
		verifyCode = etVerifyCode.getText().toString();
		password = etPassword.getText().toString();
		//提交验证码
		boolean passed = checkSecondStep(verifyCode, password);
		if (passed)
		{
			// Posts the SMS app key, zone "86", the code, the phone and the password together in
			// one body to the verify path.
			submitVerifyCode(APPKEY,"86",phone,verifyCode,password);
		}
	}
	
	private void submitVerifyCode(String appKey,String areaCode,String phone,String code,String pass)
	{
		URL url = null;
		try
		{
			url = new URL(Const.PATH_SMS_VERIFY);
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		JSONObject body = new JSONObject();
		try
		{
			body.put("appkey", appKey);
			body.put("zone", areaCode);
			body.put("code", code);
			body.put("u_phone", phone);
			body.put("u_password", pass);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler("utf-8")
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DD.d(TAG, "onSuccess(), response: " + response.toString());
				// As with the phone check, a missing resultCode becomes -1 and is treated as a
				// failed verification.
				int resultCode = response.optInt("resultCode", -1);
				if (resultCode == 0)
				{
					// resultData supplies the token and key that the avatar upload needs later.
					// The countdown is cancelled because step two is being left.
					JSONObject obj = response.optJSONObject("resultData");
					token = obj.optString("token");
					key = obj.optString("key");
					
					llStepSecond.setVisibility(View.GONE);
					llStepThird.setVisibility(View.VISIBLE);
					timer.cancel();
				}
				else
				{
					TT.show(RegistryActivity.this, "验证失败，请重新操作");
				}
			}

			// The JSON-error failure only logs. The string failure logs and also shows the network
			// toast.
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
				TT.show(RegistryActivity.this, "连接失败，请检查网络");
			}
		};
		HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, url, body, handler);
	}
	
	private boolean checkSecondStep(String verifyCode, String password)
	{
		DD.d(TAG,"checkSecondStep(), verifyCode: "+verifyCode);
		boolean result = false;
		// The verify code is only checked for being non-empty; its format is left to the server.
		if (TextUtils.isEmpty(verifyCode)||TextUtils.isEmpty(password))
		{
			TT.show(this, "验证码或密码不能为空");
		}
		else
		{
			// The password must be 8 to 18 letters, digits or underscores. "abc_1234" passes,
			// while "abc123" is too short and any space or symbol fails.
			boolean isMatched = Pattern.matches("\\w{8,18}", password);
			if (!isMatched)
			{
				TT.show(this, "密码格式不正确");
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
	
	private void pickOrCapture()
	{
		// show() returns the dialog it just displayed, so touching outside cancels it on every
		// showing.
		builderPickOrCapture.show().setCanceledOnTouchOutside(true);
	}
	
	private void cutPicture(Uri uri)
	{
		// Asks a crop activity for a square 320 by 320 picture returned inline as the "data"
		// extra, which onActivityResult reads under REQUEST_CODE_CUT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 320);
	    intent.putExtra("outputY", 320);
	    intent.putExtra("return-data", true);
	    startActivityForResult(intent, REQUEST_CODE_CUT);
	}
	
	private void uploadHeadportrait(Bitmap bitmap)
	{
		DD.d(TAG, "uploadHeadportrait()");
		// The preview is shown before the file is written and uploaded.
		ivAddHead.setImageBitmap(bitmap);
		
		final String path = cacheHeadportrait(bitmap);
		uploadHeadportraitToQiniu(path, token, key);
	}
	
	private String cacheHeadportrait(Bitmap bitmap)
	{
		// Makes a new file under the cache directory's iFans folder, named by the current
		// millisecond, so each crop gets its own file.
		final String path = getCacheDir()
								+ File.separator + "iFans" + File.separator + System.currentTimeMillis();
		DD.d(TAG, "path: " + path);
		File file = new File(path);
		DD.d(TAG, "saveHeadportraitToLocal() -> file.path: " + file.getPath()+", file.absPath: "+file.getAbsolutePath());
		try {
			boolean dirExists = file.getParentFile().exists();
			if (!dirExists)
			{
				DD.d(TAG, "dir not exits");
				// Creates the iFans directory first; the FileOutputStream below needs its parent
				// directory to exist.
				file.getParentFile().mkdirs();
			}
			boolean fileExists = file.exists();
			if (!fileExists)
			{
				DD.d(TAG, "file not exits");
				file.createNewFile();
			}
			DD.d(TAG, "file is a dir?: " + file.isDirectory());
			FileOutputStream fos = new FileOutputStream(file);
			
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	private void uploadHeadportraitToQiniu(String path, String token, String key)
	{
		DD.d(TAG, "uploadHeadportraitToQiniu(), path: " + path
				+", token: "+token+", key: "+key);
		// With an empty path, token or key, nothing is uploaded and uploadSuccess stays as it was,
		// so nextToFourth shows the upload-failed toast.
		if (TextUtils.isEmpty(path)||TextUtils.isEmpty(token)||TextUtils.isEmpty(key))
			return;
		UploadManager uploadManager = new UploadManager();
		
		// Keys prefixed "x:" go with the upload as custom variables: the phone, type "1" and the
		// key.
		HashMap<String, String> map = new HashMap<String, String>();
		DD.d(TAG, "phone: "+phone+", key: "+key);
		map.put("x:phone", phone);
		map.put("x:type", "1");
		map.put("x:key", key);
		
		// Stores the file under key using token. The callback only ever sets uploadSuccess to
		// true, on status 200, and never resets it.
		uploadManager.put(path, key, token, new UpCompletionHandler(){
			@Override
			public void complete(String key, ResponseInfo info,
					JSONObject response) {
				DD.d(TAG, "uploadHeadportraitToQiniu() -> complete()");
				DD.d(TAG, "info: " + info);
				DD.d(TAG, "response: " + response);
				if (info.statusCode == 200)
				{
					uploadSuccess = true;
				}
			}
			
		}, new UploadOptions(map, null, false, null, null));
	}
	
	private void nextToFourth()
	{
		DD.d(TAG, "nextToFourth()");
		// A picture must have been chosen, and then its upload must already have finished with
		// 200. Tapping while the upload is still running shows the failure toast.
		if (!hasPickupPic)
		{
			TT.show(this, "请先选择图片");
		}
		else
		{
			if (uploadSuccess)
			{
				llStepThird.setVisibility(View.GONE);
				llStepFourth.setVisibility(View.VISIBLE);
			}
			else
			{
				TT.show(this, "头像上传失败");
			}
		}
	}
	
	private void pickDate()
	{
		// The dialog opens on today's month and day, twenty years back.
		int nowYear = Calendar.getInstance().get(Calendar.YEAR);
		int nowMonth = Calendar.getInstance().get(Calendar.MONTH);
		int nowDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog
									(this, 
									new DatePickerDialog.OnDateSetListener() {
											
											@Override
											public void onDateSet(DatePicker view, 
																int year,
																int monthOfYear, 
																int dayOfMonth) {
												DD.d(TAG, "date: "+year+"-"+monthOfYear+"-"+dayOfMonth);
												// yyyyMMdd, monthOfYear is zero-based
												int month = monthOfYear + 1;
												// For year 1995, monthOfYear 2 and day 7, month
												// becomes 3 and born becomes "19950307"; the label
												// gets the same 1-based month.
												born = new StringBuilder().append(year)
														.append(month<10?"0"+month : month)
														.append(dayOfMonth<10?"0"+dayOfMonth : dayOfMonth)
														.toString();
												DD.d(TAG, "born: "+born);
												tvBorn.setText(CommonUtils.getYYYYMMDDDate(year, monthOfYear+1, dayOfMonth));
											}

										},
									nowYear-20, 
									nowMonth, 
									nowDay);
		dialog.show();
	}
	
	private void regFinish()
	{
		DD.d(TAG, "regFinish()");
		nickname = etNickname.getText().toString();
		// born stays null until a date is picked, so checkFourthStep rejects the form until then.
		boolean passed = checkFourthStep(nickname, born);
		if (passed)
		{
			accomplishReg();
		}
	}
	
	/** send information to server to finish registry */
	private void accomplishReg()
	{
		DD.d(TAG, "accomplishReg()");
		URL url = null;
		try {
			url = new URL(Const.PATH_REGISTER);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		JSONObject body = new JSONObject();
		try {
			body.put("u_phone", phone);
			body.put("u_nickname", nickname);
			body.put("u_born", born);
			body.put("u_gender", sex==MAN?"m":"f");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils.sendHttpRequest
		(
			HttpUtils.METHOD_POST, 
			url, 
			body, 
			new JsonHttpResponseHandler("utf-8"){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					DD.d(TAG, "onSuccess(), response: " + response.toString());
					int resultCode = response.optInt("resultCode", -1);
					// autoLogin only starts a request, and finish() runs right after. Each outcome
					// of that request later opens MainActivity.
					if (resultCode == 0)//注册成功
					{
						TT.show(RegistryActivity.this, "注册成功");
						autoLogin(phone, password);
						finish();
					}
					else
					{
						TT.show(RegistryActivity.this, "注册失败");
					}
				}
				
				@Override
				public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
					DD.d(TAG, "onFailure(), status: " + statusCode + ", response: " + responseString);
					TT.show(RegistryActivity.this, "连接失败，请检查网络");
				}
			}
		);
	}
	
	/**
	 * login automatically
	 * @param phone
	 * 		user's phone number
	 * @param password
	 */
	private void autoLogin(final String phone, final String password)
	{
		DD.d(TAG, "autoLogin(), phone: " + phone);
		// With an empty phone or password, no login is tried and the main screen opens directly.
		if (TextUtils.isEmpty(phone)||TextUtils.isEmpty(password))
		{
			startActivity(new Intent(this, MainActivity.class));
			return;
		}
		JSONObject body = new JSONObject();
		try {
			body.put("u_phone", phone);
			body.put("u_password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Every outcome ends in MainActivity: both failure overloads start it, a non-200 success
		// starts it, and parse starts it.
		HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_LOGIN, body, new JsonHttpResponseHandler("utf-8"){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				DD.d(TAG, "onFailur(), statusCode: "+statusCode +", errorResponse: "+errorResponse);
				startActivity(new Intent(RegistryActivity.this, MainActivity.class));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				DD.d(TAG, "onFailur(), statusCode: "+statusCode +", responseString: "+responseString);
				startActivity(new Intent(RegistryActivity.this, MainActivity.class));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				DD.d(TAG, "onSuccess(), statusCode: "+statusCode+", response: "+response.toString());
				if (statusCode == 200)
				{
					parse(response);
				}
				else
				{
					startActivity(new Intent(RegistryActivity.this, MainActivity.class));
				}
			}
			
		});
	}
	
	private void parse(JSONObject response)
	{
		DD.d(TAG, "parse(), response: " + response);
		// Login state is saved only when the code is 0 and both token and sessionId are non-empty.
		// Otherwise the main screen opens without a saved login.
		int code = response.optInt("resultCode", -1);
		JSONObject data = response.optJSONObject("resultData");
		if (code == 0 && data != null)
		{
			String token = data.optString("token");
			String sessionId = data.optString("sessionId");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(sessionId))
			{
				PrefUtils.setToken(token);
				PrefUtils.setSessionId(sessionId);
				PrefUtils.setIsLogin(true);
			}
		}
		startActivity(new Intent(this, MainActivity.class));
	}
	
	private boolean checkFourthStep(String nickname, String born)
	{
		boolean result = false;
		// TextUtils.isEmpty treats the null born (no date picked yet) as empty.
		if (TextUtils.isEmpty(nickname)||TextUtils.isEmpty(born))
		{
			TT.show(this, "昵称或出生日期不能为空");
		}
		else
		{
			// check nickname contains space
			if (nickname.contains(" "))
			{
				TT.show(this, "昵称不能包含空格");
			}
			else
				result = true;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results from all three requests are ignored, so the user stays on
		// the current step.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case REQUEST_CODE_PICK: // pick picture from gallery
				if (data != null)
				{
					Uri uri = data.getData();
					cutPicture(uri);
				}
				break;
			case REQUEST_CODE_CAPTURE: // pick picture from camera
				// The camera result carries no uri, so the crop gets captureUri, set when the
				// camera item was chosen.
				cutPicture(captureUri);
				break;
			case REQUEST_CODE_CUT: // return the cut picture
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					Bitmap bitmap = extras.getParcelable("data");
					if (bitmap != null)
					{
						// Set before the upload starts, so it records that a picture was picked
						// even if the upload later fails.
						hasPickupPic = true;
						// upload picture to server
						uploadHeadportrait(bitmap);
					}
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		// Step buttons call their handlers. The two gender taps set sex and swap the selected and
		// plain icons.
		switch (v.getId())
		{
		case R.id.btn_next_to_second:
			nextToSecond();
			break;
		case R.id.btn_resend:
			resend();
			break;
		case R.id.btn_next_to_third:
			nextToThird();
			break;
		case R.id.iv_add_head:
			pickOrCapture();
			break;
		case R.id.btn_next_to_fourth:
			nextToFourth();
			break;
		case R.id.iv_man:
			sex = MAN;
			ivMan.setImageResource(R.drawable.male_selected);
			ivWoman.setImageResource(R.drawable.female);
			break;
		case R.id.iv_woman:
			sex = WOMAN;
			ivWoman.setImageResource(R.drawable.female_selected);
			ivMan.setImageResource(R.drawable.male);
			break;
		case R.id.tv_born:
			pickDate();
			break;
		case R.id.btn_finish:
			regFinish();
			break;
		}
	}

}
