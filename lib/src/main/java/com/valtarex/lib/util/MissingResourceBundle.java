package com.valtarex.lib.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stands for a bundle that could not be loaded: it holds no keys, so every lookup
 * misses and ResourceManager.getString falls back.
 */
class MissingResourceBundle extends ResourceBundle
{
    private final Locale locale;

    MissingResourceBundle(ResourceManager manager, String baseName, Locale locale)
    {
        this.locale = locale;
    }

    public Locale getLocale()
    {
        return locale;
    }

    protected Object handleGetObject(String key)
    {
        return null;
    }

    public Enumeration getKeys()
    {
        return Collections.emptyEnumeration();
    }
}
