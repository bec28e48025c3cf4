package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/** This class maintains a pool of AsmpSession objects whose pool entries
 *  are String keys rather than AsmpKey objects.
 */
public class AnonymousAsmpConnectionPool
extends GenericKeyedObjectPool
{
	private static final int maxActive                = Integer.parseInt(System.getProperties().getProperty(
	    decodeXor(xorToChars("")), Integer.toString(4)));
    private static final int maxIdle                  = Integer.parseInt(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Integer.toString(1)));
    private static final int maxTotal                 = Integer.parseInt(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Integer.toString(-1)));
    private static final long maxWait                 = Long.parseLong(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Long.toString(100)));
    private static final long timeBetweenEvictionRuns = Long.parseLong(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Long.toString(10000)));
    private static final long minEvictableIdleTime    = Long.parseLong(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Long.toString(600000)));
    private static final int retries                  = Integer.parseInt(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Integer.toString(0)));
    private static final int retryDelay               = Integer.parseInt(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Integer.toString(500)));

	private static AsmpSessionPoolFactory sessionFactory = null;
	private static AnonymousAsmpConnectionPool instance = new AnonymousAsmpConnectionPool(); 

	private AnonymousAsmpConnectionPool() 
	{
		sessionFactory = new AsmpSessionPoolFactory();
		// Set object pool factory
		this.setFactory(sessionFactory);
		// Max number of active connections per key.
		this.setMaxActive(maxActive);
		
		// Maximum number of idle connections to leave open.
		this.setMaxIdle(maxIdle);
		
		// Total of active and idle connections over all keys.
        // A negative value means no limit other than maxActive.
		this.setMaxTotal(maxTotal);
		
		// The amount of time in msec to wait for a connection when
		// maxActive is reached.
		this.setMaxWait(maxWait);
		
		// Make sure the connection is alive before using it.
		this.setTestOnBorrow(true);
		
		// This returned connection must be alive to be returned to the pool.
		this.setTestOnReturn(true);
		
		// Test idle connections during eviction runs.
		this.setTestWhileIdle(true);
	    
	    // Interval between checks of idle connections.
	    this.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRuns);
	    
	    // Idle time after which a connection may be evicted.
	    this.setMinEvictableIdleTimeMillis(minEvictableIdleTime);
	    
	    // Wait up to maxWait for a connection when the pool is exhausted.
	    this.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
	}
	
	public static AnonymousAsmpConnectionPool getInstance()
	{
		return instance;		
	}
	
	/**
	 * Borrows a pooled object; when the pool hands back a String, a new
	 * session is created for it.
	 */
	@Override
	public Object borrowObject(Object key)
	throws UnknownHostException, IOException, Exception
	{
		Object result = super.borrowObject(key);
		if (result instanceof String) {
			try {
				result = sessionFactory.createSession((String) result);
			}	catch(java.net.UnknownHostException e) {
	            // The object pool treats the borrowObject as having been successful,
	            // so give the slot back before rethrowing.
			    returnObject(key, null);
				throw e;
			}	catch (java.io.IOException e) {
                // The object pool treats the borrowObject as having been successful,
                // so give the slot back before rethrowing.
                returnObject(key, null);
				throw e;
			}	catch (java.lang.RuntimeException e) {
                // The object pool treats the borrowObject as having been successful,
                // so give the slot back before rethrowing.
                returnObject(key, null);
			    throw e;
			} catch (Error e) {
                // The object pool treats the borrowObject as having been successful,
                // so give the slot back before rethrowing.
                returnObject(key, null);
			    throw e;
			}
		}
		return result;
	}
	
	public static void addObserver(Observer observer)
	{
		sessionFactory.addObserver(observer);
	}
	
	public static void deleteObserver(Observer observer)
	{
		sessionFactory.deleteObserver(observer);
	}
	
	/**
	 * @return The user name the pool's sessions log in with: none, the pool is anonymous.
	 */
	static String getUsername()
	{
		return "";
	}

	/**
	 * @return The password the pool's sessions log in with: none.
	 */
	static String getPassword()
	{
		return "";
	}

	static int getRetries()
	{
		return retries;
	}
	
	static int getRetryDelay()
	{
		return retryDelay;
	}
	
    /**
     * Decode a string that has been encoded just to obscure the meaning.
     * 
     * @param chars An array of characters that are XORed, then it is converted to a
     *              string and it is interned.
     * 
     * @return A string that is the result of the conversion and has been interned. 
     */
    private static String decodeXor(char[] chars) {

        char[] decyphered = chars;
        String result;
        char b;
        for (int x = 0, y = decyphered.length; x < y; x++) {
            b = decyphered[x];
            switch (x % 5) {
                case 0:
                    decyphered[x] = (char) (b ^ 123);
                    break;
                case 1:
                    decyphered[x] = (char) (b ^ 121);
                    break;
                case 2:
                    decyphered[x] = (char) (b ^ 9);
                    break;
                case 3:
                    decyphered[x] = (char) (b ^ 45);
                    break;
                default:
                    decyphered[x] = (char) (b ^ 105);
                    break;
            }
        }

        result = new String(decyphered);
        return result.intern();
    }


    /**
     * Converts a string to a character array; a string shorter than two
     * characters has its first character XORed with the mask.
     * 
     * @param toConvert The string that will be converted.
     * 
     * @return The character array
     */
    private static char[] xorToChars(String toConvert) {

        char[] converted = toConvert.toCharArray();
        if (converted.length == 1) {
            converted[0] = (char) (converted[0] ^ 105);
        }

        return converted;
    }
}
