/*
 * Central constants for talking to the server: every endpoint URL is built once by passing a
 * relative path to getFullPath, which prefixes the shared base address, and the remaining
 * constants name the JSON reply keys, text encoding, input patterns, app id and pull-to-refresh
 * colours that screens share. The base address and its parts are literal-only constant
 * expressions, while each endpoint string comes from a method call. Endpoints are therefore
 * computed when the class is initialised rather than inlined by the compiler, and all callers read
 * the same fully built URLs.
 */
package cn.fenretor.ifans;

/**
 * Holds only static members; the endpoint fields are grouped by the server module named in the
 * first path segment, such as user, news, recommend, select, community and share, so a new
 * endpoint belongs beside the others of its module.
 */
public class Const
{
    /* 协议头 */
    public static final String PROTOCOL =  "https";
    /* 域名 */
    public static final String HOST = "server.example";
    /* 端口号 */
    public static final String PORT = "8080";
    /* 工程名 */
    public static final String PROJECT_NAME = "Ifans_Server";
    /* 路径父级 */
    public static final String PATH_PARENT = PROTOCOL + "://" + HOST + ":" + PORT + "/" + PROJECT_NAME;

    /* 刷新会话 */
    public static final String PATH_REFRESH_SESSION = getFullPath("/user/RefreshSession.do");
    /* 登录 */
    public static final String PATH_LOGIN = getFullPath("/user/Login.do");
    /* 退出登录 */
    public static final String PATH_LOGOUT = getFullPath("/user/LogOut.do");
    /* 校验手机号码可用性 */
    public static final String PATH_CHECK_PHONE = getFullPath("/user/CheckPhoneNum.do");
    /* 校验短信验证码 */
    public static final String PATH_SMS_VERIFY = getFullPath("/user/SMSVerify.do");
    /* 注册 */
    public static final String PATH_REGISTER = getFullPath("/user/Regist.do");
    /* 加载用户数据 */
    public static final String PATH_LOAD_USER_DATA = getFullPath("/user/LoadUserInfo.do");
    /* 加载other用户数据 */
    public static final String PATH_LOAD_PERSON_DATA = getFullPath("/user/LoadOtherUserInfo.do");
    /* 加载other用户发布的秀图片列表 */
    public static final String PATH_LOAD_PERSON_PUBLISHED_IMAGES = getFullPath("/user/RefreshUserSharesList.do");
    /* 重置密码 */
    public static final String PATH_RESET_PASSWORD = getFullPath("/user/ForgotPassword.do");
    /* 更新密码 */
    public static final String PATH_UPDATE_PASSWORD = getFullPath("/user/ChangePassword.do");
    /* 用户反馈 */
    public static final String PATH_USER_FEEDBACK = getFullPath("/user/UserFeedBack.do");
    /* 刷新我的收藏列表 */
    public static final String PATH_REFRESH_COLLECTION = getFullPath("/user/RefreshUserFavouritesList.do");
    /* 刷新我的圈子列表 */
    public static final String PATH_REFRESH_CIRCLE = getFullPath("/user/RefreshUserCommunitysList.do");
    /* 更多我的圈子列表 */
    public static final String PATH_LOAD_MORE_CIRCLE = getFullPath("/user/LoadMoreUserCommunitysList.do");
    /* 更多我的收藏列表 */
    public static final String PATH_LOAD_MORE_COLLECTION = getFullPath("/user/LoadMoreUserFavouritesList.do");
    /* 提交推送clientId */
    public static final String PATH_SUBMIT_CID = getFullPath("/user/SubmitCId.do");
    /* 刷新我的约列表 */
    public static final String PATH_REFRESH_MY_APPOINTMENT = getFullPath("/user/RefreshUserSelectsList.do");
    /* 更多我的约列表 */
    public static final String PATH_LOAD_MORE_MY_APPOINTMENT = getFullPath("/user/LoadMoreUserSelectsList.do");
    /* 加载我的约详情 */
    public static final String PATH_LOAD_ORDER_DETAIL = getFullPath("/user/LoadSelectOrder.do");

    /* 刷新首页列表 */
    public static final String PATH_REFRESH_NEWS_LIST = getFullPath("/news/RefreshNewsList.do");
    /* 更多首页列表 */
    public static final String PATH_LOAD_MORE_NEWS_LIST = getFullPath("/news/LoadMoreNewsList.do");
    /* 更多资讯评论列表 */
    public static final String PATH_LOAD_MORE_NEWS_COMMENT_LIST = getFullPath("/news/LoadMoreNewsCommentList.do");
    /* 刷新推荐列表 */
    public static final String PATH_REFRESH_RECOMMEND_LIST = getFullPath("/recommend/RefreshRecommendsList.do");
    /* 更多推荐列表 */
    public static final String PATH_LOAD_MORE_RECOMMEND_LIST = getFullPath("/recommend/LoadMoreRecommendsList.do");
    /* 加载资讯详情 */
    public static final String PATH_LOAD_INFORMATION_DETAIL = getFullPath("/news/LoadNews.do");
    /* 收藏或取消收藏资讯 */
    public static final String PATH_SWITCH_COLLECT_INFORMATION = getFullPath("/news/AddNewsFavourite.do");
    /* 加载推荐详情 */
    public static final String PATH_LOAD_RECOMMEND_DETAIL = getFullPath("/recommend/LoadRecommend.do");
    /* 收藏或取消收藏推荐 */
    public static final String PATH_SWITCH_COLLECT_RECOMMEND = getFullPath("/recommend/AddRecommendFavorite.do");
    /* 点赞或取消点赞推荐 */
    public static final String PATH_GREAT_RECOMMEND = getFullPath("/recommend/LikeRecommend.do");
    /* 刷新资讯评论列表 */
    public static final String PATH_LOAD_NEWS_COMMENT = getFullPath("/news/RefreshNewsCommentList.do");
    /* 添加资讯评论 */
    public static final String PATH_SEND_NEWS_COMMENT = getFullPath("/news/AddNewsComment.do");

