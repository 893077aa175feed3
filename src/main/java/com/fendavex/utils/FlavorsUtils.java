/*
 * Holds per-market constants and adds the LCD settings entry to the settings screen by putting its
 * label and activity class at the same position in two parallel lists.
 */
package com.fendavex.utils;

import android.content.res.Resources;

import com.fendavex.activity.SettingLCDActivity;
import com.fendavex.easyring.R;

import java.util.List;

/**
 * 不同的市场, 所需要的不一样的东西，单独列出来做处理
 */
public class FlavorsUtils
{
	public static final int LOCK_PASSWD_LENGTH = 4; //设置锁密码长度

	public static final boolean isSupportGTPush = true;

	public static final int CALL_TIMEOUT = 50;

	public static final boolean isSupportPush = true;
	public static final boolean isSupportDeviceClassify = true; //是否支持设备分类

	//添加不同设置项
	public static void addSettingItem(Resources res, List<String> textList, List<Class<?>> classList) {
		// Both lists get index 5 so each text stays paired with its class, and each list needs at
		// least five items or add throws IndexOutOfBoundsException.
		textList.add(5, res.getString(R.string.setting_lcd));
		classList.add(5, SettingLCDActivity.class);
	}
}
