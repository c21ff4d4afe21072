/*
 * Derives the app package and its short theme name from the generated R class.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import com.privolor.keyboard.theme.supercolor.R;

public class ThemeUtils {
    /**
     * Example: R's name com.privolor.keyboard.theme.supercolor.R loses its last part, giving
     * com.privolor.keyboard.theme.supercolor, and the short name is then supercolor.
     */
    private static final String APP_PACKAGE = R.class.getName().substring(0, R.class.getName().lastIndexOf('.'));

    /** The theme this app ships: the last part of the app package ("...theme.supercolor"). */
    public static String getDefaultShortName() {
        return APP_PACKAGE.substring(APP_PACKAGE.lastIndexOf('.') + 1);
    }

    /** The utm_source of the store referrers: this app's package. */
    public static String getUtmSource() {
        return APP_PACKAGE;
    }
}
