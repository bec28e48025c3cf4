/*
 * An inclusive length range for String values; for low 1 and high 8, "abc" passes, and "" or any
 * non-String fails.
 */
package com.valtarex.protocols.snmp;

/**
 * A range of string lengths, bounds included.
 */
public class StringLengthMibConstraint implements MibConstraint
{
	private int low;
	private int high;

	public StringLengthMibConstraint(int low, int high)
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
		return (value instanceof String) && ((String)value).length() >= low && ((String)value).length() <= high;
	}
}
