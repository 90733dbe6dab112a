/*
 * Formats durations and past times as short display strings.
 */
package com.melrerio.reader.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
	/**
	 * A duration in minutes, as lectures hold it, in the player's H:MM:SS form.
	 */
	public static String getReadableDuration(int minutes) {
		// Multiplying by 60L does the arithmetic in long, so a large minute count cannot overflow
		// int; 90 gives 5400 seconds, "1:30:00".
		return getReadableDurationBySecond(minutes * 60L);
	}

	/**
	 * 3725 gives "1:02:05"; a negative count gives "0:00:00".
	 */
	public static String getReadableDurationBySecond(long seconds) {
		if (seconds < 0)
			seconds = 0;
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * How long ago date was: 刚刚 under a minute, then minutes, then hours within a day, else the
	 * date and time.
	 */
	public static String getTimeDescription(Date date) {
		if (date == null)
			return "";
		// A date in the future gives a negative ago and so "刚刚"; 7200 seconds gives "2小时前".
		long ago = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (ago < 60)
			return "刚刚";
		if (ago < 3600)
			return ago / 60 + "分钟前";
		if (ago < 24 * 3600)
			return ago / 3600 + "小时前";
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}
}
