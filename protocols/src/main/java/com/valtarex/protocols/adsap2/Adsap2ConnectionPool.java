/*
 * Holds a single keyed connection pool on commons-pool's GenericKeyedObjectPool, with limits read
 * from system properties when the class loads and fixed defaults otherwise. When a borrow yields
 * an Adsap2Key rather than a session, SessionFactory.createSession builds the session before it is
 * handed out. Observers are passed through to that one factory. clearByAddress copies the active
 * client-to-key entries whose address matches into a second shared map, which package code reads
 * through the two accessors.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class Adsap2ConnectionPool extends GenericKeyedObjectPool {

	/**
	 * Each limit is a system property whose name comes from xorToString, falling back to the
	 * default shown, here 4 active per key; a non-numeric value makes class loading fail with
	 * NumberFormatException.
	 */
	private static final int maxActive = Integer.parseInt(System.getProperties().getProperty(xorToString(toXorChars("")), Integer.toString(4)));
	private static final int maxIdle = Integer.parseInt(System.getProperties().getProperty(xorToString(toXorChars("")), Integer.toString(1)));
	/**
	 * A default of -1 leaves the total across all keys unlimited in commons-pool.
	 */
	private static final int maxTotal = Integer.parseInt(System.getProperties().getProperty(xorToString(toXorChars("")), Integer.toString(-1)));
	/**
	 * Together with WHEN_EXHAUSTED_BLOCK, a borrow on a full key waits up to 100 ms before the
	 * pool throws.
	 */
	private static final long maxWait = Long.parseLong(System.getProperties().getProperty(xorToString(toXorChars("")), Long.toString(100)));
	private static final long timeBetweenEvictionRuns = Long.parseLong(System.getProperties().getProperty(xorToString(toXorChars("")), Long.toString(10000)));
	private static final long minEvictableIdleTime = Long.parseLong(System.getProperties().getProperty(xorToString(toXorChars("")), Long.toString(600000)));
	private static final int minIdleCount = Integer.parseInt(System.getProperties().getProperty(xorToString(toXorChars("")), Integer.toString(0)));
	private static final int bufferSize = Integer.parseInt(System.getProperties().getProperty(xorToString(toXorChars("")), Integer.toString(500)));
	private static SessionFactory factory = null;
	private static HashMap activeKeys = new HashMap();
	private static HashMap clearedKeys = new HashMap();
	private static Adsap2ConnectionPool instance = new Adsap2ConnectionPool();

	private Adsap2ConnectionPool() {
		factory = new SessionFactory(null);
		setFactory(factory);
		setMaxActive(maxActive);
		setMaxIdle(maxIdle);
		setMaxTotal(maxTotal);
		setMaxWait(maxWait);
		setTestOnBorrow(true);
		setTestOnReturn(true);
		setTestWhileIdle(true);
		setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRuns);
		setMinEvictableIdleTimeMillis(minEvictableIdleTime);
		setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
	}

	public static Adsap2ConnectionPool getInstance() {
		return instance;
	}

	@Override
	public Object borrowObject(Object keyObj) throws UnknownHostException, IOException, ExceptionRequestFailed, Exception {

		Object returnObj = super.borrowObject(keyObj);

		if (returnObj instanceof Adsap2Key) {

			// object is not an established session

			try {

				// The slot holds only a key, so the session is opened now, on the borrowing
				// thread.
				returnObj = factory.createSession((Adsap2Key)returnObj);
			}
			catch (Exception e) {

				// Null goes back under this key before rethrowing, so the failed borrow is
				// reported to the pool.
				returnObject(keyObj, null);

				throw e;
			}
			catch (Error e) {

				returnObject(keyObj, null);

				throw e;
			}
		}

		return returnObj;
	}

	public static void addObserver(Observer obs) {

		factory.addObserver(obs);
	}

	public static void deleteObserver(Observer obs) {

		factory.deleteObserver(obs);
	}

	/**
	 * Matches use exact String.equals, and entries are copied, not removed from activeKeys.
	 */
	public static void clearByAddress(String address) {

		synchronized (activeKeys) {

			Map.Entry entry = null;

			for (Iterator it = activeKeys.entrySet().iterator(); it.hasNext();) {

				entry = (Map.Entry)it.next();

				Adsap2Client adsap2Client = (Adsap2Client)entry.getKey();
				Adsap2Key adsap2Key = (Adsap2Key)entry.getValue();

				if (adsap2Key.getAddress().equals(address)) {

					clearedKeys.put(adsap2Client, adsap2Key);
				}
			}
		}
	}

	/**
	 * The shared map itself is returned, so callers see and make live changes.
	 */
	static HashMap getActiveKeys() {

		return activeKeys;
	}

	static HashMap getClearedKeys() {

		return clearedKeys;
	}

    private static char[] toXorChars(String original) {

    	char[] chars = original.toCharArray();

    	// Only one-character strings change; empty or longer ones come back as given.
    	if (chars.length == 1) {

 			chars[0] ^= 101;
    	}

    	return chars;
	}
    
    // XORs each char in place with a repeating five-value key
    private static String xorToString(char[] xored) {
    	
    	char[] result = xored;

    	for (int i = 0, mod; i < xored.length; i++) {
    		
    			// The key value cycles by index, e.g. index 7 gives 7 % 5 = 2, so 59.
    			mod = i % 5;

    			switch (mod) {

	    		case 0:
	    			
	    			mod = 56;
	    			break;
	    			
	    		case 1:
	    			
	    			mod = 100;
	    			break;
	    			
	    		case 2:
	    			
	    			mod = 59;
	    			break;
	    			
	    		case 3:
	    			
	    			mod = 29;
	    			break;
	    			
	    		default:
	    			
	    			mod = 101;
    			}

     			result[i] ^= mod;
    	}

    	// result aliases xored, so the caller's array is changed as well.
    	return (new String(xored)).intern();
    }
}
