package com.valtarex.protocols.snmp;

/**
 * A single allowed integer value, given as a number or as a string.
 */
public class IntMibConstraint implements MibConstraint
{
	private int value;

	public IntMibConstraint(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	@Override
	public boolean isValid(Object value)
	{
		if (value instanceof String)
		{
			try
			{
				return Integer.parseInt((String)value) == this.value;
			}
			catch(NumberFormatException e)
			{
				return false;
			}
		}
		return (value instanceof Number) && ((Number)value).intValue() == this.value;
	}
}
