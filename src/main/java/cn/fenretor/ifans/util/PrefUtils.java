/*
 * Reads and writes a few app flags and credentials in one private preferences file through static
 * getters and setters. Each setter writes through a single shared editor and commits at once, so
 * the value can be read straight back. The file is opened when the class first loads, which needs
 * MyApplication.context to be set by then.
 */
package cn.fenretor.ifans.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fenretor.ifans.MyApplication;

/**
 * 用于存取SharedPreference
 */
public class PrefUtils
{
	private static final String TAG = "PrefUtils";

	private static final String PREFERENCE_NAME = "pref";
	/** sharedPreference中sessionId的identifier */
	private static final String SESSION_ID = "sessionId";
	/** sharedPreference中的token的identifier */
	private static final String TOKEN = "token";
	private static final String IS_LOGIN = "isLogin";
	private static final String IS_FIRST_OPENED = "isFirstOpened";

	private static SharedPreferences pref;
	private static SharedPreferences.Editor editor;

	static
	{
		DD.d(TAG, "static init");
		pref = MyApplication.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	public static String getToken()
	{
		// Token and session id return null when they have never been saved.
		return pref.getString(TOKEN, null);
	}

	public static void setToken(String token)
	{
		editor.putString(TOKEN, token);
		editor.commit();
	}

	public static String getSessionId()
	{
		return pref.getString(SESSION_ID, null);
	}

	public static void setSessionId(String sessionId)
	{
		editor.putString(SESSION_ID, sessionId);
		editor.commit();
	}

	public static boolean getIsLogin()
	{
		// Defaults: not logged in, and first opened (true) until setIsFirstOpened(false) is
		// called.
		return pref.getBoolean(IS_LOGIN, false);
	}

	public static void setIsLogin(boolean isLogin)
	{
		editor.putBoolean(IS_LOGIN, isLogin);
		editor.commit();
	}

	public static boolean getIsFirstOpened()
	{
		return pref.getBoolean(IS_FIRST_OPENED, true);
	}

	public static void setIsFirstOpened(boolean isFirstOpened)
	{
		editor.putBoolean(IS_FIRST_OPENED, isFirstOpened);
		editor.commit();
	}
}
