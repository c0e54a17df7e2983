// Replacement of the translation service bundle helper (com.teamcenter.translationservice.util.ResourceBundleUtils).
package com.teamcenter.translationservice.util;

import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads properties bundles from the classpath and reads them without throwing for missing keys.
 */
public class ResourceBundleUtils
{
    private ResourceBundleUtils()
    {
    }

    /**
     * @param scName bundle base name, e.g. {@code com.teamcenter.ets.ets}
     * @return the bundle for the default locale
     * @throws MissingResourceException when no such bundle is on the classpath
     */
    public static ResourceBundle getBundle(String scName)
    {
        ClassLoader zLoader = Thread.currentThread().getContextClassLoader();
        if (zLoader == null)
        {
            zLoader = ResourceBundleUtils.class.getClassLoader();
        }
        return ResourceBundle.getBundle(scName, Locale.getDefault(), zLoader);
    }

    /** @return the value of the key, or null when the bundle or the key is missing. */
    public static String getString(ResourceBundle zBundle, String scKey)
    {
        return getString(zBundle, scKey, null, false);
    }

    /**
     * @param scDefault   value returned when the key is missing
     * @param qLogMissing whether a missing key is logged as a warning
     * @return the value of the key, or the default
     */
    public static String getString(ResourceBundle zBundle, String scKey, String scDefault, boolean qLogMissing)
    {
        if (zBundle != null && scKey != null && zBundle.containsKey(scKey))
        {
            return zBundle.getString(scKey);
        }
        if (qLogMissing)
        {
            LoggerFactoryUtil.getDefaultProcessLogger().warn("Missing resource key " + scKey
                + (zBundle == null ? "" : " in bundle " + zBundle.getBaseBundleName()));
        }
        return scDefault;
    }
}
