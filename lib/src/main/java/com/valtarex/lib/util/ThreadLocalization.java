package com.valtarex.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 *
 * This class is meant to centralize localization support for all threads.  Currently, it supports locale and
 * time zone.
 */
public class ThreadLocalization {


    private static final ThreadLocal localization = new ThreadLocal();
    private Locale[] locales = null;
    private TimeZone timeZone = null;

    /**
     * Sets the Locale for the current thread.
     *
     * @param locale the new Locale in effect; if <code>null</code>, then
     *               the default system Locale is used.
     */
    public static void setLocale(Locale locale) {
        setLocales(locale == null ? null : new Locale[] { locale });
    }

    /**
     * Sets the Locales for the current thread.
     *
     * @param locales the new list of Locales in effect; if <code>null</code>, then the default system Locale is used.
     */
    public static void setLocales(Locale[] locales) {
        ThreadLocalization manager = (ThreadLocalization) localization.get();
        if (manager == null) {
            manager = new ThreadLocalization();
            localization.set(manager);
        }
        manager.updateLocales(locales);
    }

    /**
     * Sets the TimeZone for the current thread.
     *
     * @param timeZone the new TimeZone in effect; if <code>null</code>, then the default system TimeZone is used.
     */
    public static void setTimeZone(TimeZone timeZone) {
        ThreadLocalization manager = (ThreadLocalization) localization.get();
        if (manager == null) {
            manager = new ThreadLocalization();
            localization.set(manager);
        }
        manager.updateTimeZone(timeZone);
    }

    /**
     * Returns the current Locale for the current thread if one was set.
     * Otherwise, the default system Locale is returned.
     *
     * @return the Locale for this thread if it was set, otherwise the default system Locale
     */
    public static Locale getLocale() {
        ThreadLocalization manager = (ThreadLocalization) localization.get();
        if (manager == null)
            return Locale.getDefault();
        return manager.currentLocales()[0];
    }

    /**
     * Returns the current list of Locales for the current thread if they were set; otherwise, the default
     * system Locale, as an array of one element, is returned.
     *
     * @return the Locales for this thread if they were set, otherwise the default system Locale as an array of
     * one element
     */
    public static Locale[] getLocales() {
        ThreadLocalization manager = (ThreadLocalization) localization.get();
        if (manager == null)
            return new Locale[] { Locale.getDefault() };
        return manager.currentLocales();
    }

    /**
     * Returns the current TimeZone for the current thread if it was set.
     * Otherwise, the default system TimeZone is returned.
     *
     * @return the TimeZone for this thread if it was set, otherwise the default system TimeZone
     */
    public static TimeZone getTimeZone() {
        ThreadLocalization manager = (ThreadLocalization) localization.get();
        if (manager == null)
            return TimeZone.getDefault();
        return manager.currentTimeZone();
    }

    /**
     * Returns the ResourceBundle for the given 'baseName'.
     * This method effectively calls <br><br>
     * {@link ThreadLocalization#getBundle(String, ClassLoader)}<br><br>
     * <b>Note:</b> The used ClassLoader is retrieved from the Thread, which
     * is in effect when this method is called.
     *
     * @param baseName the base name of a ResourceBundle
     * @return the ResourceBundle for the baseName
     */
    public static ResourceBundle getBundle(String baseName) {
      return getBundle(baseName, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Returns the ResourceBundle for the given 'baseName' and by using locale settings of the current thread.
     *
     * @param baseName the base name
     * @param loader the used ClassLoader to load the ResourceBundle where baseName is pointing to
     * @return the ResourceBundle for the baseName and the current Locales of the current thread
     */
    public static ResourceBundle getBundle(String baseName, ClassLoader loader) {
      return new ResourceBundleChain(baseName, getLocales(), loader);
    }

    private ThreadLocalization() {}

    private TimeZone currentTimeZone() {
        if (timeZone != null)
            return timeZone;
        return TimeZone.getDefault();
    }

    private Locale[] currentLocales() {
        if (locales != null)
            return locales;
        return new Locale[] { Locale.getDefault() };
    }

    private void updateTimeZone(TimeZone timeZone) {
        if (timeZone == null ||
            timeZone.equals(TimeZone.getDefault())) {
            this.timeZone = null;
            if (locales == null)
                localization.set(null);
        } else {
            this.timeZone = timeZone;
        }
    }

    private void updateLocales(Locale[] locales) {
        if (locales == null ||
            locales.length == 0 ||
            locales.length == 1 && locales[0].equals(Locale.getDefault())) {
            this.locales = null;
            if (timeZone == null)
                localization.set(null);
        } else {
            this.locales = locales;
        }
    }

    /**
     * Loads the bundle for baseName with the given loader, first as a class and then as a
     * properties file, and caches the result per loader.
     * @return the bundle found
     */
    private static ResourceBundle findBundle(String baseName, ClassLoader loader) {
        ResourceBundle bundle = null;
        Map loaderBundles;

        synchronized (bundleCache) {
            loaderBundles = (Map) bundleCache.get(loader);
            if (loaderBundles == null) {
                loaderBundles = new HashMap();
                bundleCache.put(loader, loaderBundles);
            }
        }

        synchronized (loaderBundles) {
            if (loaderBundles.containsKey(baseName))
                return (ResourceBundle) loaderBundles.get(baseName);
        }

        // try as classname
        if (bundle == null) {

            try {
                bundle = (ResourceBundle) loader.loadClass(baseName).newInstance();
            }
            catch (Exception e) {
            }

        }

        // try as properties file
        if (bundle == null) {

            String resourceName = baseName.replace('.', '/') + propertiesSuffix;

            InputStream stream = null;
            try {
                stream = loader.getResourceAsStream(resourceName);
                if (stream == null)
                    stream = loader.getResourceAsStream("" + resourceName);

                if (stream != null)
                    bundle = new PropertyResourceBundle(stream);
            } catch (IOException e) {
            }
            finally {
                try {
                    stream.close();
                }
                catch (Exception e) {
                }
            }
        }

        // cache the result
        synchronized (loaderBundles) {
          loaderBundles.put(baseName, bundle);
        }
        return bundle;
    }

    // package access to the cached bundle lookup
    static ResourceBundle lookupBundle(String baseName, ClassLoader loader) {
        return findBundle(baseName, loader);
    }

    private static Map bundleCache = new HashMap();

    private static final String propertiesSuffix = xorToString(toKeyedChars(
              ""
    ));


    /**
     *
     * @param s the string to obfuscate
     * @return the string obfuscated
     */
    private static char[] toKeyedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 'o');

        return chars;
    }

    /**
     *
     * @param chars the array to be de-obfuscated
     * @return the string de-obfuscated
     */
    private static String xorToString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++)
            chars[i] = (char) (chars[i] ^ (char) ((i % 5 == 0) ? 'M' : ((i % 5 == 1) ? 'm' : ((i % 5 == 2) ? '\026' : ((i % 5 == 3) ? '\033' : 'o'))))) ;

        return new String(chars).intern();
    }

} //ThreadLocalization
