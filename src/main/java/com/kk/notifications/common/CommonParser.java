package com.kk.notifications.common;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.kk.notifications.util.AppUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a notification shows and builds the title a stored row displays.
 */
public class CommonParser {

	/**
	 * The texts that the notification's contentView sets on its TextViews, in order (the title
	 * first, then the text); when it sets none, the ticker text. Never null: a notification with
	 * no text gives an empty list.
	 */
	public static ArrayList<String> extractor(Notification notification) {
		ArrayList<String> texts = new ArrayList<String>();
		if (notification.contentView != null) {
			try {
				Field actionsField = RemoteViews.class.getDeclaredField("mActions");
				actionsField.setAccessible(true);
				List<?> actions = (List<?>) actionsField.get(notification.contentView);
				if (actions != null) {
					for (Object action : actions) {
						CharSequence text = getSetTextValue(action);
						if (text != null && text.length() > 0) {
							texts.add(text.toString());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (texts.isEmpty() && notification.tickerText != null) {
			texts.add(notification.tickerText.toString());
		}
		return texts;
	}

	/**
	 * A RemoteViews action that calls setText keeps the method's name in one field and the text
	 * in another; any other action gives null.
	 */
	private static CharSequence getSetTextValue(Object action) throws IllegalAccessException {
		boolean isSetText = false;
		CharSequence value = null;
		for (Class<?> c = action.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				Object fieldValue = field.get(action);
				if (field.getType() == String.class && "setText".equals(fieldValue)) {
					isSetText = true;
				} else if (fieldValue instanceof CharSequence) {
					value = (CharSequence) fieldValue;
				}
			}
		}
		return isSetText ? value : null;
	}

	/**
	 * The title of a stored row. notifySetting "1" shows the app's name, "2" the notification's
	 * title and "3" both; the privacy "show_appname" shows the app's name alone. A row that stands
	 * for more than one notification shows its count, e.g. "Mail (3)".
	 */
	public static String makeTitle(Context context, int count, String pName, String title,
			String notifySetting, String privacy) {
		String appName = AppUtil.getAppName(context, pName);
		String displayTitle;
		if (AppUtil.NOTIFICATION_PRIVACY_SHOW_APPNAME_ONLY.equals(privacy)) {
			displayTitle = appName;
		} else if (notifySetting.contains("3")) {
			displayTitle = appName + " - " + title;
		} else if (notifySetting.contains("2")) {
			displayTitle = title;
		} else {
			displayTitle = appName;
		}
		return count > 1 ? displayTitle + " (" + count + ")" : displayTitle;
	}
}
