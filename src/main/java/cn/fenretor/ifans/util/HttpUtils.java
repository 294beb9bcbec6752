/*
 * Sends GET or POST requests through one shared asynchronous client whose cookies persist across
 * requests. Each public overload turns its URL into a java.net.URL, returns early with a log line
 * if it is missing or malformed, then picks a private sender by method code. The senders turn the
 * JSON body into request parameters with addBody. The cookie variants first add the given cookie
 * to the shared store, so every later request to a matching domain and path carries it as well.
 * getSessionIdCookie builds the JSESSIONID cookie that those variants expect.
 */
package cn.fenretor.ifans.util;

import android.text.TextUtils;

import cn.fenretor.ifans.Const;
import cn.fenretor.ifans.MyApplication;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求网络的工具方法
 * 
 */
public class HttpUtils
{
	private static final String TAG = "HttpUtils";

	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

	/** sessionId的键名 */
	private static final String SESSION_ID_COOKIE = "JSESSIONID";

	/**
	 * Static fields start in source order, so both the client and the store exist before the
	 * static block links them. MyApplication.context must already be set when this class first
	 * loads.
	 */
	private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
	private static PersistentCookieStore cookieStore = new PersistentCookieStore(MyApplication.context);

	static
	{
		// 使用持久化的cookieStore
		asyncHttpClient.setCookieStore(cookieStore);
	}



	/**
	 * 给URL添加请求参数，发送网络请求
	 * 
	 * @param method
	 *            请求的方法
	 * @param url
	 *            请求的url
	 * @param body
	 *            添加到url中的数据
	 * @param handler
	 *            请求的回调
	 */
	public static void sendHttpRequest(int method, URL url, JSONObject body, AsyncHttpResponseHandler handler)
	{
		if (url == null || TextUtils.isEmpty(url.toString()))
		{
			DD.d(TAG, "url is null or empty.");
			return;
		}

		// A method code other than METHOD_GET or METHOD_POST sends nothing, and the handler is
		// never called.
		switch (method)
		{
		case METHOD_GET:
			sendGetHttpRequest(url, body, handler);
			break;

		case METHOD_POST:
			sendPostHttpRequest(url, body, handler);
			break;

		default:
			break;
		}
	}

	/**
	 * 给URL添加请求参数，发送网络请求
	 * 
	 * @param method
	 *            请求方法
	 * @param sUrl
	 *            请求的url
	 * @param body
	 *            请求体
	 * @param handler
	 *            返回响应的回调接口
	 */
	public static void sendHttpRequest(int method, String sUrl, JSONObject body, AsyncHttpResponseHandler handler)
	{
		URL url = null;
		try
		{
			// A malformed string leaves url null, so the check below logs and returns without
			// calling the handler.
			url = new URL(sUrl);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		if (url == null || TextUtils.isEmpty(url.toString()))
		{
			DD.d(TAG, "url is null or empty.");
			return;
		}

		switch (method)
		{
		case METHOD_GET:
			sendGetHttpRequest(url, body, handler);
			break;

		case METHOD_POST:
			sendPostHttpRequest(url, body, handler);
			break;

		default:
			break;
		}
	}

	/**
	 * 发送网络请求，添加请求参数，添加Cookie
	 * 
	 * @param method
	 *            请求方法
	 * @param sUrl
	 *            请求的url
	 * @param body
	 *            请求体
	 * @param cookie
	 *            Cookie
	 * @param handler
	 *            请求的回调接口
	 */
	public static void sendHttpRequest(int method, String sUrl, JSONObject body, BasicClientCookie cookie,
			AsyncHttpResponseHandler handler)
	{
		URL url = null;
		try
		{
			url = new URL(sUrl);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		if (url == null || TextUtils.isEmpty(url.toString()))
		{
			DD.d(TAG, "url is null or empty.");
			return;
		}

		switch (method)
		{
		case METHOD_GET:
			sendGetHttpRequest(url, body, cookie, handler);
			break;

		case METHOD_POST:
			sendPostHttpRequest(url, body, cookie, handler);
			break;

		default:
			break;
		}
	}

	/**
	 * 发送get请求
	 */
	private static void sendGetHttpRequest(URL url, JSONObject body, AsyncHttpResponseHandler handler)
	{
		String sUrl = url.toString();
		// A null body gives null params, so the request goes out with only the URL's own query
		// string.
		RequestParams params = addBody(body);

		asyncHttpClient.get(sUrl, params, handler);
	}

	/**
	 * 发送get请求的同时，添加Cookie
	 */
	private static void sendGetHttpRequest(URL url, JSONObject body, BasicClientCookie cookie,
			AsyncHttpResponseHandler handler)
	{
		String sUrl = url.toString();
		RequestParams params = addBody(body);

		// The cookie stays in the persistent store after this call, so it is sent on later
		// requests too, not just this one.
		cookieStore.addCookie(cookie); // set cookie

		asyncHttpClient.get(sUrl, params, handler);
	}

	private static void sendPostHttpRequest(URL url, JSONObject body, AsyncHttpResponseHandler handler)
	{
		String sUrl = url.toString();
		RequestParams params = addBody(body);

		asyncHttpClient.post(sUrl, params, handler);
	}

	/**
	 * 发送post请求的同时，添加Cookie
	 */
	private static void sendPostHttpRequest(URL url, JSONObject body, BasicClientCookie cookie,
			AsyncHttpResponseHandler handler)
	{
		String sUrl = url.toString();
		RequestParams params = addBody(body);

		cookieStore.addCookie(cookie); // set cookie

		asyncHttpClient.post(sUrl, params, handler);
	}



	/**
	 * 将json格式的数据转换包装成一个RequstParams，body为null时返回null
	 */
	private static RequestParams addBody(JSONObject body)
	{
		RequestParams params = null;
		if (body != null)
		{
			params = new RequestParams();

			// Each value is read as a string. If getString throws, the key is still added with an
			// empty value.
			Iterator<String> it = body.keys(); // 所有的键
			while (it.hasNext())
			{
				String key = it.next(); // 键名
				String value = null;
				try
				{
					value = body.getString(key); // value
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				if (value == null)
					value = "";

				params.add(key, value); // 添加到requestParams
			}
		}
		return params;
	}

	/**
	 * 包装sessionId的cookie
	 * 
	 * @param value
	 *            sessionId
	 */
	public static BasicClientCookie getSessionIdCookie(String value)
	{
		// The domain comes from Const.HOST and the path is "/", so the cookie matches every path
		// on that host.
		BasicClientCookie cookie = new BasicClientCookie(SESSION_ID_COOKIE, value);
		// 没有域名和路径的cookie不会被匹配到请求上
		cookie.setDomain(Const.HOST);
		cookie.setPath("/");
		return cookie;
	}
}
