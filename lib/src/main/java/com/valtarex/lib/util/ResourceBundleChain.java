/*
 * Resolves resource lookups by trying a chain of bundles built from one base name and a list of
 * locales, with the most specific name first and the base name as the last fallback. The
 * constructor only builds the names. Each bundle is loaded on first access through getBundle and
 * then cached. handleGetObject returns the first value found along the chain, and the static
 * accessors expose the chain length and its bundles by position.
 */
package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ResourceBundleChain extends ResourceBundle
{

    
    public ResourceBundleChain(String basefile, Locale locales[], ClassLoader classLoader)
    {
        int stop = ThreadContinuous.stopFlag;
        baseName = basefile;
        loader = classLoader;
        // Sized for one base name plus up to three names per locale; e.g. a locale with language
        // and country, no variant, and a language not equal to strings[0] yields
        // base+language+country, then base+language, then the base name, so bundleCount is 3.
        bundles = new ResourceBundle[1 + 3 * locales.length];
        bundleNames = new String[1 + 3 * locales.length];
        int i = 0;
        boolean baseAdded = false;
        for(int j = 0; j < locales.length; j++)
        {
            if(locales[j].getVariant() != null && locales[j].getVariant().length() > 0)
                bundleNames[i++] = basefile + "" + locales[j].getLanguage() + "" + locales[j].getCountry() + "" + locales[j].getVariant();
            if(locales[j].getCountry() != null && locales[j].getCountry().length() > 0)
                bundleNames[i++] = basefile + "" + locales[j].getLanguage() + "" + locales[j].getCountry();
            bundleNames[i++] = basefile + "" + locales[j].getLanguage();
            // Puts the base name right after the names of a locale whose language equals
            // strings[0], instead of at the end.
            if(locales[j].getLanguage().equals(strings[0]))
            {
                bundleNames[i++] = basefile;
                baseAdded = true;
            }
            // The stop flag is read once before the loop, so when it is nonzero only the first
            // locale is processed.
            if(stop != 0)
                break;
        }

        // the base bundle is always the last fallback
        if(!baseAdded)
            bundleNames[i++] = basefile;
        // Only the first bundleCount slots are ever searched.
        bundleCount = i;
    }

    public Enumeration getKeys()
    {
        return new KeyEnumeration(this);
    }

    protected Object handleGetObject(String s)
    {
        int stop = ThreadContinuous.stopFlag;
        // Bundles are tried in chain order, so the most specific bundle holding the key wins; a
        // missing key in one bundle is swallowed and the next bundle is tried.
        for(int i = 0; i < bundleCount; i++)
        {
            ResourceBundle bundle = getBundle(i);
            if(bundle != null)
            {
                try
                {
                    return bundle.getObject(s);
                }
                catch(MissingResourceException ignored) { }
            }
            if(stop != 0)
                break;
        }

        // Reached when no bundle holds the key, or after the first slot when the stop flag was
        // nonzero.
        throw new MissingResourceException(strings[1], baseName, s);
    }

    // loads the bundle lazily on first access and caches it
    private ResourceBundle getBundle(int i)
    {
        ResourceBundle bundle = bundles[i];
        if(bundle == null)
        {
            String s = bundleNames[i];
            if(s == null)
                return null;
            bundle = ThreadLocalization.lookupBundle(s, loader);
            // Clearing the name marks the slot as looked up, so a lookup that returned null is not
            // repeated; later calls return null at the name check.
            bundleNames[i] = null;
            bundles[i] = bundle;
        }
        return bundle;
    }

    static int getBundleCount(ResourceBundleChain chain)
    {
        return chain.bundleCount;
    }

    static ResourceBundle getBundleAt(ResourceBundleChain chain, int i)
    {
        return chain.getBundle(i);
    }

    private static char[] toChars(String s)
    {
        char chars[] = s.toCharArray();
        // Only single-character strings get this extra XOR before decode.
        if(chars.length == 1)
            chars[0] ^= 0x63;
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its index modulo 5, so the caller's array
     * is changed, and returns the interned result.
     */
    private static String decode(char chars[])
    {
        char buffer[] = chars;
        char source[] = buffer;
        int i = source.length;
        for(int j = 0; j < i; j++)
        {
            char c;
            switch(j % 5)
            {
            case 0:
                c = '\u004F';
                break;

            case 1:
                c = '\u0062';
                break;

            case 2:
                c = '\135';
                break;

            case 3:
                c = '\u0061';
                break;

            default:
                c = 'c';
                break;
            }
            buffer[j] ^= c;
        }

        return (new String(buffer)).intern();
    }

    private final ResourceBundle bundles[];
    private final String bundleNames[];
    private final int bundleCount;
    private final String baseName;
    private final ClassLoader loader;
    private static final String strings[] = {
        decode(toChars("")), decode(toChars(""))
    };

}
