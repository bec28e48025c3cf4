/*
 * Accepts a value only when it is a byte array whose length lies within low and high, inclusive;
 * any other type, null included, fails.
 */
package com.valtarex.protocols.snmp;

/**
 * A range of byte array lengths, bounds included.
 */
public class ByteArrayLengthMibConstraint implements MibConstraint
{
	private int low;
	private int high;

	public ByteArrayLengthMibConstraint(int low, int high)
	{
		this.low = low;
		this.high = high;
	}

	public int getLow()
	{
		return low;
	}

	public int getHigh()
	{
		return high;
	}

	@Override
	public boolean isValid(Object value)
	{
		// With bounds 1 and 4, arrays of 0 or 5 bytes fail.
		return (value instanceof byte[]) && ((byte[])value).length >= low && ((byte[])value).length <= high;
	}
}
