package com.valtarex.protocols.snmp;

import com.valtarex.lib.net.IpAddress;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between the Java forms of MIB values; each gives null where the value has no such form.
 */
public class TypeConversion
{
    private TypeConversion()
    {
    }

    /** @return a Number as it is, else the value's text as a Long or a Double, or null */
    public static Number asNumber(Object value)
    {
        if (value == null || value instanceof Number)
        {
            return (Number) value;
        }
        String text = asString(value).trim();
        try
        {
            return Long.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            try
            {
                return Double.valueOf(text);
            }
            catch (NumberFormatException e2)
            {
                return null;
            }
        }
    }

    /** @throws NumberFormatException if the value is no number */
    public static long asLong(Object value)
    {
        Number number = asNumber(value);
        if (number == null)
        {
            throw new NumberFormatException(String.valueOf(value));
        }
        return number.longValue();
    }

    /** @return the text of the value; bytes are read as UTF-8 */
    public static String asString(Object value)
    {
        if (value instanceof byte[])
        {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        if (value instanceof char[])
        {
            return new String((char[]) value);
        }
        return value == null ? null : value.toString();
    }

    public static String asString(Object value, String defaultValue)
    {
        return value == null ? defaultValue : asString(value);
    }

    /** @return the bytes of the value; a string of hex pairs separated by ':' or '-' gives those bytes */
    public static byte[] asByteArray(Object value)
    {
        if (value instanceof byte[])
        {
            return (byte[]) value;
        }
        if (value instanceof IpAddress)
        {
            return ((IpAddress) value).getBytes();
        }
        if (value instanceof InetAddress)
        {
            return ((InetAddress) value).getAddress();
        }
        if (!(value instanceof String) && !(value instanceof char[]))
        {
            return null;
        }
        String text = asString(value);
        if (!text.matches("\\p{XDigit}{2}([:-]\\p{XDigit}{2})+"))
        {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        byte[] bytes = new byte[(text.length() + 1) / 3];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(text.substring(3 * i, 3 * i + 2), 16);
        }
        return bytes;
    }

    /** @return the address of four bytes, of an IPv4 InetAddress or of a dotted quad; else null */
    public static IpAddress asIpAddress(Object value)
    {
        if (value instanceof IpAddress)
        {
            return (IpAddress) value;
        }
        byte[] bytes = null;
        if (value instanceof byte[])
        {
            bytes = (byte[]) value;
        }
        else if (value instanceof InetAddress)
        {
            bytes = ((InetAddress) value).getAddress();
        }
        else if (value != null && asString(value).trim().matches("(\\d{1,3}\\.){3}\\d{1,3}"))
        {
            String[] parts = asString(value).trim().split("\\.");
            bytes = new byte[4];
            for (int i = 0; i < 4; i++)
            {
                int part = Integer.parseInt(parts[i]);
                if (part > 255)
                {
                    return null;
                }
                bytes[i] = (byte) part;
            }
        }
        return bytes != null && bytes.length == 4 ? new IpAddress(bytes) : null;
    }

    /** @return the bytes of the value in hex pairs separated by ':', or null */
    public static String asMacAddress(Object value)
    {
        byte[] bytes = asByteArray(value);
        if (bytes == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
