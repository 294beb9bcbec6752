/*
 * Replacement of the app's backend (the server behind https://server.example:8080/Ifans_Server/, which is
 * not in this repository and can't be had), for the tests and the start command. See Backend.
 * This part: the news and recommendations of the six topics (/news, /recommend), their pages at
 * /page/news/<id> and /page/recommend/<id>, news comments, and the user's favourites (/user/...FavouritesList.do).
 * Seeded from data.json "news", "recommends" and "newsComments" (times given as minutesAgo).
 */
package backend;

import static backend.Backend.answer;
import static backend.Backend.fail;
import static backend.Backend.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicApi
{
    /** collect_type of a news item; recommendations have RECOMMEND. */
    public static final int NEWS = 1;
    public static final int RECOMMEND = 2;

    /** A news item or a recommendation. */
    static class Item
    {
        int kind;
        int id;
        /** topic 1..6 */
        int type;
        /** recommendations only: the label shown in the row */
        String rectype;
        String title;
        String outline;
        /** views of a news item, likes of a recommendation */
        int count;
        long time;

        String url()
        {
            return Backend.BASE + "/page/" + (kind == NEWS ? "news/" : "recommend/") + id;
        }

        String photo()
        {
            return Backend.imgUrl((kind == NEWS ? "news_" : "recommend_") + id + ".png");
        }
    }

    static class Comment
    {
        int id;
        int news;
        int user;
        String text;
        long time;
    }

    private final Backend b;
    private final Map<Integer, Item> news = new LinkedHashMap<>();
    private final Map<Integer, Item> recommends = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    /** user id → the items the user collected → when */
    private final Map<Integer, Map<Item, Long>> favourites = new HashMap<>();

    TopicApi(Backend b)
    {
        this.b = b;
        long now = System.currentTimeMillis();
        seed(b.data.optJSONArray("news"), NEWS, news, now);
        seed(b.data.optJSONArray("recommends"), RECOMMEND, recommends, now);
        JSONArray seed = b.data.optJSONArray("newsComments");
        for (int i = 0; i < seed.length(); i++)
        {
            JSONObject o = seed.optJSONObject(i);
            Comment c = new Comment();
            c.id = i + 1;
            c.news = o.optInt("news");
            c.user = o.optInt("user");
            c.text = o.optString("comment");
            c.time = now - o.optLong("minutesAgo") * 60000;
            comments.add(c);
        }
        b.route("/news/RefreshNewsList.do", r -> list(r, news, "type"));
        b.route("/news/LoadMoreNewsList.do", r -> list(r, news, "type", "timestamp"));
        b.route("/news/LoadNews.do", r -> load(r, news, "newsId", "n_favourite"));
        b.route("/news/AddNewsFavourite.do", r -> collect(r, news, "newsId"));
        b.route("/news/RefreshNewsCommentList.do", r -> comments(r, "newsId"));
        b.route("/news/LoadMoreNewsCommentList.do", r -> comments(r, "newsId", "timestamp"));
        b.route("/news/AddNewsComment.do", this::addComment);
        b.route("/recommend/RefreshRecommendsList.do", r -> list(r, recommends, "type"));
        b.route("/recommend/LoadMoreRecommendsList.do", r -> list(r, recommends, "type", "timestamp"));
        b.route("/recommend/LoadRecommend.do", r -> load(r, recommends, "recommendId", "r_favourite"));
        b.route("/recommend/AddRecommendFavorite.do", r -> collect(r, recommends, "recommendId"));
        b.route("/user/RefreshUserFavouritesList.do", r -> favourites(r));
        b.route("/user/LoadMoreUserFavouritesList.do", r -> favourites(r, "timestamp"));
        b.html("/page/news/", id -> page(news, id));
        b.html("/page/recommend/", id -> page(recommends, id));
    }

    private static void seed(JSONArray seed, int kind, Map<Integer, Item> items, long now)
    {
        for (int i = 0; i < seed.length(); i++)
        {
            JSONObject o = seed.optJSONObject(i);
            Item item = new Item();
            item.kind = kind;
            item.id = o.optInt("id");
            item.type = o.optInt("type");
            item.rectype = o.optString("rectype");
            item.title = o.optString("title");
            item.outline = o.optString("outline");
            item.count = o.optInt("count");
            item.time = now - o.optLong("minutesAgo") * 60000;
            items.put(item.id, item);
        }
    }

    /**
     * Publishes a news item (kind NEWS) or a recommendation (RECOMMEND, labelled "新品") of the topic now and
     * returns its id. The app can't add any: they come from the editors, here from the tests.
     */
    public int publish(int kind, int type, String title, String outline)
    {
        synchronized (b)
        {
            Map<Integer, Item> items = kind == NEWS ? news : recommends;
            Item item = new Item();
            item.kind = kind;
            item.id = items.size() + 1;
            item.type = type;
            item.rectype = "新品";
            item.title = title;
            item.outline = outline;
            item.time = System.currentTimeMillis();
            items.put(item.id, item);
            return item.id;
        }
    }

    /** The item of the id; an unknown id answers 3 "参数错误" (see Backend.dispatch). */
    private static Item find(Map<Integer, Item> items, String id)
    {
        Item item = items.get(Integer.parseInt(id));
        if (item == null)
            throw new NumberFormatException("no item " + id);
        return item;
    }

    private Map<Item, Long> mine(User u)
    {
        return favourites.computeIfAbsent(u.id, id -> new HashMap<>());
    }

    private static JSONObject json(Item item) throws JSONException
    {
        JSONObject o = new JSONObject();
        if (item.kind == NEWS)
        {
            o.put("n_id", item.id);
            o.put("n_create_time", item.time);
            o.put("n_title", item.title);
            o.put("n_outline", item.outline);
            o.put("n_photo1", item.photo());
            o.put("n_type", item.type);
            o.put("n_url", item.url());
            o.put("n_hitnum", item.count);
        }
        else
        {
            o.put("r_id", item.id);
            o.put("r_create_time", item.time);
            o.put("r_rectype", item.rectype);
            o.put("r_type", item.type);
            o.put("r_title", item.title);
            o.put("r_outline", item.outline);
            o.put("r_like_num", item.count);
            o.put("r_photo", item.photo());
            o.put("r_url", item.url());
            o.put("r_shop_url", "");
        }
        return o;
    }

    /** One page of a topic's items, newest first. */
    private JSONObject list(Request r, Map<Integer, Item> items, String... needed) throws JSONException
    {
        if (r.missing(needed))
            return fail(2, "参数为空");
        int type = Integer.parseInt(r.param("type"));
        List<Item> ofType = new ArrayList<>();
        for (Item item : items.values())
        {
            if (item.type == type)
                ofType.add(item);
        }
        return ok(Backend.page(r, ofType, item -> item.time, TopicApi::json));
    }

    /** The item with flag = 1 if the session's user collected it, else 0. */
    private JSONObject load(Request r, Map<Integer, Item> items, String idName, String flag) throws JSONException
    {
        User u = r.user();
        if (u == null)
            return fail(5, "尚未登陆");
        if (r.missing(idName))
            return fail(2, "参数为空");
        Item item = find(items, r.param(idName));
        JSONObject data = json(item);
        data.put(flag, mine(u).containsKey(item) ? 1 : 0);
        return ok(data);
    }

    /** Collects the item for the session's user, or uncollects it: 0 = now collected, 1 = now uncollected. */
    private JSONObject collect(Request r, Map<Integer, Item> items, String idName)
    {
        User u = r.user();
        if (u == null)
            return fail(5, "尚未登陆");
        if (r.missing(idName))
            return fail(2, "参数为空");
        Item item = find(items, r.param(idName));
        if (mine(u).remove(item) != null)
            return answer(1, "取消收藏成功", null);
        mine(u).put(item, System.currentTimeMillis());
        return ok(null);
    }

    private JSONObject comments(Request r, String... needed) throws JSONException
    {
        if (r.missing(needed))
            return fail(2, "参数为空");
        Item item = find(news, r.param("newsId"));
        List<Comment> of = new ArrayList<>();
        for (Comment c : comments)
        {
            if (c.news == item.id)
                of.add(c);
        }
        return ok(Backend.page(r, of, c -> c.time, c -> {
            User u = b.users.get(c.user);
            JSONObject o = new JSONObject();
            o.put("n_c_id", c.id);
            o.put("n_c_create_time", c.time);
            o.put("n_c_news", c.news);
            o.put("n_c_user", c.user);
            o.put("n_c_username", u.nickname);
            o.put("n_c_userhead", u.head);
            o.put("n_c_comment", c.text);
            return o;
        }));
    }

    /** Adds the session user's comment to the news item; 1 = session not valid. */
    private JSONObject addComment(Request r)
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing("newsId", "comment"))
            return fail(2, "参数为空");
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.news = find(news, r.param("newsId")).id;
        c.user = u.id;
        c.text = r.param("comment");
        c.time = System.currentTimeMillis();
        comments.add(c);
        return ok(new JSONArray());
    }

    /**
     * One page of the session user's favourites, newest collected first, counted over news and
     * recommendations together (the app pages by the oldest of both), split into newsData and recommendData.
     */
    private JSONObject favourites(Request r, String... needed) throws JSONException
    {
        User u = r.user();
        if (u == null)
            return fail(1, "尚未登陆");
        if (r.missing(needed))
            return fail(2, "参数为空");
        JSONArray page = Backend.page(r, mine(u).entrySet(), Map.Entry::getValue, e -> {
            Item item = e.getKey();
            JSONObject o = new JSONObject();
            o.put("collect_id", item.id);
            o.put("collect_time", e.getValue());
            o.put("collect_type", item.kind);
            o.put("collect_url", item.url());
            o.put("collect_photo", item.photo());
            o.put("collect_title", item.title);
            o.put("collect_contants", item.outline);
            return o;
        });
        JSONArray newsData = new JSONArray();
        JSONArray recommendData = new JSONArray();
        for (int i = 0; i < page.length(); i++)
        {
            JSONObject o = page.getJSONObject(i);
            (o.getInt("collect_type") == NEWS ? newsData : recommendData).put(o);
        }
        JSONObject data = new JSONObject();
        data.put("newsData", newsData);
        data.put("recommendData", recommendData);
        return ok(data);
    }

    /** The HTML page a news item's n_url or a recommendation's r_url points at; null if there is none. */
    private static String page(Map<Integer, Item> items, String id)
    {
        Item item = items.get(Integer.valueOf(id));
        if (item == null)
            return null;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + item.title + "</title></head>"
                + "<body><h1>" + item.title + "</h1><img src=\"" + item.photo() + "\"><p>" + item.outline
                + "</p></body></html>";
    }
}
