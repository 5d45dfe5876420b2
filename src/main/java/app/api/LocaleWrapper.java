/*
 * Returns a new context whose configuration carries English when the user language setting is 2
 * and Simplified Chinese for any other value.
 */
package app.api;

import android.content.Context;
import android.content.res.Configuration;

import app.data.UserSettings;

import java.util.Locale;

/**
 * 按用户设置的语言（2 英文，其他中文）包装 Context。
 */
public class LocaleWrapper {

    public static Context wrapContext(Context context) {
        Locale locale = UserSettings.getLanguage() == 2 ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        // The configuration is copied first so that changing its locale leaves the passed
        // context's resources untouched.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
