/*
 * Replacement of the app's backend (the server behind https://server.example:8080/Ifans_Server/, which is
 * not in this repository and can't be had), for the tests and the start command. See Backend.
 * This part: the activities under /select (ads, lists, detail, paying and orders), the question circles
 * under /community, the user's orders under /user and the ad and activity web pages under /page.
 */
package backend;

import static backend.Backend.fail;
import static backend.Backend.ok;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionApi
{
    /** An activity (a "select") of one of the six categories. */
    public static class Select
    {
        public int id;
        public int type;
        public String name;
        public String host;
        public String location;
        public double latitude;
        public double longitude;
        public String desc1;
        public String desc2;
        /** yuan, as text, e.g. "30" or "0.01" */
        public String price;
        public int likeNum;
        public long createTime;
        public long startTime;
    }

    /** A question of one of the six categories. */
    public static class Community
    {
        public int id;
        public int type;
        public User user;
        public String title;
        public String contents;
        public long time;
    }

    /** A comment on a question, or a reply to a user when replyTo is set. */
    public static class Comment
    {
        public int id;
        public int community;
        public User user;
        public User replyTo;
        public String comment;
        public long time;
    }

    /** A bought ticket. */
    public static class Order
    {
        public int id;
        public User user;
        public Select select;
        public String tradeNum;
        public String voucher;
        public long time;
    }

    /** An order string GetPayInfo.do signed, waiting for GenerateOrder.do. */
    private static class Trade
    {
        User user;
        Select select;
        String content;
    }

    private static final SecureRandom random = new SecureRandom();

    private final Backend b;
    /** data.json "ads": {id, title, text}. */
    private final JSONArray ads;
    /** Seeded from data.json "selects". */
    public final List<Select> selects = new ArrayList<>();
    /** Seeded from data.json "communitys", added to by AddCommunity.do. */
    public final List<Community> communitys = new ArrayList<>();
    /** Seeded from data.json "communityComments", added to by AddComment.do. */
    public final List<Comment> comments = new ArrayList<>();
    /** Seeded from data.json "selectOrders", added to by GenerateOrder.do. */
    public final List<Order> orders = new ArrayList<>();
    /** CommunityReport.do entries: {user_id, community, type, contents, time}. */
    public final List<JSONObject> reports = new ArrayList<>();
    /** Issued order strings by out_trade_no. */
    private final Map<String, Trade> trades = new HashMap<>();
    /** The key the order strings are signed with. */
    private final KeyPair key;
    private long lastTime;

    InteractionApi(Backend b) throws IOException
    {
        this.b = b;
        try
        {
            long now = System.currentTimeMillis();
            ads = b.data.getJSONArray("ads");
            JSONArray seed = b.data.getJSONArray("selects");
            for (int i = 0; i < seed.length(); i++)
            {
                JSONObject o = seed.getJSONObject(i);
                Select s = new Select();
                s.id = o.getInt("id");
                s.type = o.getInt("type");
                s.name = o.getString("name");
                s.host = o.getString("host");
                s.location = o.getString("location");
                s.latitude = o.getDouble("latitude");
                s.longitude = o.getDouble("longitude");
                s.desc1 = o.getString("desc1");
                s.desc2 = o.getString("desc2");
                s.price = o.getString("price");
                s.likeNum = o.getInt("likeNum");
                s.createTime = now - o.getLong("minutesAgo") * 60000;
                s.startTime = now + o.getLong("startsInHours") * 3600000;
                selects.add(s);
            }
            seed = b.data.getJSONArray("communitys");
            for (int i = 0; i < seed.length(); i++)
            {
                JSONObject o = seed.getJSONObject(i);
                Community c = new Community();
                c.id = o.getInt("id");
                c.type = o.getInt("type");
                c.user = b.users.get(o.getInt("user"));
                c.title = o.getString("title");
                c.contents = o.getString("contents");
                c.time = now - o.getLong("minutesAgo") * 60000;
                communitys.add(c);
            }
            seed = b.data.getJSONArray("communityComments");
            for (int i = 0; i < seed.length(); i++)
            {
                JSONObject o = seed.getJSONObject(i);
                Comment c = new Comment();
                c.id = o.getInt("id");
                c.community = o.getInt("community");
                c.user = b.users.get(o.getInt("user"));
                c.replyTo = o.has("replyTo") ? b.users.get(o.getInt("replyTo")) : null;
                c.comment = o.getString("comment");
                c.time = now - o.getLong("minutesAgo") * 60000;
                comments.add(c);
            }
            seed = b.data.getJSONArray("selectOrders");
            for (int i = 0; i < seed.length(); i++)
            {
                JSONObject o = seed.getJSONObject(i);
                Order order = new Order();
                order.id = o.getInt("id");
                order.user = b.users.get(o.getInt("user"));
                order.select = select(String.valueOf(o.getInt("select")));
                order.tradeNum = o.getString("tradeNum");
                order.voucher = o.getString("voucher");
                order.time = now - o.getLong("minutesAgo") * 60000;
                orders.add(order);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            key = generator.generateKeyPair();
        }
        catch (JSONException | GeneralSecurityException e)
        {
            throw new IOException("data.json: " + e.getMessage(), e);
        }
        b.route("/select/LoadSelectAdsList.do", this::adsList);
        b.route("/select/RefreshSelectsList.do", code2(this::selectsList));
        b.route("/select/LoadMoreSelectsList.do", code2(this::selectsList));
        b.route("/select/LoadSelect.do", code2(this::loadSelect));
        b.route("/select/GetPayInfo.do", this::getPayInfo);
        b.route("/select/GenerateOrder.do", this::generateOrder);
        b.route("/user/RefreshUserSelectsList.do", this::userSelectsList);
        b.route("/user/LoadMoreUserSelectsList.do", this::userSelectsList);
        b.route("/user/LoadSelectOrder.do", this::loadSelectOrder);
        b.route("/community/RefreshCommunitysList.do", code2(this::communitysList));
        b.route("/community/LoadMoreCommunitysList.do", code2(this::communitysList));
        b.route("/community/AddCommunity.do", this::addCommunity);
        b.route("/community/LoadCommunity.do", code2(this::loadCommunity));
        b.route("/community/RefreshCommentsList.do", code2(this::commentsList));
        b.route("/community/AddComment.do", this::addComment);
        b.route("/community/CommunityReport.do", this::report);
        b.html("/page/ad/", this::adPage);
        b.html("/page/select/", this::selectPage);
    }

    /** The handler, answering a bad number with 2 "参数错误", as the reading endpoints number it. */
    private static Api code2(Api handler)
    {
        return r -> {
            try
            {
                return handler.handle(r);
            }
            catch (NumberFormatException e)
            {
                return fail(2, "参数错误");
            }
        };
    }

    /** Now, but later than any time handed out before, so that new items sort strictly after older ones. */
    private long now()
    {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Select select(String id)
    {
        for (Select s : selects)
        {
            if (s.id == Integer.parseInt(id))
                return s;
        }
        return null;
    }

    private Community community(String id)
    {
        for (Community c : communitys)
        {
            if (c.id == Integer.parseInt(id))
                return c;
        }
        return null;
    }

    private JSONObject adsList(Request r) throws Exception
    {
        JSONArray data = new JSONArray();
        for (int i = 0; i < ads.length(); i++)
        {
            int id = ads.getJSONObject(i).getInt("id");
            JSONObject o = new JSONObject();
            o.put("ad_id", id);
            o.put("ad_url", Backend.BASE + "/page/ad/" + id);
            o.put("ad_photo", Backend.imgUrl("ad_" + id + ".png"));
            data.put(o);
        }
        return ok(data);
    }

    /** Metres between two points (haversine). */
    private static int distance(double lat1, double lng1, double lat2, double lng2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /** The category's newest activities, or those older than timestamp (load more), with their distance. */
    private JSONObject selectsList(Request r) throws Exception
    {
        if (r.missing("type", "latitude", "longitude"))
            return fail(1, "参数为空");
        int type = Integer.parseInt(r.param("type"));
        double latitude = Double.parseDouble(r.param("latitude"));
        double longitude = Double.parseDouble(r.param("longitude"));
        List<Select> of = new ArrayList<>();
        for (Select s : selects)
        {
            if (s.type == type)
                of.add(s);
        }
        return ok(Backend.page(r, of, s -> s.createTime, s -> {
            JSONObject o = new JSONObject();
            o.put("s_e_id", s.id);
            o.put("s_e_photo1", Backend.imgUrl("select_" + s.id + "_1.png"));
            o.put("s_e_createtime", s.createTime);
            o.put("s_e_name", s.name);
            o.put("s_e_location", s.location);
            o.put("distance", distance(latitude, longitude, s.latitude, s.longitude));
            o.put("likeNum", s.likeNum);
            return o;
        }));
    }

    private JSONObject loadSelect(Request r) throws Exception
    {
        if (r.missing("selectId"))
            return fail(1, "参数为空");
        Select s = select(r.param("selectId"));
        if (s == null)
            return fail(3, "没有数据");
        JSONObject data = new JSONObject();
        data.put("s_e_name", s.name);
        data.put("s_e_photo1", Backend.imgUrl("select_" + s.id + "_1.png"));
        data.put("s_e_photo2", Backend.imgUrl("select_" + s.id + "_2.png"));
        data.put("s_like_num", s.likeNum);
        data.put("s_e_host", s.host);
        data.put("s_e_createtime", s.createTime);
        data.put("s_e_starttime", s.startTime);
        data.put("s_e_location", s.location);
        data.put("s_e_desc1", s.desc1);
        data.put("s_e_desc2", s.desc2);
        data.put("s_e_price", s.price);
        data.put("s_e_url", Backend.BASE + "/page/select/" + s.id);
        return ok(data);
    }

    /** Builds and signs the order string for the session's user and a ticket of the activity. */
    private JSONObject getPayInfo(Request r) throws Exception
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("selectId"))
            return fail(2, "参数为空");
        Select s = select(r.param("selectId"));
        if (s == null || System.currentTimeMillis() > s.startTime)
            return fail(3, "参数错误");
        Trade t = new Trade();
        t.user = u;
        t.select = s;
        String tradeNum = Backend.newId();
        t.content = "partner=\"2088000000000000\"&seller_id=\"pay@server.example\"&out_trade_no=\"" + tradeNum
                + "\"&subject=\"" + s.name + "\"&body=\"" + s.desc1 + "\"&total_fee=\"" + s.price
                + "\"&notify_url=\"" + Backend.BASE + "/Ifans_Server/select/Notify.do"
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(t.content.getBytes(StandardCharsets.UTF_8));
        String sign = URLEncoder.encode(Base64.getEncoder().encodeToString(signer.sign()), "UTF-8");
        trades.put(tradeNum, t);
        JSONObject data = new JSONObject();
        data.put("payInfo", t.content + "&sign=\"" + sign + "\"&sign_type=\"RSA\"");
        return ok(data);
    }

    /** Turns an issued order string, paid and sent back with its sign, into the user's order. */
    private JSONObject generateOrder(Request r) throws Exception
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("selectId", "tradeNum", "sign"))
            return fail(2, "参数为空");
        Trade t = trades.get(r.param("tradeNum"));
        if (t == null || t.user != u || t.select != select(r.param("selectId")) || !signed(t.content, r.param("sign")))
            return fail(3, "参数错误");
        trades.remove(r.param("tradeNum"));
        Order order = new Order();
        for (Order other : orders)
            order.id = Math.max(order.id, other.id);
        order.id++;
        order.user = u;
        order.select = t.select;
        order.tradeNum = r.param("tradeNum");
        order.voucher = String.format("%08d", random.nextInt(100000000));
        order.time = now();
        orders.add(order);
        JSONObject data = new JSONObject();
        data.put("order_number", order.tradeNum);
        data.put("order_voucher", order.voucher);
        data.put("order_time", order.time);
        return ok(data);
    }

    /** True if sign (URL-encoded base64, as put into the order string) is this server's sign of content. */
    private boolean signed(String content, String sign) throws Exception
    {
        try
        {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key.getPublic());
            verifier.update(content.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(sign, "UTF-8")));
        }
        catch (IllegalArgumentException | GeneralSecurityException e)
        {
            return false;
        }
    }

    /** The session user's newest orders, or those older than timestamp (load more). */
    private JSONObject userSelectsList(Request r) throws Exception
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        List<Order> of = new ArrayList<>();
        for (Order o : orders)
        {
            if (o.user == u)
                of.add(o);
        }
        return ok(Backend.page(r, of, o -> o.time, o -> {
            JSONObject json = new JSONObject();
            json.put("order_id", o.id);
            json.put("order_photo", Backend.imgUrl("select_" + o.select.id + "_1.png"));
            json.put("order_title", o.select.name);
            json.put("order_price", Double.parseDouble(o.select.price));
            json.put("order_time", o.time);
            json.put("order_start_time", o.select.startTime);
            return json;
        }));
    }

    private JSONObject loadSelectOrder(Request r) throws Exception
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("orderId"))
            return fail(2, "参数为空");
        for (Order o : orders)
        {
            if (o.id == Integer.parseInt(r.param("orderId")) && o.user == u)
            {
                JSONObject data = new JSONObject();
                data.put("order_select", o.select.id);
                data.put("order_title", o.select.name);
                data.put("order_price", Double.parseDouble(o.select.price));
                data.put("order_time", o.time);
                data.put("order_tradenum", o.tradeNum);
                data.put("order_voucher", o.voucher);
                data.put("order_contact", u.nickname);
                data.put("order_contact_phone", u.phone);
                return ok(data);
            }
        }
        return fail(4, "没有数据");
    }

    /** The category's newest questions, or those older than timestamp (load more), with their reply counts. */
    private JSONObject communitysList(Request r) throws Exception
    {
        if (r.missing("type"))
            return fail(1, "参数为空");
        int type = Integer.parseInt(r.param("type"));
        List<Community> of = new ArrayList<>();
        for (Community c : communitys)
        {
            if (c.type == type)
                of.add(c);
        }
        return ok(Backend.page(r, of, c -> c.time, this::communityJson));
    }

    /** A question as the lists and LoadCommunity.do give it, with c_num, its number of comments and replies. */
    public JSONObject communityJson(Community c) throws JSONException
    {
        int num = 0;
        for (Comment comment : comments)
        {
            if (comment.community == c.id)
                num++;
        }
        JSONObject o = new JSONObject();
        o.put("c_id", c.id);
        o.put("c_userhead", c.user.head);
        o.put("c_username", c.user.nickname);
        o.put("c_title", c.title);
        o.put("c_contents", c.contents);
        o.put("c_create_time", c.time);
        o.put("c_num", num);
        return o;
    }

    private JSONObject addCommunity(Request r)
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("title", "contents", "type"))
            return fail(2, "参数为空");
        int type = Integer.parseInt(r.param("type"));
        if (type < 1 || type > 6)
            return fail(3, "参数错误");
        Community c = new Community();
        for (Community other : communitys)
            c.id = Math.max(c.id, other.id);
        c.id++;
        c.type = type;
        c.user = u;
        c.title = r.param("title");
        c.contents = r.param("contents");
        c.time = now();
        communitys.add(c);
        return ok(null);
    }

    private JSONObject loadCommunity(Request r) throws Exception
    {
        if (r.missing("communityId"))
            return fail(1, "参数为空");
        Community c = community(r.param("communityId"));
        return c == null ? fail(2, "没有数据") : ok(communityJson(c));
    }

    /** The question's newest comments and replies, newest first. */
    private JSONObject commentsList(Request r) throws Exception
    {
        if (r.missing("communityId"))
            return fail(1, "参数为空");
        Community community = community(r.param("communityId"));
        if (community == null)
            return fail(3, "没有数据");
        List<Comment> of = new ArrayList<>();
        for (Comment c : comments)
        {
            if (c.community == community.id)
                of.add(c);
        }
        return ok(Backend.page(r, of, c -> c.time, c -> {
            JSONObject o = new JSONObject();
            o.put("c_c_id", c.id);
            o.put("c_c_create_time", c.time);
            o.put("c_c_reply", c.replyTo == null ? 0 : 1);
            o.put("c_c_user", c.user.id);
            o.put("c_c_username", c.user.nickname);
            o.put("c_c_comment", c.comment);
            o.put("c_c_replyId", c.replyTo == null ? 0 : c.replyTo.id);
            o.put("c_c_replyername", c.replyTo == null ? "" : c.replyTo.nickname);
            return o;
        }));
    }

    private JSONObject addComment(Request r)
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("communityId", "comment"))
            return fail(2, "参数为空");
        Community community = community(r.param("communityId"));
        User replyTo = r.param("replyId") == null ? null : b.users.get(Integer.parseInt(r.param("replyId")));
        if (r.param("replyId") != null && replyTo == null)
            return fail(3, "参数错误");
        if (community == null)
            return fail(4, "没有数据");
        Comment c = new Comment();
        for (Comment other : comments)
            c.id = Math.max(c.id, other.id);
        c.id++;
        c.community = community.id;
        c.user = u;
        c.replyTo = replyTo;
        c.comment = r.param("comment");
        c.time = now();
        comments.add(c);
        return ok(null);
    }

    private JSONObject report(Request r) throws Exception
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("communityId", "type", "contents"))
            return fail(2, "参数为空");
        int type = Integer.parseInt(r.param("type"));
        Community c = community(r.param("communityId"));
        if (c == null || type < 1 || type > 5)
            return fail(3, "参数错误");
        JSONObject entry = new JSONObject();
        entry.put("user_id", u.id);
        entry.put("community", c.id);
        entry.put("type", type);
        entry.put("contents", r.param("contents"));
        entry.put("time", System.currentTimeMillis());
        reports.add(entry);
        return ok(null);
    }

    /** The web page of the ad with the id, or null. */
    private String adPage(String id)
    {
        for (int i = 0; i < ads.length(); i++)
        {
            JSONObject ad = ads.optJSONObject(i);
            if (String.valueOf(ad.optInt("id")).equals(id))
                return html(ad.optString("title"), ad.optString("text"));
        }
        return null;
    }

    /** The web page of the activity with the id (what sharing it links to), or null. */
    private String selectPage(String id)
    {
        for (Select s : selects)
        {
            if (String.valueOf(s.id).equals(id))
                return html(s.name, s.desc1 + "<br>" + s.desc2 + "<br>" + s.location + "，￥" + s.price);
        }
        return null;
    }

    private static String html(String title, String body)
    {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>";
    }
}
