/*
 * Hosts the home screen: three content fragments switched by tabs, plus a right-hand drawer with
 * the user's avatar, nickname and links to other screens. On creation it starts the stats and push
 * SDKs, binds views in init(), wires listeners and shows the first tab in set(), then requests the
 * user's profile. Profile loading posts the stored session cookie, and a not-authorised reply
 * triggers one session refresh and one retry. The flags isFirstLoadUserData and
 * hasLoadUserDataSuccess let onStart retry a load that was tried but failed, and the success flag
 * also decides whether tapping the nickname opens login.
 */
package cn.fenretor.ifans;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenretor.ifans.module.interaction.InteractionFragment;
import cn.fenretor.ifans.module.show.ShowFragment;
import cn.fenretor.ifans.module.topic.TopicFragment;
import cn.fenretor.ifans.module.user.LoginActivity;
import cn.fenretor.ifans.module.user.MyAppointmentActivity;
import cn.fenretor.ifans.module.user.MyCircleActivity;
import cn.fenretor.ifans.module.user.MyCollectionActivity;
import cn.fenretor.ifans.module.user.NotificationActivity;
import cn.fenretor.ifans.module.user.PersonalDetailActivity;
import cn.fenretor.ifans.module.user.SettingActivity;
import cn.fenretor.ifans.util.DD;
import cn.fenretor.ifans.util.HttpUtils;
import cn.fenretor.ifans.util.PrefUtils;
import cn.fenretor.ifans.util.TT;
import cn.fenretor.ifans.view.CircleImageView;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 主页
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener
{
    private static final String TAG = "MainActivity";

    private DrawerLayout drawerLayout;
    /**
     * Signed-in user's id, -1 until a successful profile load sets it; static so it outlives this
     * instance, and it is passed as-is to the personal detail screen, which can therefore receive
     * -1.
     */
    public static int userId = -1;
    private String userHead;
    private String userGender;
    private String userNick;
    /**
     * True once a profile load returned the success code; it stops onStart from retrying and stops
     * a nickname tap from opening login.
     */
    private boolean hasLoadUserDataSuccess = false;

    private RelativeLayout rlRecommend, rlSelected, rlShare, rlPerson, rlHeadAndNick, rlNotification, rlCollection,
            rlAppointment, rlCircle, rlSetting;
    /**
     * 推荐、精选、秀的指示小粗线条 图片
     */
    private ImageView ivRecommendIndicator, ivSelectedIndicator, ivShareIndicator;
    /**
     * Tab indicators in tab order: slot i belongs to fragment key i + 1, which showFrag relies on
     * when it picks the visible one.
     */
    private ImageView[] arrIvIndicators;
    private FragmentManager fragManager;
    /**
     * 存放首页 碎片 的数组
     */
    private SparseArray<Fragment> sArrFrags;
    /**
     * Tab contents are keyed 1, 2 and 3 in sArrFrags, and each is added to the manager with its
     * decimal key as tag, so a recreated activity finds its restored fragments under the same tag.
     */
    private Fragment fragRecommend, fragSelected, fragShare;
    /** 推荐碎片 */
    private static final int FRAG_RECOMMEND = 1;
    /** 精选碎片 */
    private static final int FRAG_SELECTED = 2;
    /** 秀碎片 */
    private static final int FRAG_SHARE = 3;
    private TextView tvNick;
    private ImageView ivGender;
    /** 大的圆形头像 */
    private ImageView ivHeadBig;
    /** 小的圆形头像 */
    private ImageView ivHeadSmall;
    /** 侧滑出的通知提示小红点 */
    private ImageView ivRedDot1;
    /** 顶部的通知提示小红点 */
    private ImageView ivRedDot2;


    /**
     * 加载用户数据 (成功、未登陆、参数为空、参数错误、数据错误)
     */
    private static final int LOAD_USER_DATA_SUCCESS = 0, LOAD_USER_DATA_NOT_AUTH = 1, LOAD_USER_DATA_PARAM_NULL = 2, LOAD_USER_DATA_PARAM_ERROR = 3, LOAD_USER_DATA_ERROR = -1;
    /**
     * Stays true until the first reply arrives, either a network failure or an HTTP 200; onStart
     * retries only after it turns false, so when the user is not logged in it never turns false
     * and no retry happens.
     */
    private boolean isFirstLoadUserData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DD.d(TAG, "onCreate()");
        //集成内部统计工具
        initBaiduStatSdk();
        // 初始化个推SDK
        PushManager.getInstance().initialize(getApplicationContext());
        // Binding views must come before set(), which wires listeners and fragments through the
        // fields filled here; the profile request goes last because its reply writes into those
        // views.
        init();
        set();
        loadUserData(false);
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        DD.d(TAG, "onNewIntent()");
        // A new intent delivered to this existing instance triggers a fresh profile load, so the
        // drawer's user info can change without recreating the activity.
        loadUserData(false);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart()
    {
        DD.d(TAG, "onStart()");
        //根据是否提示最新推送消息 来决定显示还是隐藏 小红点
        if(MyGetuiReceiver.hasNewPushData == true)
        {
            ivRedDot1.setVisibility(View.VISIBLE);
            ivRedDot2.setVisibility(View.VISIBLE);
        }
        else
        {
            ivRedDot1.setVisibility(View.INVISIBLE);
            ivRedDot2.setVisibility(View.INVISIBLE);
        }
        //已尝试过加载但还没成功，就重新加载
        if(!isFirstLoadUserData && !hasLoadUserDataSuccess)
        {
            // Retries as a full load with isRedo false, so the one-time session refresh path is
            // available again on this attempt.
            loadUserData(false);
        }
        super.onStart();
    }

    /**
     * 集成内部统计工具
     */
    private void initBaiduStatSdk()
    {
        // Statistics settings: session timeout 1, no delay before sending logs, and an
        // interval-based send strategy with interval 1; debug logging follows BuildConfig.DEBUG,
        // which is false.
        StatService.setSessionTimeOut(1);
        //以启动的时间为发送延迟,单位：秒，取值[0,86400]
        StatService.setLogSenderDelayed(0);
        StatService.setSendLogStrategy(this, SendStrategyEnum.SET_TIME_INTERVAL,
                1, false);
        //控制日志输出
        StatService.setDebugOn(BuildConfig.DEBUG);
    }
    /**
     * 初始化控件
     */
    private void init()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.dl_container);
        rlRecommend = (RelativeLayout) findViewById(R.id.rl_recommend);
        rlSelected = (RelativeLayout) findViewById(R.id.rl_selected);
        rlShare = (RelativeLayout) findViewById(R.id.rl_share);
        rlPerson = (RelativeLayout) findViewById(R.id.rl_top_right);
        ivRecommendIndicator = (ImageView) findViewById(R.id.iv_recommend_indicator);
        ivSelectedIndicator = (ImageView) findViewById(R.id.iv_selected_indicator);
        ivShareIndicator = (ImageView) findViewById(R.id.iv_share_indicator);
        // Three slots, one per tab; set() fills them before its first switchFrag call, which is
        // why showFrag can index them safely.
        arrIvIndicators = new ImageView[3];
        fragManager = getSupportFragmentManager();
        sArrFrags = new SparseArray<>();
        //重建时沿用系统恢复的碎片，没有才新建
        fragRecommend = fragManager.findFragmentByTag(String.valueOf(FRAG_RECOMMEND));
        fragSelected = fragManager.findFragmentByTag(String.valueOf(FRAG_SELECTED));
        fragShare = fragManager.findFragmentByTag(String.valueOf(FRAG_SHARE));
        // A fragment absent from the manager, as on a first start, is created new here and only
        // added later by switchFrag when its tab is first chosen.
        if(fragRecommend == null) fragRecommend = new TopicFragment();
        if(fragSelected == null) fragSelected = new InteractionFragment();
        if(fragShare == null) fragShare = new ShowFragment();
        // Keys must match the tag numbers looked up above and the indicator order, because
        // switchFrag uses the key as the tag and showFrag maps key k to indicator slot k - 1.
        sArrFrags.put(FRAG_RECOMMEND, fragRecommend);
        sArrFrags.put(FRAG_SELECTED, fragSelected);
        sArrFrags.put(FRAG_SHARE, fragShare);

        rlHeadAndNick = (RelativeLayout) findViewById(R.id.rl_head_and_nick);
        rlNotification = (RelativeLayout) findViewById(R.id.rl_notification);
        rlCollection = (RelativeLayout) findViewById(R.id.rl_collection);
        rlAppointment = (RelativeLayout) findViewById(R.id.rl_appointment);
        rlCircle = (RelativeLayout) findViewById(R.id.rl_circle);
        rlSetting = (RelativeLayout) findViewById(R.id.rl_setting);
        tvNick = (TextView) findViewById(R.id.tv_nick);
        ivGender = (ImageView) findViewById(R.id.iv_gender);
        // Both avatars are found as CircleImageView but kept as ImageView, which is all Picasso
        // needs to load into them.
        ivHeadBig = (CircleImageView) findViewById(R.id.iv_head_big);
        ivHeadSmall = (CircleImageView) findViewById(R.id.iv_head_small);

        // onStart toggles both dots together from MyGetuiReceiver.hasNewPushData, so they match
        // after every onStart.
        ivRedDot1 = (ImageView) findViewById(R.id.iv_red_dot_1);
        ivRedDot2 = (ImageView) findViewById(R.id.iv_red_dot_2);
    }

    /**
     * 设置点击监听等各种初始化
     */
    private void set()
    {
        //锁定右侧抽屉
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        //给DrawerLayout添加缩放动画
        drawerLayout.setDrawerListener(new MyDrawerListener());

        arrIvIndicators[0] = ivRecommendIndicator;
        arrIvIndicators[1] = ivSelectedIndicator;
        arrIvIndicators[2] = ivShareIndicator;
        // Each of these eleven views routes to onClick below, which has a matching case for every
        // one of their ids.
        rlRecommend.setOnClickListener(this);
        rlSelected.setOnClickListener(this);
        rlShare.setOnClickListener(this);
        rlPerson.setOnClickListener(this);
        tvNick.setOnClickListener(this);
        rlHeadAndNick.setOnClickListener(this);
        rlNotification.setOnClickListener(this);
        rlCollection.setOnClickListener(this);
        rlAppointment.setOnClickListener(this);
        rlCircle.setOnClickListener(this);
        rlSetting.setOnClickListener(this);
        //默认跳转到推荐页面；重建时恢复的碎片都未隐藏，所以再隐藏其它的
        switchFrag(FRAG_RECOMMEND);
        // On a fresh start switchFrag adds and shows the recommend tab, so this call only repeats
        // the show; after recreation the restored recommend fragment is added and not hidden,
        // switchFrag does nothing, and this call is what hides the others and sets the indicator.
        showFrag(FRAG_RECOMMEND);
    }

    /**
     * 加载用户数据
     */
    private void loadUserData(final boolean isRedo)
    {
        DD.d(TAG, "loadUserData(), isRedo: " + isRedo);
        //没登陆过就不去加载用户数据了
        if(!PrefUtils.getIsLogin())
            return;
        // POSTs with no parameters; the user is identified only through the cookie built from the
        // stored session id.
        HttpUtils.sendHttpRequest(HttpUtils.METHOD_POST,
                Const.PATH_LOAD_USER_DATA,
                null,
                HttpUtils.getSessionIdCookie(PrefUtils.getSessionId()),
                new JsonHttpResponseHandler(Const.ENCODING)
                {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        DD.d(TAG, "onFailure(), statusCode: " + statusCode + ", errorResponse: " + errorResponse);
                        TT.show(MainActivity.this, "连接失败，请检查网络");
                        // Marks that an attempt happened so the next onStart retries;
                        // hasLoadUserDataSuccess stays false.
                        isFirstLoadUserData = false;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        // A success callback with any status other than 200 does nothing and
                        // leaves isFirstLoadUserData unchanged, so onStart will not retry after
                        // it.
                        if(statusCode == 200)
                        {
                            //解析响应，根据resultCode来决定
                            parseLoadUserDataResponse(response, isRedo);
                            isFirstLoadUserData = false;
                        }
                    }
                });
    }

    /**
     * 根据不同的resultCode 进行响应的业务逻辑处理
     * @param response 请求返回的结果
     * @param isRedo 是否是刷新session之后再来重新请求一次
     */
    private void parseLoadUserDataResponse(JSONObject response, boolean isRedo)
    {
        DD.d(TAG, "parseLoadUserDataResponse(), response: " + response + ", isRedo: " + isRedo);
        // A reply lacking resultCode defaults to -1 and lands in the data-error case; any code
        // other than 0, 1, 2, 3 or -1 matches no case and produces no message.
        int code = response.optInt(Const.RESULT_CODE, LOAD_USER_DATA_ERROR);
        // Null when the reply has no resultData object; only the success branch uses it.
        JSONObject data = response.optJSONObject(Const.RESULT_DATA);
        switch(code)
        {
            case LOAD_USER_DATA_SUCCESS: //加载成功
                hasLoadUserDataSuccess = true;
                getUserDataAndSetView(data);
                break;
            // The retry passes isRedo true, so a second not-authorised reply ends here without
            // another refresh, limiting each load to one session refresh.
            case LOAD_USER_DATA_NOT_AUTH: //未登陆
                if(isRedo == false) //只有第一次来，才去刷新session
                    authToRedoLoadUserData();
                break;
            case LOAD_USER_DATA_PARAM_NULL: //参数为空
                TT.show(this, "参数为空");
                break;
            case LOAD_USER_DATA_PARAM_ERROR: //参数错误
                TT.show(this, "参数错误");
                break;
            case LOAD_USER_DATA_ERROR: //数据错误
                TT.show(this, "数据错误");
                break;
        }
    }

    /**
     * 获取用户信息，并设置View
     * @param data 随响应返回的 data数据
     */
    private void getUserDataAndSetView(JSONObject data)
    {
        DD.d(TAG, "getUserDataAndSetView(), data: " + data);
        // optInt yields 0 and optString an empty string for a missing key, so an incomplete
        // payload fills the fields with those defaults instead of throwing.
        userId = data.optInt("user_id");
        userNick = data.optString("user_name");
        userGender = data.optString("user_gender");
        userHead = data.optString("user_head");
        tvNick.setText(userNick);
        // Only the exact value f selects the female icon; any other value, including an empty one,
        // shows the male icon.
        if("f".equals(userGender))
            ivGender.setImageResource(R.drawable.female);
        else
            ivGender.setImageResource(R.drawable.male);
        // An empty URL skips loading and both avatars keep their current image; otherwise the same
        // URL is loaded into both.
        if(!TextUtils.isEmpty(userHead))
        {
            Picasso.with(this).load(userHead).into(ivHeadBig);
            Picasso.with(this).load(userHead).into(ivHeadSmall);
        }
    }

    /**
     *  尝试刷新session
     */
    private void authToRedoLoadUserData()
    {
        DD.d(TAG, "authToRedoLoadUserData()");
        // A failed refresh ends the chain with no message, leaving hasLoadUserDataSuccess false so
        // the next onStart tries again.
        MyApplication.refreshSession(new CommonCallback()
        {
            @Override
            public void onComplete(boolean isSuccess)
            {
                if(isSuccess)
                    loadUserData(true);
            }
        });
    }

    /**
     * 切换 fragment
     */
    private void switchFrag(int fragIndex)
    {
        // Three cases: not yet added, so it is added to fl_content with its key as tag and then
        // shown; added but hidden, so it is only shown; already visible, so nothing happens and
        // the indicators stay as they are.
        Fragment frag = sArrFrags.get(fragIndex);
        //获取到frag后，如果还没加载进入 或 已加载  但是 还没显示
        if(!frag.isAdded() || frag.isHidden())
        {
            //如果已经是添加进入的 frag,就直接显示。否则，就先添加加入，再显示
            if(frag.isAdded()) showFrag(fragIndex);
            else
            {
                // commitAllowingStateLoss lets this run even after the activity state was saved,
                // at the cost that such a change can be lost when state is restored.
                fragManager.beginTransaction().add(R.id.fl_content, frag, String.valueOf(fragIndex)).commitAllowingStateLoss();
                showFrag(fragIndex);
            }
        }

    }

    /**
     * 显示某个frag，其它frag隐藏
     */
    private void showFrag(int fragIndex)
    {
        // Walks the keys from last to first, each show or hide in its own transaction; for example
        // with key 2 it hides 3 if added, shows 2, hides 1 if added, then makes indicator slot 1
        // the only visible one.
        for(int i = sArrFrags.size() - 1; i >= 0; i--)
        {
            int index = sArrFrags.keyAt(i);
            Fragment frag = sArrFrags.get(index);
            if(index == fragIndex)
                fragManager.beginTransaction().show(frag).commitAllowingStateLoss();
             else if(frag.isAdded())//如果是被添加进来的，就隐藏
                fragManager.beginTransaction().hide(frag).commitAllowingStateLoss();
        }
        //只显示当前页对应的指示器，其余设置为 INVISIBLE
        for(int i = 0; i < arrIvIndicators.length; i++)
            if(i + 1 == fragIndex) arrIvIndicators[i].setVisibility(View.VISIBLE);
            else
                arrIvIndicators[i].setVisibility(View.INVISIBLE);
    }

    /**
     * 开启侧边栏
     */
    private void openSideBar()
    {
        // Opens the right drawer programmatically; its lock mode stops swipes from opening it
        // while it is closed.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }


    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.rl_recommend:
                switchFrag(FRAG_RECOMMEND);
                break;
            case R.id.rl_selected:
                switchFrag(FRAG_SELECTED);
                break;
            case R.id.rl_share:
                switchFrag(FRAG_SHARE);
                break;
            case R.id.rl_top_right:
                openSideBar();
                break;
            case R.id.rl_head_and_nick:
                Intent intent = new Intent();
                // Passes the static userId, which is still -1 if no profile has loaded.
                intent.putExtra("userId", userId);
                intent.setClass(this, PersonalDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_nick:
                // Login opens only while no profile has loaded successfully; after a successful
                // load this tap does nothing.
                if (!hasLoadUserDataSuccess)
                    startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.rl_notification: //跳转到通知界面
                //清除新推送消息的提示状态
                MyGetuiReceiver.hasNewPushData = false;
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case R.id.rl_collection:
                startActivity(new Intent(MainActivity.this, MyCollectionActivity.class));
                break;
            case R.id.rl_appointment:
                startActivity(new Intent(MainActivity.this, MyAppointmentActivity.class));
                break;
            case R.id.rl_circle:
                startActivity(new Intent(MainActivity.this, MyCircleActivity.class));
                break;
            case R.id.rl_setting: //跳转到设置界面
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                break;
        }
    }

    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always shows the hint.
     */
    long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two presses within 2000 ms exit: a press at t shows the hint and stores t, a press
            // at t + 1500 finishes, and a press at t + 2500 shows the hint again and restarts the
            // window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Back is consumed in both branches so the default back handling never runs; other
            // keys fall through to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 给DrawerLayout添加缩放动画
     */
    private class MyDrawerListener implements DrawerLayout.DrawerListener
    {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
            //得到负责显示主页面的ViewGroup
            View viewMain = drawerLayout.getChildAt(0);
            View mMenu = drawerView;
            // slideOffset runs from 0 when closed to 1 when open, and rightScale maps it linearly
            // from 1.0 down to 0.8; for example offset 0.5 gives scale 0.5 and rightScale 0.9.
            float scale = 1- slideOffset;
            float rightScale = 0.8f + scale * 0.2f;//主内容最小缩放到0.8
            //手动位移
            ViewHelper.setTranslationX(viewMain, -mMenu.getMeasuredWidth() * slideOffset);
            //设置X轴的缩放中心
            ViewHelper.setPivotX(viewMain, viewMain.getMeasuredWidth());
            //设置Y轴的缩放中心
            ViewHelper.setPivotY(viewMain, viewMain.getMeasuredHeight()/2);
            viewMain.invalidate();
            // With the pivot at the right edge and vertical middle, the content shrinks toward the
            // drawer's side while the translation moves it left by the drawer's visible width,
            // e.g. a 300 px drawer at offset 0.5 shifts the content 150 px.
            ViewHelper.setScaleX(viewMain, rightScale);
            ViewHelper.setScaleY(viewMain, rightScale);

        }

        /**
         * Unlocking while open lets the user swipe the drawer closed; onDrawerClosed locks it
         * again, so swipes can never open it.
         */
        @Override
        public void onDrawerOpened(View drawerView)
        {
            //解锁右侧抽屉
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
            //锁定右侧抽屉
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }

        /**
         * No state changes are handled; onDrawerSlide alone drives the animation.
         */
        @Override
        public void onDrawerStateChanged(int newState)
        {

        }
    }
}
