/*
 * Walks the chain's bundles in index order and returns each key the first time it appears. The set
 * of seen keys drops a key that a later bundle repeats. The next key is found ahead of time and
 * cached, so hasMoreElements can be called any number of times before nextElement.
 */
package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Enumerates the keys of every bundle of a ResourceBundleChain, each key once.
 */
class KeyEnumeration implements Enumeration
{
    private final ResourceBundleChain chain;
    private final Set seen = new HashSet();
    private int index = 0;
    private Enumeration keys = null;
    private Object next = null;

    KeyEnumeration(ResourceBundleChain chain)
    {
        this.chain = chain;
    }

    public boolean hasMoreElements()
    {
        // Loops because a key that was already seen yields nothing, so the scan must keep going
        // until it finds a new key or runs out of bundles.
        while(next == null)
        {
            if(keys != null && keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                // Set.add returns false for a duplicate, so a key held by two bundles is returned
                // once, from the first bundle.
                if(seen.add(key))
                    next = key;
            }
            else if(index < ResourceBundleChain.getBundleCount(chain))
            {
                ResourceBundle bundle = ResourceBundleChain.getBundleAt(chain, index++);
                // A null bundle leaves keys null, so the next pass moves straight on to the
                // following index.
                keys = bundle == null ? null : bundle.getKeys();
            }
            else
                return false;
        }
        return true;
    }

    public Object nextElement()
    {
        if(!hasMoreElements())
            throw new NoSuchElementException();
        Object key = next;
        // Clears the cache so the next hasMoreElements call searches again.
        next = null;
        return key;
    }
}
