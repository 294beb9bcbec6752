/*
 * Replacement of the app's backend (the server behind https://server.example:8080/Ifans_Server/, which is
 * not in this repository and can't be had), for the tests and the start command. See Backend.
 * This part: the photo wall under /share (shares, likes, comments, publishing through the upload service)
 * and the personal lists under /user (another user's info and photos, my circle questions).
 */
package backend;

import static backend.Backend.fail;
import static backend.Backend.ok;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowApi
{
    /** A shared photo. */
    public static class Share
    {
        public int id;
        public User user;
        public String photo;
        public String contents;
        public long time;
        /** ids of the users who like it */
        public final Set<Integer> likes = new HashSet<>();
    }

    /** A comment on a share, or a reply to a user when replyTo is set. */
    public static class Comment
    {
        public int id;
        public int share;
        public User user;
        public User replyTo;
        public String comment;
        public long time;
    }

    private final Backend b;
    /** Seeded from data.json "shares", added to by uploads with a share token. */
    public final List<Share> shares = new ArrayList<>();
    /** Seeded from data.json "shareComments", added to by AddShareComment.do. */
    public final List<Comment> comments = new ArrayList<>();
    private long lastTime;

    ShowApi(Backend b) throws IOException
    {
        this.b = b;
        try
        {
            long now = System.currentTimeMillis();
            JSONArray seed = b.data.getJSONArray("shares");
            for (int i = 0; i < seed.length(); i++)
            {
                JSONObject o = seed.getJSONObject(i);
                Share s = new Share();
                s.id = o.getInt("id");
                s.user = b.users.get(o.getInt("user"));
                s.photo = Backend.imgUrl(o.getString("photo"));
                s.contents = o.getString("contents");
                s.time = now - o.getLong("minutesAgo") * 60000;
                JSONArray likes = o.getJSONArray("likes");
                for (int j = 0; j < likes.length(); j++)
                    s.likes.add(likes.getInt(j));
                shares.add(s);
            }
            seed = b.data.getJSONArray("shareComments");
            for (int i = 0; i < seed.length(); i++)
            {
                JSONObject o = seed.getJSONObject(i);
                Comment c = new Comment();
                c.id = o.getInt("id");
                c.share = o.getInt("share");
                c.user = b.users.get(o.getInt("user"));
                c.replyTo = o.has("replyTo") ? b.users.get(o.getInt("replyTo")) : null;
                c.comment = o.getString("comment");
                c.time = now - o.getLong("minutesAgo") * 60000;
                comments.add(c);
            }
        }
        catch (JSONException e)
        {
            throw new IOException("data.json: " + e.getMessage(), e);
        }
        b.route("/share/RefreshSharesList.do", this::sharesList);
        b.route("/share/LoadMoreSharesList.do", this::sharesList);
        b.route("/share/LoadShare.do", this::loadShare);
        b.route("/share/RefreshShareCommentsList.do", this::commentsList);
        b.route("/share/LoadMoreShareCommentsList.do", this::commentsList);
        b.route("/share/AddShareComment.do", this::addComment);
        b.route("/share/LikeShare.do", r -> like(r, true));
        b.route("/share/RemoveLikeShare.do", r -> like(r, false));
        b.route("/share/GetShareToken.do", this::getShareToken);
        b.route("/user/LoadOtherUserInfo.do", this::loadOtherUserInfo);
        b.route("/user/RefreshUserSharesList.do", this::userSharesList);
        b.route("/user/RefreshUserCommunitysList.do", this::userCommunitysList);
        b.route("/user/LoadMoreUserCommunitysList.do", this::userCommunitysList);
    }

    /** Now, but later than any time handed out before: the app's refresh keeps only strictly newer items. */
    private long now()
    {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Share share(String id)
    {
        int n = Integer.parseInt(id);
        for (Share s : shares)
        {
            if (s.id == n)
                return s;
        }
        return null;
    }

    /** The newest shares, or those older than timestamp (load more). */
    private JSONObject sharesList(Request r) throws Exception
    {
        return ok(Backend.page(r, shares, s -> s.time, s -> {
            JSONObject o = new JSONObject();
            o.put("s_id", s.id);
            o.put("s_create_time", s.time);
            o.put("s_photo", s.photo);
            o.put("s_like_num", s.likes.size());
            return o;
        }));
    }

    private JSONObject loadShare(Request r) throws Exception
    {
        if (r.missing("shareId"))
            return fail(1, "参数为空");
        Share s = share(r.param("shareId"));
        if (s == null)
            return fail(3, "没有数据");
        User u = r.user();
        JSONObject data = new JSONObject();
        data.put("s_share_url", s.photo);
        data.put("s_photo", s.photo);
        data.put("s_userhead", s.user.head);
        data.put("s_like_num", s.likes.size());
        data.put("s_like", u != null && s.likes.contains(u.id) ? 1 : 0);
        data.put("s_username", s.user.nickname);
        data.put("s_create_time", s.time);
        data.put("s_contents", s.contents);
        return ok(data);
    }

    /** The share's newest comments, or those older than timestamp (load more), newest first. */
    private JSONObject commentsList(Request r) throws Exception
    {
        if (r.missing("shareId"))
            return fail(1, "参数为空");
        Share s = share(r.param("shareId"));
        if (s == null)
            return fail(3, "没有数据");
        List<Comment> of = new ArrayList<>();
        for (Comment c : comments)
        {
            if (c.share == s.id)
                of.add(c);
        }
        return ok(Backend.page(r, of, c -> c.time, c -> {
            JSONObject o = new JSONObject();
            o.put("s_c_id", c.id);
            o.put("s_c_create_time", c.time);
            o.put("s_c_userhead", c.user.head);
            o.put("s_c_reply", c.replyTo == null ? 0 : 1);
            o.put("s_c_user", c.user.id);
            o.put("s_c_username", c.user.nickname);
            o.put("s_c_comment", c.comment);
            o.put("s_c_replyId", c.replyTo == null ? 0 : c.replyTo.id);
            o.put("s_c_replyername", c.replyTo == null ? "" : c.replyTo.nickname);
            return o;
        }));
    }

    private JSONObject addComment(Request r)
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("shareId", "comment"))
            return fail(2, "参数为空");
        Share s = share(r.param("shareId"));
        if (s == null)
            return fail(4, "没有数据");
        User replyTo = null;
        if (r.param("replyId") != null)
        {
            replyTo = b.users.get(Integer.parseInt(r.param("replyId")));
            if (replyTo == null)
                return fail(5, "回复的用户不存在");
            if (replyTo == u)
                return fail(6, "不能回复自己");
        }
        Comment c = new Comment();
        for (Comment other : comments)
            c.id = Math.max(c.id, other.id);
        c.id++;
        c.share = s.id;
        c.user = u;
        c.replyTo = replyTo;
        c.comment = r.param("comment");
        c.time = now();
        comments.add(c);
        return ok(null);
    }

    /** Likes (or unlikes) the share for the session's user; 5 if it already is (or isn't) liked. */
    private JSONObject like(Request r, boolean like)
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("shareId"))
            return fail(2, "参数为空");
        Share s = share(r.param("shareId"));
        if (s == null)
            return fail(4, "没有数据");
        boolean changed = like ? s.likes.add(u.id) : s.likes.remove(u.id);
        return changed ? ok(null) : fail(5, like ? "已经赞过" : "尚未赞过");
    }

    /** Issues an upload token; the upload with it adds the share (x:contents, the user, the stored image). */
    private JSONObject getShareToken(Request r) throws Exception
    {
        final User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        String key = "share_" + u.phone + "_" + Backend.newId().substring(0, 8);
        String token = b.uploadToken(key, (k, fields) -> {
            Share s = new Share();
            for (Share other : shares)
                s.id = Math.max(s.id, other.id);
            s.id++;
            s.user = u;
            s.photo = Backend.imgUrl(k);
            s.contents = fields.get("x:contents");
            s.time = now();
            shares.add(s);
        });
        JSONObject data = new JSONObject();
        data.put("token", token);
        data.put("key", key);
        data.put("phone", u.phone);
        return ok(data);
    }

    private JSONObject loadOtherUserInfo(Request r) throws Exception
    {
        if (r.missing("userId"))
            return fail(1, "参数为空");
        User u = b.users.get(Integer.parseInt(r.param("userId")));
        if (u == null)
            return fail(2, "参数错误");
        JSONObject data = new JSONObject();
        data.put("user_name", u.nickname);
        data.put("user_gender", u.gender);
        data.put("user_head", u.head);
        return ok(data);
    }

    /** The user's shares, newest first, at most count. */
    private JSONObject userSharesList(Request r) throws Exception
    {
        if (r.missing("userId"))
            return fail(2, "参数为空");
        int id = Integer.parseInt(r.param("userId"));
        List<Share> of = new ArrayList<>();
        for (Share s : shares)
        {
            if (s.user.id == id)
                of.add(s);
        }
        return ok(Backend.page(r, of, s -> s.time, s -> {
            JSONObject o = new JSONObject();
            o.put("s_id", s.id);
            o.put("s_photo", s.photo);
            return o;
        }));
    }

    /**
     * The questions the session's user asked (InteractionApi's), the newest count or those older than
     * timestamp (load more), each page oldest first: MyCircleActivity reverses every page it gets.
     */
    private JSONObject userCommunitysList(Request r) throws Exception
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        List<InteractionApi.Community> of = new ArrayList<>();
        for (InteractionApi.Community c : b.interaction.communitys)
        {
            if (c.user == u)
                of.add(c);
        }
        JSONArray page = Backend.page(r, of, c -> c.time, c -> {
            JSONObject o = b.interaction.communityJson(c);
            o.put("c_type", c.type);
            o.put("c_time", c.time);
            return o;
        });
        JSONArray oldestFirst = new JSONArray();
        for (int i = page.length() - 1; i >= 0; i--)
            oldestFirst.put(page.get(i));
        return ok(oldestFirst);
    }
}
