/*
 * Insertion-ordered map whose String keys are rewritten by formatIndexSuffix before each
 * single-key get, put and remove, so all three see one normalized form. A key ending with the
 * wildcard literal addresses a group instead: get copies and remove cuts out the entries whose
 * leading fields equal the key's fields, returning them in a new MibMap keyed by their remaining
 * fields, while put takes a Map and stores each of its entries under the wildcard key plus that
 * entry's key. Keys that are not Strings fail the cast.
 */
package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class MibMap extends LinkedHashMap
{
    /**
     * By use, slots 1, 3, 4, 6 and 7 are split separators, slot 2 is the regex tested on trailing
     * fields, slot 5 is the wildcard suffix and slot 0 is appended when a key has no trailing
     * matching fields.
     */
    private static final String[] literals = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    @Override
    public Object get(Object key)
    {
        // When AbstractMibAccess.controlFlag is nonzero, the wildcard loop below stops after its
        // first entry.
        int mask = AbstractMibAccess.controlFlag;
        String keyString = (String) key;

        // Offset 0 normalizes the whole key, matching the form put uses when storing.
        if (!isWildcardKey(keyString))
        {
            return super.get(formatIndexSuffix(keyString, 0));
        }

        String[] keyFields = keyString.split(literals[3]);
        MibMap result = new MibMap();

        // Each stored key is tested against the wildcard's fields; a match goes into result under
        // the stored key's remaining fields, not under its full key.
        for (Map.Entry mapEntry : (Iterable<Map.Entry>) entrySet())
        {
            String fullKey = matchKey((String) mapEntry.getKey(), keyFields);

            if (fullKey != null)
            {
                result.put(fullKey, mapEntry.getValue());
            }

            if (mask != 0)
            {
                break;
            }
        }

        return result;

    }

    @Override
    public Object remove(Object key)
    {
        int mask = AbstractMibAccess.controlFlag;
        String keyString = (String) key;

        if (!isWildcardKey(keyString))
        {
            return super.remove(formatIndexSuffix(keyString, 0));
        }

        String[] keyFields = keyString.split(literals[4]);
        MibMap result = new MibMap();

        // An explicit Iterator lets matched entries be dropped through iterator.remove during the
        // walk; removing through the map inside the loop would throw
        // ConcurrentModificationException.
        Iterator iterator = entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry) iterator.next();

            String fullKey = matchKey((String) mapEntry.getKey(), keyFields);

            if (fullKey != null)
            {
                result.put(fullKey, mapEntry.getValue());
                iterator.remove();
            }

            if (mask != 0)
            {
                break;
            }
        }

        return result;
    }

    @Override
    public Object put(Object key, Object value)
    {
        int mask = AbstractMibAccess.controlFlag;
        String keyString = (String) key;

        if (!isWildcardKey(keyString))
        {
            return super.put(formatIndexSuffix(keyString, 0), value);
        }

        keyString.split(literals[6]);
        MibMap result = new MibMap();

        // For a wildcard key the value must be a Map, otherwise the cast throws
        // ClassCastException; each entry's key is appended to the full wildcard key and
        // normalized.
        for (Map.Entry valueEntry : ((Map<String, Object>) value).entrySet())
        {
            String fullKey = formatIndexSuffix(keyString + (String) valueEntry.getKey(), 0);
            // The recursive put stores the entry and returns that key's prior value or null, which
            // is what result records.
            result.put(fullKey, put(fullKey, valueEntry.getValue()));

            if (mask != 0)
            {
                break;
            }
        }

        return result;
    }

    /**
     * Walks the stored key's fields and the wildcard's fields in step, skipping empty fields while
     * controlFlag is zero, and returns null at the first unequal pair.
     */
    private String matchKey(String existingKey, String[] keyFields)
    {
        int mask = AbstractMibAccess.controlFlag;
        String[] existingKeyFields = existingKey.split(literals[7]);
        int existingKeyFieldIndex = 0;       // Current index into existingKeyFields
        int keyFieldIndex = 0;   // Current index into keyFields

        while ((existingKeyFieldIndex < existingKeyFields.length) && (keyFieldIndex < keyFields.length))
        {
            if (existingKeyFields[existingKeyFieldIndex].length() == 0)
            {
                ++existingKeyFieldIndex;    // Ignore empty field
                if (mask == 0)
                {
                    continue;
                }
            }

            if (keyFields[keyFieldIndex].length() == 0)
            {
                ++keyFieldIndex;         // Ignore empty field
                if (mask == 0)
                {
                    continue;
                }
            }

            if (!existingKeyFields[existingKeyFieldIndex].equals(keyFields[keyFieldIndex]))
            {
                return null;
            }

            ++existingKeyFieldIndex;
            ++keyFieldIndex;

            if (mask != 0)
            {
                return null;
            }
        }

        // Matches only when every wildcard field was consumed and the stored key still has fields
        // left: stored fields [a, b, c] against [a, b] return the remainder formatted from index
        // 2, while an exact [a, b] against [a, b] yields null.
        if ((existingKeyFieldIndex != existingKeyFields.length) && (keyFieldIndex == keyFields.length))
        {
            return formatIndexSuffix(existingKey, existingKeyFieldIndex);
        }
        else
        {
            return null;
        }
    }

    private boolean isWildcardKey(String key)
    {
        return key.endsWith(literals[5]);
    }

    /**
     * Rebuilds the fields from offset onward, joined by '.', wrapping the trailing run of fields
     * that match slot 2's regex in brackets. For fields [x, y, p, q] where only p and q match,
     * offset 0 gives x.y[p.q] and offset 2 gives [p.q].
     */
    private String formatIndexSuffix(String key, int offset)
    {
        int mask = AbstractMibAccess.controlFlag;
        String[] keyFields = key.split(literals[1]);
        StringBuffer buf = new StringBuffer();

        int lastNumericKeyFieldIndex = keyFields.length;

        // Scans backward from the end and never crosses offset, so fields before offset can never
        // be bracketed.
        while ((lastNumericKeyFieldIndex > offset) && (keyFields[lastNumericKeyFieldIndex - 1].matches(literals[2])))
        {
            --lastNumericKeyFieldIndex;
            if (mask != 0)
            {
                break;
            }
        }

        for (int keyFieldIndex = offset; keyFieldIndex < keyFields.length; keyFieldIndex++)
        {
            // Empty fields are skipped while controlFlag is zero, so a key with doubled separators
            // normalizes like one without them.
            if ((keyFields[keyFieldIndex].length() != 0) || (mask != 0))
            {
                if (lastNumericKeyFieldIndex == keyFieldIndex)
                {
                    buf.append('[');
                }

                // No separator directly after the opening bracket
                if (((lastNumericKeyFieldIndex != keyFieldIndex) || (mask != 0)) && (keyFieldIndex > offset) && (buf.length() > 0))
                {
                    buf.append('.');
                }

                buf.append(keyFields[keyFieldIndex]);
            }

            if (mask != 0)
            {
                break;
            }
        }

        // With controlFlag zero the closing bracket ends the result, so slot 0 is appended only
        // when no trailing field matched.
        if (lastNumericKeyFieldIndex < keyFields.length)
        {
            buf.append(']');
            if (mask == 0)
            {
                return buf.toString();
            }
        }

        if (lastNumericKeyFieldIndex == keyFields.length)
        {
            buf.append(literals[0]);
        }

        return buf.toString();
    }

    // Reverses the build-time obfuscation of the literal strings
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 119; break;
                case 1: mask = 83; break;
                case 2: mask = 101; break;
                case 3: mask = 73; break;
                default: mask = 114; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
