package com.valtarex.protocols.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Code to perform SNMP requests/responses sent on a thread. 
 * 
 * <pre>
 *  Threads
 *  -------
 *  ThreadSnmpService (manager)
 *  SnmpServiceThread (coordinator)
 *  SnmpRequestSender
 *  SnmpResponseReceiver
 *  
 *  SnmpServiceThread creates a single java.net.DatagramSocket, which ThreadSnmpService
 *  holds for the SnmpRequestSender and SnmpResponseReceiver.
 *  
 *  ThreadSnmpService is a singleton.  Its public interface consists of the static
 *  functions startup(), shutdown() and getInstance() and the instance function 
 *  request().  ThreadSnmpService's startup() creates an SnmpServiceThread, 
 *  registering it in ThreadSnmpService's private member variable. 
 *  ThreadSnmpService's shutdown() removes the SnmpServiceThread and stops it. 
 *  ThreadSnmpService's request() passes requests along to the SnmpServiceThread. 
 *  The request() function can be called by any thread; this is the mechanism by 
 *  which multiple threads can have multiple requests outstanding at once.
 *  
 *  SnmpServiceThread is a ThreadContinuous, a thread that persists until stopped:
 *  <ul>
 *  <li>The SnmpServiceThread creates the socket, an SnmpRequestSender, an 
 *      SnmpResponseReceiver and a BlockingQueue of pending requests, and then 
 *      starts all three threads.
 *  <li>ThreadSnmpService's request() puts the SnmpRequest into the pending 
 *      BlockingQueue, hands it to the SnmpRequestSender, then waits (with a 
 *      timeout) until a response is available, resending up to the request's 
 *      retry count. During this time, another request can be passed off in a
 *      similar fashion. The SnmpServiceThread's performTask() retrieves each 
 *      response from the SnmpResponseReceiver, matches it with the pending 
 *      request by request id, and fills in the result and error status of the 
 *      caller-supplied SnmpRequest instance before notifying; when the caller 
 *      wakes back up the response received is in the SnmpRequest passed in.
 *  </ul>
 * </pre>
 */

public class ThreadSnmpService {
    /** Maximum datagram size in bytes. */
    public static final int MAX_DATAGRAM = 8192;

    public static final int SNMP_REQUEST_PORT = 161;

    public static final int SNMP_TRAP_PORT = 162;

    private static ThreadSnmpService instance = new ThreadSnmpService();

    private static SnmpServiceThread thread;

    private static DatagramSocket socket;

    /**
     * Returns the single instance of ThreadSnmpService.
     */
    public static ThreadSnmpService getInstance() {
        return instance;
    }

    private ThreadSnmpService() {
    }

    /**
     * Starts up the SNMP service.
     * 
     * @throws SocketException
     *             if the socket could not be opened
     */
    public synchronized static void startup() throws SocketException {
        try {
            SnmpServiceThread thread = getInstance().thread;
            if (thread == null) {
                getInstance().thread = new SnmpServiceThread();
            }
        } catch (SocketException e) {
            throw e;
        }
    }

    public synchronized static void shutdown() {
        SnmpServiceThread thread = getInstance().thread;
        if (thread != null) {
            getInstance().thread = null;
            try {
                thread.stopThreadAndWait(8000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts an SnmpRequest to this service.
     * 
     * @param request
     *            the request to post
     * @return true if successful, false if not
     */
    public boolean request(SnmpRequest request) {
        SnmpServiceThread thread = getInstance().thread;
        if (thread == null) {
            request.setErrorStatus(SnmpErrorStatus.NORESOURCE);
            return false;
        }
        return thread.request(request);
    }

    static DatagramSocket setSocket(DatagramSocket socket) {
        ThreadSnmpService.socket = socket;
        return socket;
    }

    static DatagramSocket getSocket() {
        return socket;
    }

    
    private static final String timeoutProperty        = System.getProperties().getProperty(
                                                                fromXorChars(
                                                                    toXorChars("")
                                                                )
                                                            );

    /** Request timeout in milliseconds, read from a system property; 1000 if the property is not set. */
    private static final long timeoutMillis = timeoutProperty == null ? 1000L : Long.parseLong(timeoutProperty);

    /** @return the request timeout in milliseconds */
    static long getTimeoutMillis() {
        return timeoutMillis;
    }

    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] ^= 0x62; //98
        }
        return ca;
    }
    
    private static String fromXorChars(char[] ca) {
        char[] ca1 = ca;
        int key = 0;        
        for (int i = 0, j = ca.length; i < j; ++i) {
            key = 0;
            char c = (char)(ca1[i] ^ key); 
            switch (i % 5) {
                case 0:
                    key = 0x35; //53;
                    break;
                case 1:
                    key = 0x16; //22;
                    break;
                case 2:
                    key = 0x67; //103;
                    break;
                case 3:
                    key = 0x15; //21;
                    break;
                case 4:
                    key = 0x62; //98;
                    break;
            }
            ca1[i] = (char)(c ^ key);         
        }
        return new String(ca1).intern();      
    }
}
