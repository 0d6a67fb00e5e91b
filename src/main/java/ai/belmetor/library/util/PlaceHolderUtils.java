/*
 * Resolves user-facing text by preferring a custom placeholder configured in SettingsManager, and
 * otherwise falls back to a default supplied by the caller.
 */
package ai.belmetor.library.util;

import ai.belmetor.library.BelmetorCustomTextPlaceHolder;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.settings.SettingsManager;

import android.content.Context;

public class PlaceHolderUtils {
    public static String getPlaceHolder(Context context,
                                        BelmetorCustomTextPlaceHolder.Key key,
                                        int fallBackValue) {
        BelmetorCustomTextPlaceHolder customPlaceHolders = SettingsManager.getInstance().getCustomPlaceHolders();
        if (customPlaceHolders != null) {
            String formattedValue = customPlaceHolders.get(key);
            // A value that is empty or only whitespace, such as "  ", counts as unset, so the
            // default is used instead.
            if (formattedValue != null && !formattedValue.trim().isEmpty()) {
                return formattedValue;
            }
        }
        // Without a Context the string resource cannot be resolved, so an empty string is returned
        // rather than the fallback.
        if (context == null) {
            return "";
        } else {
            return LocaleUtils.getLocaleStringResource(
                    InstabugCore.getLocale(context),
                    fallBackValue,
                    context
            );
        }
    }

    public static String getPlaceHolder(BelmetorCustomTextPlaceHolder.Key key, String fallbackValue) {
        BelmetorCustomTextPlaceHolder customPlaceHolders = SettingsManager.getInstance().getCustomPlaceHolders();
        if (customPlaceHolders != null) {
            String formattedValue = customPlaceHolders.get(key);
            if (formattedValue != null && !formattedValue.trim().equals("")) {
                return formattedValue;
            }
        }

        // Unlike the Context overload, this one returns the fallback exactly as given, so a null
        // fallback yields null.
        return fallbackValue;
    }
}
