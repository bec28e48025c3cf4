package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * This class maintains a pool of AsmpSession objects whose pool entries
 * are AsmpKey objects.
 */

public class AsmpConnectionPool
extends GenericKeyedObjectPool
{
	private static final String[] logLabels = new String[] { 
	        decodeXor(xorToChars("")),
            decodeXor(xorToChars("")),
            decodeXor(xorToChars("")),
            decodeXor(xorToChars("")),
            decodeXor(xorToChars("")),
            decodeXor(xorToChars("")),
            decodeXor(xorToChars("")),
            decodeXor(xorToChars("")), 
            decodeXor(xorToChars("")),
            decodeXor(xorToChars("")),
	        decodeXor(xorToChars("")),
	        decodeXor(xorToChars(""))
	    };

	private static final int maxActive                = Integer.parseInt(System.getProperties().getProperty(
	    decodeXor(xorToChars("")), Integer.toString(4)));
    private static final int maxIdle                  = Integer.parseInt(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Integer.toString(1)));
    private static final int maxTotal                 = Integer.parseInt(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Integer.toString(50)));
    private static final long maxWait                 = Long.parseLong(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Long.toString(5000)));
    private static final long timeBetweenEvictionRuns = Long.parseLong(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Long.toString(5000)));
    private static final long minEvictableIdleTime    = Long.parseLong(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Long.toString(60000)));
    private static final int retries                  = Integer.parseInt(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Integer.toString(0)));
    private static final int retryDelay               = Integer.parseInt(System.getProperties().getProperty(
        decodeXor(xorToChars("")), Integer.toString(500)));
    
	private static AsmpSessionFactory sessionFactory = null;
    private static HashMap sessions = new HashMap();
    private static HashMap matchedSessions = new HashMap();      // used by clearByAddress()
	private static AsmpConnectionPool instance = new AsmpConnectionPool(); 
	
	private AsmpConnectionPool() 
	{
		sessionFactory = new AsmpSessionFactory();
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
	
	    // Log some values
	    Trace.logInfo(logLabels[7], logLabels[2] + maxActive);
	    Trace.logInfo(logLabels[0], logLabels[10] + maxIdle);
	    Trace.logInfo(logLabels[8], logLabels[4] + maxTotal);	   
	    Trace.logInfo(logLabels[5], logLabels[9] + maxWait);
	    Trace.logInfo(logLabels[3], logLabels[1] + timeBetweenEvictionRuns);
	    Trace.logInfo(logLabels[11], logLabels[6]  + minEvictableIdleTime);
	    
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
	
	public static AsmpConnectionPool getInstance()
	{
		return instance;		
	}
	
	/**
	 * Borrows a pooled object; when the pool hands back an AsmpKey, a new
	 * session is created for it.
	 */
	@Override
	public Object borrowObject(Object key)
	throws UnknownHostException, IOException, Exception
	{
		Object result = super.borrowObject(key);
		if (result instanceof AsmpKey) {
			try {
				result = sessionFactory.createSession((AsmpKey) result);
			}	catch(java.net.UnknownHostException e) {
	            // The object pool treats the borrowObject as having been
	            // successful, so give the slot back before rethrowing.
			    returnObject(key, null);

				throw e;
            }   catch (java.io.IOException e) {
                // The object pool treats the borrowObject as having been
                // successful, so give the slot back before rethrowing.
                returnObject(key, null);
                
                throw e;
			}	catch (java.lang.RuntimeException e) {
	            // The object pool treats the borrowObject as having been
	            // successful, so give the slot back before rethrowing.
                returnObject(key, null);

			    throw e;
            } catch (Error e) {
                // The object pool treats the borrowObject as having been
                // successful, so give the slot back before rethrowing.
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
	 * Copies every session whose key has the given address into the
	 * matched sessions map.
	 * 
	 * @param address - the address to match
	 */
	public static void clearByAddress(String address)
	{
	    boolean singlePass = ThreadAsmpSession.singlePass;
	    
	    synchronized(sessions) {     
	        
	        Iterator it = sessions.entrySet().iterator();
	        Map.Entry me;
	        
	        ThreadAsmpSession tAS;
	        AsmpKey key;
	        
	        try {
	            
	         while (it.hasNext()) {
	                
	                me = (Map.Entry)it.next();
	                tAS = (ThreadAsmpSession)me.getKey();
	                key = (AsmpKey)me.getValue();
	                
	                if (key.getAddress().equals(address))
	                    matchedSessions.put(tAS, key);
	         
	                if (singlePass) break;
	         }
	        }	catch (RuntimeException e) {
	            throw e;
	        }
        }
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
         * @return The HashMap of thread sessions and their keys for this pool. 
         */
        static HashMap getSessions() {
        
            return sessions;
        }
        
        /**
         * @return The HashMap of sessions matched by clearByAddress().
         */ 
        static HashMap getMatchedSessions() {
            
            return matchedSessions;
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
                        decyphered[x] = (char) (b ^ 28)   ;
                        break;
                    case 1:
                        decyphered[x] = (char) (b ^ 6)   ;
                        break;
                    case 2:
                        decyphered[x] = (char) (b ^ 108)   ;
                        break;
                    case 3:
                        decyphered[x] = (char) (b ^ 63)   ;
                        break;
                    default:
                        decyphered[x] = (char) (b ^ 85)   ;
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
                converted[0] = (char) (converted[0] ^ 85);
            }

            return converted;
        }
}
