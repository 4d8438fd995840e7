/*
 * Applies the language stored as int "language" in the preferences to the given Resources. Values
 * 0 to 5 pick the device default, English, Simplified Chinese, French, Spanish (Spain) or Dutch
 * (Netherlands), and any other value falls back to the device default. The Configuration obtained
 * from resources is changed in place and then passed to updateConfiguration with the current
 * display metrics.
 */
package com.fenvofen.sm.util;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 提供当前语言动态切换方法。
 */
public class LanguageUtil {
	public static void setLangurge(Resources resources, SharedPreferences setting){
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		
        // A missing key reads as 0, so the app follows the system language.
        int language = setting.getInt("language", 0);
        switch (language) {
		case 0:
			//跟随系统语言
			config.locale = Locale.getDefault();
            resources.updateConfiguration(config, dm);
			break;
		case 1:
			config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
			break;
		case 2:
			 //程序中文语言设定
			config.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(config, dm);
			break;
		case 3://法语
			config.locale = Locale.FRENCH;
            resources.updateConfiguration(config, dm);
			break;
		case 4://西班牙语
			Locale esLocaleEs = new Locale("es", "ES"); 
			config.locale = esLocaleEs;
            resources.updateConfiguration(config, dm);
			break;
		case 5://荷兰语
			Locale esLocaleNl = new Locale("nl", "NL"); 
			config.locale = esLocaleNl;
            resources.updateConfiguration(config, dm);
			break;
			

		default:
			config.locale = Locale.getDefault();
            resources.updateConfiguration(config, dm);
			break;
		}
	}
}
