/*
 * One Theme object, created with the manager and never replaced; ApplicationContext fills its
 * fields from the settings and screens read them directly.
 */
package com.wellaren.manager;

/**
 * Holds the app's theme as the settings give it.
 */
public class ThemeManager {
    public final Theme theme = new Theme();

    public static class Theme {
        /** "DARK" picks the dark layouts; any other value the light ones. */
        public String PrimaryBgColor;
        /** The action bar's colour, such as "#1E88E5". */
        public String ActionBarBgColor;
    }
}
