/*
 * Formats dates for display: a numeric yyyy-MM-dd string, a timestamp in any SimpleDateFormat
 * pattern, or a relative feed-style label that uses the pattern formatter for older posts; it also
 * converts between dp and px using the screen density.
 */
package cn.fenretor.ifans.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公共工具类
 * 
 */
public class CommonUtils
{
	/**
	 * 将输入的日期拼接为yyyy-MM-dd的字符串形式，月份不足两位时补0
	 */
	public static String getYYYYMMDDDate(int year, int month, int day)
	{
		// Only the month gets a leading zero, so (2015, 3, 17) gives "2015-03-17".
		String sMonth = (month >= 10 ? "" + month : ("0" + month));
		return year + "-" + sMonth + "-" + day;
	}



	public static int dip2px(Context context, float dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, so 15dp at
		// density 1.5 is 22.5 + 0.5, which gives 23.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}



	/**
	 * 将毫秒时间戳按指定的格式转成字符串
	 * 
	 * @param time
	 *            毫秒的时间戳
	 * @param format
	 *            SimpleDateFormat的格式
	 * @return 格式化后的时间
	 */
	public static String getStringTime(long time, String format)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(time));
	}

	/**
	 * 将时间戳转换为朋友圈中显示的时间
	 */
	public static String transToDescTime(long ts)
	{
		long now = System.currentTimeMillis();
		long d = now - ts;

		DD.d("CommonUtils", "transToDescTime(), timestamp: " + ts + ", now: " + now + ", d: " + d);

		String sTime = "";
		// Buckets are checked from smallest to largest, and counts use integer division, so 90
		// minutes gives "1小时前". A timestamp in the future makes d negative, which falls into "刚刚".
		if (d < 3 * DateUtils.MINUTE_IN_MILLIS)
			sTime = "刚刚";
		else if (d < DateUtils.HOUR_IN_MILLIS)
			sTime = d / DateUtils.MINUTE_IN_MILLIS + "分钟前";
		else if (d < DateUtils.DAY_IN_MILLIS)
			sTime = d / DateUtils.HOUR_IN_MILLIS + "小时前";
		else if (d < 2 * DateUtils.DAY_IN_MILLIS)
			sTime = "一天前";
		else if (d < 3 * DateUtils.DAY_IN_MILLIS)
			sTime = "两天前";
		else
			sTime = getStringTime(ts, "yyyy-MM-dd");

		return sTime;
	}
}
