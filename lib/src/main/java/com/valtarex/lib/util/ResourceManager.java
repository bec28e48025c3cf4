/*
 * Keeps one resource loader per base name and locale, and resolves each to the closest bundle it
 * can find: first the full locale, then the language alone, then English, logging which level
 * matched. Instances come only from getManager. The constructor does the lookup once, and
 * getString then reads from that fixed bundle. A command-line driver prints the resolved locale
 * and looks up keys given as arguments.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceManager {

    private String baseName;
    private ResourceBundle bundle;

    /**
     * Shared by every call to getManager. Entries are never removed, so each manager and its
     * bundle last as long as the class does.
     */
    private static HashMap managers = new HashMap();

    private static final String[] strings = {
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        )),
        xorToString(toKeyedChars(
                  ""
        ))
    };

    public static ResourceManager getManager(String baseName) {
        return getManager(baseName, Locale.getDefault());
    }

    public static ResourceManager getManager(String baseName, Locale locale) {
        // The key is a two-element list of the base name and the locale exactly as passed in. List
        // equality compares element by element, so repeated calls with an equal name and locale
        // return the same manager.
        Object key = Arrays.asList(baseName, locale);
        ResourceManager rm = (ResourceManager) managers.get(key);
        if (rm == null) {
            rm = new ResourceManager(baseName, locale);
            managers.put(key, rm);
        }

        return rm;
    }

    private ResourceManager(String baseName, Locale locale) {
        this.baseName = baseName;

        // An empty variant is replaced by the current default variant, so en_US becomes en_US plus
        // that variant. The locale must not be null. The cache key was taken before this step, so
        // a later setDefaultVariant leaves cached managers unchanged.
        if ("".equals(locale.getVariant())) {
            locale = new Locale(locale.getLanguage(), locale.getCountry(), defaultVariant);
        }

        // try to load resources for the locale
        boolean localeMatch = false;
        boolean languageMatch = false;

        try {
            bundle = loadBundle(baseName, locale);
            // ResourceBundle.getBundle may return a parent bundle, such as fr when fr_CA is asked
            // for. A match therefore needs the bundle's own locale to equal the requested one, and
            // the placeholder from loadBundle never counts as a match.
            localeMatch = !(bundle instanceof MissingResourceBundle) && bundle.getLocale().equals(locale);

            if (!localeMatch) {
                // try to get just a language match
                locale = new Locale(locale.getLanguage(), "", locale.getVariant());
                bundle = loadBundle(baseName, locale);
                languageMatch = !(bundle instanceof MissingResourceBundle) && bundle.getLocale().equals(locale);

                if (!languageMatch) {
                    // fall back - no language match; default to english
                    locale = new Locale(Locale.ENGLISH.getLanguage(), "", locale.getVariant());
                    bundle = loadBundle(baseName, locale);
                }
            }
        }
        catch (Throwable e) {
            Trace.logInfo(strings[9],
                strings[14] + baseName +
                strings[18] +
                locale);
            // Anything thrown while loading is logged with the base name and the locale tried at
            // that point, then passed on, so getManager caches nothing for that key.
            throw e;
        }

        // Exactly one of the three log calls runs, reporting the level that matched and the
        // bundle's actual locale.
        if (localeMatch) {
            Trace.logInfo(strings[7],
                strings[10] + baseName +
                strings[13] +
                bundle.getLocale());
        } else if (languageMatch) {
            Trace.logInfo(strings[11],
                strings[12] + baseName +
                strings[16] +
                bundle.getLocale());
        } else {
            Trace.logInfo(strings[8],
                strings[15] + baseName +
                strings[17] +
                bundle.getLocale());
        }
    }

    private static String defaultVariant = xorToString(toKeyedChars(
        ""
    ));

    /**
     * Only managers created after this call see the new value, because the constructor reads it
     * once.
     */
    public static void setDefaultVariant(String variant) {
        defaultVariant = variant;
    }

    private ResourceBundle loadBundle(String baseName, Locale locale) {
        try {
            return ResourceBundle.getBundle(baseName, locale);
        }
        catch (MissingResourceException e) {
            // A placeholder is returned instead of an exception, so the constructor can tell a
            // missing bundle apart with instanceof.
            return new MissingResourceBundle(this, baseName, locale);
        }
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            Trace.logError(strings[19],
                    baseName + "" + key + "", e);
            // The key is returned between two fixed strings instead of an exception being thrown,
            // so a missing key shows up in the output rather than stopping the caller.
            return strings[21] + key + strings[20];
        }
    }

    //
    // test driver
    //

    public static void main(String[] args) {
        // printUsage exits the JVM, so args[0] below is read only when at least one argument was
        // given.
        if (args.length == 0)
            printUsage();

        String baseName = args[0];

        ResourceManager rm = ResourceManager.getManager(baseName);

        System.out.println("\n");
        System.out.println(strings[5] + baseName + "");
        System.out.println(strings[6] + Locale.getDefault());
        System.out.println(strings[2] + rm.bundle.getLocale());
        System.out.println(strings[3]);

        // Every argument after the base name is treated as a key, and each is printed with the
        // value found for it.
        for (int i = 1; i < args.length; ++i) {
            System.out.println(args[i] + strings[4]
                + rm.getString(args[i]) + "");
        }

        System.out.println("\n");

        System.exit(0);
    }

    private static void printUsage() {
        System.out.println(strings[1] +
                ResourceManager.class.getName() + strings[0]);
        System.exit(1);
    }

    /**
     * Returns the chars of the given string, xor'ing the only char of a one-char string.
     * @param s the string to obfuscate
     * @return the string obfuscated
     */
    private static char[] toKeyedChars(String s) {
        char[] chars = s.toCharArray();
        // A one-char input is xor'ed here with 'y' and then again with 'F' by xorToString at
        // position 0.
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 'y');

        return chars;
    }

    /**
     * Decodes an array of obfuscated chars by xor'ing each char with a constant key that repeats every five chars.
     * @param chars the array to be de-obfuscated
     * @return the string de-obfuscated
     */
    private static String xorToString(char[] chars) {
        // The key char is picked by position modulo 5, so positions 0, 5 and 10 all use 'F'.
        for (int i = 0, j = chars.length; i < j; i++)
            chars[i] = (char) (chars[i] ^ (char) ((i % 5 == 0) ? 'F' : ((i % 5 == 1) ? '\021' : ((i % 5 == 2) ? 'S' : ((i % 5 == 3) ? 'D' : 'y'))))) ;

        return new String(chars).intern();
    }

} //ResourceManager
