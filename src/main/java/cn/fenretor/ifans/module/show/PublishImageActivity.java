/*
 * Lets the user pick or photograph an image, crop it square, add text and publish both through a
 * Qiniu upload. onCreate first requests upload parameters (token, key, phone) from the server; a
 * not-auth reply refreshes the session and asks once more. Tapping the image opens a
 * pick-or-capture dialog; either result is handed to a crop activity whose returned bitmap is
 * stored, shown and marks a picture as chosen. publish needs text and that bitmap, writes the
 * bitmap as a PNG into the cache directory and uploads the file with the stored token and key; a
 * 200 reply sets RESULT_OK and finishes.
 */
package cn.fenretor.ifans.module.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.fenretor.ifans.CommonCallback;
import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PublishImageActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "PublishImageActivity";

    /**
     * resultCode values of the token request, matched in parseGetParamsResponse.
     */
    private static final int GET_TOKEN_SUCCESS = 0;
    private static final int GET_TOKEN_ERROR = -1;
    private static final int GET_TOKEN_NOT_AUTH = 1;

    /**
     * Pick and capture results both lead to a crop request; only the crop result sets bitmap.
     */
    private static final int REQUEST_CODE_PICK = 1;
    private static final int REQUEST_CODE_CAPTURE = 2;
    private static final int REQUEST_CODE_CUT = 3;

    private EditText etContent;
    private ImageView ivImage;
    private Button btnPublish;

    private AlertDialog.Builder builderPickOrCapture;
    private boolean uploadSuccess = false;

    /**
     * Filled only by a successful token reply; until then they are null and
     * uploadHeadportraitToQiniu shows a failure message instead of uploading.
     */
    private String token;
    private String key;
    private String phone;

    private Bitmap bitmap;
    private String content;

    /**
     * Becomes true only once a crop returns a non-null bitmap; publish will not upload before
     * that.
     */
    private boolean hasPickupPic = false;
    /** Where the camera puts the photo it takes. */
    private Uri captureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_image);

        init();
        // Parameters are requested at start so they are normally present before the user taps
        // publish.
        getParams(false);
    }

    private void init() {
        etContent = (EditText) findViewById(R.id.et_content);
        ivImage = (ImageView) findViewById(R.id.iv_image);
        btnPublish = (Button) findViewById(R.id.btn_publish);

        ivImage.setOnClickListener(this);
        btnPublish.setOnClickListener(this);

        initAlertBuilder();
    }

    private void getParams(final boolean isRedo) {
        DD.d(TAG, "getParams(), isRedo: " + isRedo);

        // The request has no body; the server identifies the user by the session cookie alone.
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST, Const.PATH_GET_SHARE_TOKEN, null,
                HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()), new JsonHttpResponseHandler("utf-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DD.d(TAG, "onSuccess(), statusCode: " + statusCode + ", response: " + response);
                        if (statusCode == 200) {
                            parseGetParamsResponse(response, isRedo);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        TT.show(PublishImageActivity.this, "连接错误");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        TT.show(PublishImageActivity.this, "连接错误");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        TT.show(PublishImageActivity.this, "连接错误");
                    }
                });
    }

    private void parseGetParamsResponse(JSONObject response, boolean isRedo) {
        DD.d(TAG, "parseGetParamsResponse(), response: " + response + ", isRedo: " + isRedo);
        // A missing or non-numeric resultCode reads as GET_TOKEN_ERROR; a code outside -1..1 does
        // nothing.
        int code = response.optInt("resultCode", GET_TOKEN_ERROR);
        JSONObject data = response.optJSONObject("resultData");
        switch (code) {
            case GET_TOKEN_ERROR:
                TT.show(this, "数据错误");
                break;
            case GET_TOKEN_SUCCESS:
                // optString returns an empty string for a missing field, which the emptiness check
                // before upload then rejects.
                token = data.optString("token");
                key = data.optString("key");
                phone = data.optString("phone");

                break;
            case GET_TOKEN_NOT_AUTH:
                // A not-auth reply after a refresh means the refresh did not help, so the user
                // must log in.
                if (isRedo) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    authToRedoGetParams();
                }
                break;
        }
    }

    private void authToRedoGetParams() {
        DD.d(TAG, "authToRedoGetParams()");
        // On refresh success the parameters are requested again with isRedo true; on failure
        // LoginActivity opens.
        MyApplication.refreshSession(new CommonCallback() {
            @Override
            public void onComplete(boolean isSuccess) {
                if (isSuccess) {
                    getParams(true);
                } else {
                    startActivity(new Intent(PublishImageActivity.this, LoginActivity.class));
                }
            }
        });
    }

    private void initAlertBuilder() {
        // Item order in R.array.pick_or_capture must match the switch: index 0 picks from the
        // gallery, index 1 opens the camera.
        builderPickOrCapture = new AlertDialog.Builder(this)
                .setItems(getResources().getStringArray(R.array.pick_or_capture), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // 选择图片
                                Intent intentPick = new Intent();
                                intentPick.setAction(Intent.ACTION_PICK);
                                intentPick.setType("image/*");
                                // The chosen image's Uri comes back through data.getData() in
                                // onActivityResult.
                                startActivityForResult(intentPick, REQUEST_CODE_PICK);
                                break;
                            case 1:
                                // 拍照
                                Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // 照片存到相册里新建的一项，相机返回的结果里没有 uri
                                captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                                intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                                // captureUri is kept in a field because the camera result does not
                                // carry it, and onActivityResult reads it from there.
                                startActivityForResult(intentCapture, REQUEST_CODE_CAPTURE);
                                break;
                        }
                    }
                });
    }

    private void pickOrCapture() {
        // show() returns the AlertDialog, which is then set to close on a touch outside.
        builderPickOrCapture.show().setCanceledOnTouchOutside(true);
    }

    private void cutPicture(Uri uri) {
        // Crop request asking for a 1:1 area scaled to 750 by 750; return-data true makes the crop
        // activity put the bitmap in the result extras under "data".
        Intent intentCut = new Intent("com.android.camera.action.CROP");
        intentCut.setDataAndType(uri, "image/*");
        intentCut.putExtra("crop", "true");
        intentCut.putExtra("aspectX", 1);
        intentCut.putExtra("aspectY", 1);
        intentCut.putExtra("outputX", 750);
        intentCut.putExtra("outputY", 750);
        intentCut.putExtra("return-data", true);
        startActivityForResult(intentCut, REQUEST_CODE_CUT);
    }

    /**
     * 上传头像
     */
    private void uploadHeadportrait(Bitmap bitmap) {
        DD.d(TAG, "uploadHeadportrait(), bitmap: " + bitmap);
        // Bitmap goes to a cache file first because the upload call takes a file path, then it is
        // sent with the token and key from getParams.
        String path = cacheHeadportrait(bitmap);
        uploadHeadportraitToQiniu(path, token, key);
    }

    private void uploadHeadportraitToQiniu(String path, String token, String key) {
        DD.d(TAG, "uploadHeadportraitToQiniu(), path: " + path + ", key: " + key);
        // Path, token and key must all be non-empty; otherwise no upload starts and only the
        // failure message shows.
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(key)) {
            // 开始异步任务, 上传头像
            UploadManager uploadManager = new UploadManager();
            // Keys prefixed "x:" travel with the upload as custom parameters: phone, fixed type
            // "1", key and the text taken in publish.
            HashMap<String, String> params = new HashMap<>();
            DD.d(TAG, "phone: " + phone + ", key: " + key);
            params.put("x:phone", phone);
            params.put("x:type", "1");
            params.put("x:key", key);
            params.put("x:contents", content);
            uploadManager.put(path, key, token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    DD.d(TAG, "uploadHeadportraitToQiniu() -> complete()");
                    DD.d(TAG, "info: " + info);
                    DD.d(TAG, "response: " + response);
                    // Only status 200 counts as published; any other status leaves the screen open
                    // so the user can try again.
                    if (info.statusCode == 200) {
                        uploadSuccess = true;
                        onUploadSuccess();
                    } else {
                        TT.show(PublishImageActivity.this, "发布失败，请重试");
                    }
                }
            }, new UploadOptions(params, null, false, null, null));
        } else {
            TT.show(this, "发布失败，请重试");
        }
    }

    private void onUploadSuccess() {
        DD.d(TAG, "onUploadSuccess()");
        TT.show(this, "发布成功");
        // RESULT_OK tells the starting activity that the post went through.
        setResult(RESULT_OK);
        this.finish();
    }

    private String cacheHeadportrait(Bitmap bitmap) {
        // Builds <cacheDir>/iFans/<current millis>, e.g. <cacheDir>/iFans/123456, so each call
        // normally gets a new file.
        String path = getCacheDir() + File.separator
                + "iFans" + File.separator
                + System.currentTimeMillis();
        DD.d(TAG, "path: " + path);
        File file = new File(path);
        DD.d(TAG, "saveHeadportraitToLocal() -> file.path: " + file.getPath()
                + ", file.absPath: " + file.getAbsolutePath());
        try {
            // The iFans directory is created on first use before the file inside it.
            if (!file.getParentFile().exists()) {
                DD.d(TAG, "dir not exits");
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                DD.d(TAG, "file not exits");
                file.createNewFile();
            }
            DD.d(TAG, "file is a dir?: " + file.isDirectory());
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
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

    private void publish() {
        DD.d(TAG, "publish()");
        // Kept in a field because uploadHeadportraitToQiniu reads it for the "x:contents"
        // parameter.
        content = etContent.getText().toString();
        if (TextUtils.isEmpty(content)) {
            TT.show(this, "内容不能为空");
        } else if (!hasPickupPic) {
            TT.show(this, "请选择图片");
        } else {
            uploadHeadportrait(bitmap);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results change nothing, so an earlier picture stays selected.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK:
                    if (data != null) {
                        Uri uri = data.getData();
                        cutPicture(uri);
                    }
                    break;
                case REQUEST_CODE_CAPTURE:
                    // Camera results carry no Uri, so the one created when the camera was launched
                    // is cropped.
                    cutPicture(captureUri);
                    break;
                case REQUEST_CODE_CUT:
                    // The cropped image comes back as a Parcelable bitmap because the crop request
                    // set return-data.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        bitmap = extras.getParcelable("data");
                        if (bitmap != null) {
                            hasPickupPic = true;
                            ivImage.setImageBitmap(bitmap);
                            DD.d(TAG, "bitmap.width: " + bitmap.getWidth() + ", bitmap.height: " + bitmap.getHeight());
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener; the view id picks publishing or picture
        // selection.
        switch (v.getId()) {
            case R.id.btn_publish:
                publish();
                break;
            case R.id.iv_image:
                pickOrCapture();
                break;
        }
    }
}