    /* 刷新活动列表 */
    public static final String PATH_REFRESH_ACTIVITY = getFullPath("/select/RefreshSelectsList.do");
    /* 更多活动列表 */
    public static final String PATH_LOAD_MORE_ACTIVITY = getFullPath("/select/LoadMoreSelectsList.do");
    /* 加载活动详情 */
    public static final String PATH_LOAD_ACTIVITY_DETAIL = getFullPath("/select/LoadSelect.do");
    /* 获取支付信息 */
    public static final String PATH_GET_PAY_INFO = getFullPath("/select/GetPayInfo.do");
    /* 提交订单信息 */
    public static final String PATH_SUBMIT_ORDER_INFO = getFullPath("/select/GenerateOrder.do");
    /* 加载轮播活动 */
    public static final String PATH_LOAD_ACTIVITY_ADS = getFullPath("/select/LoadSelectAdsList.do");

    /* 刷新问列表 */
    public static final String PATH_REFRESH_ASK_LIST = getFullPath("/community/RefreshCommunitysList.do");
    /* 更多问列表 */
    public static final String PATH_LOAD_MORE_ASK_LIST = getFullPath("/community/LoadMoreCommunitysList.do");
    /* 发布问 */
    public static final String PATH_PUBLISH_ASK = getFullPath("/community/AddCommunity.do");
    /* 刷新提问详情 */
    public static final String PATH_REFRESH_REQUEST_DETAIL = getFullPath("/community/LoadCommunity.do");
    /* 刷新提问详情评论列表 */
    public static final String PATH_REFRESH_REQUESTION_DETAIL_COMMENTS_LIST = getFullPath("/community/RefreshCommentsList.do");
    /* 添加提问评论 */
    public static final String PATH_REQUEST_DETAIL_COMMENT = getFullPath("/community/AddComment.do");
    /* 提问举报 */
    public static final String PATH_REPORT = getFullPath("/community/CommunityReport.do");

    /* 刷新秀列表 */
    public static final String PATH_REFRESH_SHARE_LIST = getFullPath("/share/RefreshSharesList.do");
    /* 更多秀列表 */
    public static final String PATH_LOAD_MORE_SHARE_LIST = getFullPath("share/LoadMoreSharesList.do");
    /* 加载秀详情 */
    public static final String PATH_LOAD_SHARE_DETAIL = getFullPath("/share/LoadShare.do");
    /* 刷新秀评论列表 */
    public static final String PATH_REFRESH_SHARE_COMMENT_LIST = getFullPath("/share/RefreshShareCommentsList.do");
    /* 加载更多秀评论列表 */
    public static final String PATH_LOAD_MORE_SHARE_COMMENT_LIST = getFullPath("/share/LoadMoreShareCommentsList.do");
    /* 发布秀评论 */
    public static final String PATH_PUBLISH_SHARE_COMMENT = getFullPath("/share/AddShareComment.do");
    /* 秀点赞 */
    public static final String PATH_SHARE_DETAIL_PRAISE = getFullPath("/share/LikeShare.do");
    /* 取消秀点赞 */
    public static final String PATH_SHARE_DETAIL_CANCEL_PRAISE = getFullPath("/share/RemoveLikeShare.do");
    /* 获取秀上传证书 */
    public static final String PATH_GET_SHARE_TOKEN = getFullPath("/share/GetShareToken.do");

    /**
     * Charset name handed to response handlers so reply bodies are decoded as UTF-8; MainActivity
     * passes it to JsonHttpResponseHandler.
     */
    public static final String ENCODING = "utf-8";
    /**
     * Key of the integer status in a JSON reply; MainActivity reads it with a default of -1, so a
     * reply lacking it is treated as a data error, and 0 means success for the user-data request.
     */
    public static final String RESULT_CODE = "resultCode";
    /**
     * Key of the human-readable message that accompanies the status code in a reply.
     */
    public static final String RESULT_DESC = "resultDesc";
    /**
     * Key of the payload object in a reply; MainActivity reads the user's id, name, gender and
     * avatar URL from it.
     */
    public static final String RESULT_DATA = "resultData";
    /* 用户名校验。手机号正则 */
    public static final String PATTERN_USERNAME = "^(1)\\d{10}$";
    /* 密码校验*/
    public static final String PATTERN_PASSWORD = "\\w{8,18}";


    /* 微信appId */
    public static final String WX_API_ID = "YOUR_WX_APP_ID";
    /**
     * 获得完整路径
     */
    private static String getFullPath(String path)
    {
        return Const.PATH_PARENT + "/" + path;
    }

    /* 下拉刷新颜色 */
    public static final int REFRESH_COLOR_1 = android.R.color.holo_red_light;
    /**
     * These are ids from android.R.color, so they name framework colour resources rather than hold
     * ARGB values; four are provided so a pull-to-refresh spinner can cycle through them.
     */
    public static final int REFRESH_COLOR_2 = android.R.color.holo_green_light;
    public static final int REFRESH_COLOR_3 = android.R.color.holo_blue_light;
    public static final int REFRESH_COLOR_4 = android.R.color.holo_purple;
}
