/*
 * Replacement of the app's backend (the server behind https://server.example:8080/Ifans_Server/, which is
 * not in this repository and can't be had), for the tests and the start command. See Backend.
 * This part: the account endpoints under /user.
 */
package backend;

import static backend.Backend.fail;
import static backend.Backend.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserApi
{
    private final Backend b;
    /** Accounts that passed SMSVerify.do and wait for Regist.do, by phone. */
    private final Map<String, User> pending = new HashMap<>();
    /** UserFeedBack.do entries: {user_id, type, contents, time}. */
    public final List<JSONObject> feedbacks = new ArrayList<>();
    /** Push client ids submitted without a live session. */
    public final List<String> anonymousCIds = new ArrayList<>();

    UserApi(Backend b)
    {
        this.b = b;
        b.route("/user/Login.do", this::login);
        b.route("/user/RefreshSession.do", this::refreshSession);
        b.route("/user/LogOut.do", this::logOut);
        b.route("/user/CheckPhoneNum.do", this::checkPhoneNum);
        b.route("/user/SMSVerify.do", this::smsVerify);
        b.route("/user/Regist.do", this::regist);
        b.route("/user/LoadUserInfo.do", this::loadUserInfo);
        b.route("/user/ForgotPassword.do", this::forgotPassword);
        b.route("/user/ChangePassword.do", this::changePassword);
        b.route("/user/UserFeedBack.do", this::userFeedBack);
        b.route("/user/SubmitCId.do", this::submitCId);
    }

    private JSONObject login(Request r) throws Exception
    {
        if (r.missing("u_phone", "u_password"))
            return fail(4, "参数错误");
        User u = b.userByPhone(r.param("u_phone"));
        if (u == null)
            return pending.containsKey(r.param("u_phone")) ? fail(2, "用户未验证") : fail(3, "用户不存在");
        if (!u.password.equals(r.param("u_password")))
            return fail(1, "密码错误");
        if (u.token == null)
            u.token = Backend.newId();
        JSONObject data = new JSONObject();
        data.put("token", u.token);
        data.put("sessionId", r.startSession(u));
        return ok(data);
    }

    private JSONObject refreshSession(Request r) throws Exception
    {
        if (r.missing("token"))
            return fail(2, "参数为空");
        for (User u : b.users.values())
        {
            if (r.param("token").equals(u.token))
            {
                JSONObject data = new JSONObject();
                data.put("sessionId", r.startSession(u));
                return ok(data);
            }
        }
        return fail(1, "token已过期");
    }

    /** Ends the session and the user's token, so the app can't refresh its way back in. */
    private JSONObject logOut(Request r)
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        u.token = null;
        r.endSession();
        return ok(null);
    }

    private JSONObject checkPhoneNum(Request r)
    {
        if (r.missing("u_phone"))
            return fail(2, "参数为空");
        return b.userByPhone(r.param("u_phone")) == null ? ok(null) : fail(1, "手机号已注册");
    }

    /** Checks the SMS code, keeps the pending account with its password and issues the avatar upload. */
    private JSONObject smsVerify(Request r) throws Exception
    {
        if (r.missing("appkey", "zone", "code", "u_phone", "u_password"))
            return fail(2, "参数为空");
        String phone = r.param("u_phone");
        if (b.userByPhone(phone) != null)
            return fail(3, "手机号已注册");
        if (!b.useSmsCode(r.param("appkey"), r.param("zone"), phone, r.param("code")))
            return fail(1, "验证码错误");
        final User u = new User();
        u.phone = phone;
        u.password = r.param("u_password");
        pending.put(phone, u);
        String key = "head_" + phone + "_" + Backend.newId().substring(0, 8);
        JSONObject data = new JSONObject();
        data.put("token", b.uploadToken(key, (k, fields) -> u.head = Backend.imgUrl(k)));
        data.put("key", key);
        return ok(data);
    }

    /** Completes the pending account of the phone, which has uploaded its avatar. */
    private JSONObject regist(Request r)
    {
        if (r.missing("u_phone", "u_nickname", "u_born", "u_gender"))
            return fail(2, "参数为空");
        User u = pending.get(r.param("u_phone"));
        if (u == null || u.head == null)
            return fail(1, "手机号未验证或头像未上传");
        u.nickname = r.param("u_nickname");
        u.born = r.param("u_born");
        u.gender = r.param("u_gender");
        pending.remove(u.phone);
        b.addUser(u);
        return ok(null);
    }

    private JSONObject loadUserInfo(Request r) throws Exception
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        JSONObject data = new JSONObject();
        data.put("user_id", u.id);
        data.put("user_name", u.nickname);
        data.put("user_gender", u.gender);
        data.put("user_head", u.head);
        return ok(data);
    }

    private JSONObject forgotPassword(Request r)
    {
        if (r.missing("appkey", "u_zone", "u_code", "u_phone", "newPassword"))
            return fail(2, "参数为空");
        User u = b.userByPhone(r.param("u_phone"));
        if (u == null)
            return fail(3, "用户不存在");
        if (!b.useSmsCode(r.param("appkey"), r.param("u_zone"), u.phone, r.param("u_code")))
            return fail(1, "验证码错误");
        u.password = r.param("newPassword");
        return ok(null);
    }

    private JSONObject changePassword(Request r)
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("lastPassword", "newPassword"))
            return fail(2, "参数为空");
        if (!u.password.equals(r.param("lastPassword")))
            return fail(4, "原始密码错误");
        u.password = r.param("newPassword");
        return ok(null);
    }

    private JSONObject userFeedBack(Request r) throws Exception
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("type", "contents"))
            return fail(2, "参数为空");
        int type = Integer.parseInt(r.param("type"));
        if (type < 1 || type > 4)
            return fail(3, "参数错误");
        JSONObject entry = new JSONObject();
        entry.put("user_id", u.id);
        entry.put("type", type);
        entry.put("contents", r.param("contents"));
        entry.put("time", System.currentTimeMillis());
        feedbacks.add(entry);
        return ok(null);
    }

    /** Keeps the push client id with the session's user, or as anonymous. */
    private JSONObject submitCId(Request r)
    {
        if (r.missing("cId"))
            return fail(2, "参数为空");
        User u = r.user();
        if (u != null)
            u.cId = r.param("cId");
        else
            anonymousCIds.add(r.param("cId"));
        return ok(null);
    }
}
