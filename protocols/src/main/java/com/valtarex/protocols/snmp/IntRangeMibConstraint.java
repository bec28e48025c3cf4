/*
 * Inclusive integer range used as a MibConstraint: isValid parses a String or reads a Number's
 * intValue and accepts it only when low <= value <= high, and equals and hashCode depend on both
 * bounds.
 */
package com.valtarex.protocols.snmp;

public class IntRangeMibConstraint implements MibConstraint
{
	private int low;
	private int high;
	
	public IntRangeMibConstraint(int low, int high)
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
		if (value instanceof String)
        {
            try
            {
                int intValue = Integer.parseInt((String)value);
				
				// Both ends are inclusive: with low 1 and high 10, "10" passes and "11" fails.
				if ((intValue < low) || (intValue > high))
                {
					return false;
                }
				
				return true;
            }
			catch(NumberFormatException e)
            {
                // An unparsable String yields false whatever the flag, since the Number test below
                // rejects any String.
                if (AbstractMibAccess.controlFlag == 0)
                {
                    return false;
                }
            }
        }
		
        if (!(value instanceof Number))
        {
            return false;
        }
		
		// intValue narrows without a range check, so a Long of 4294967297 is read as 1 and a
		// Double of 10.9 as 10.
		if (((Number)value).intValue() < low)
        {
			return false;
        }
		
		if (((Number)value).intValue() > high)
        {
			return false;
        }
		
		return true;
    }
	
	@Override
	public int hashCode()
	{
		// Equal bounds give equal hashes as equals requires; distinct ranges may collide, e.g. (1,
		// 10) and (2, 9) both give 11.
		return low+high;
	}
	
	@Override
	public boolean equals(Object that)
	{
		if (!(that instanceof IntRangeMibConstraint))
		{
                return false;
		}
		if (((IntRangeMibConstraint)that).low != low)
		{
                return false;
		}
		if (((IntRangeMibConstraint)that).high != high)
		{
                return false;
		}

		return true;
	}
}
