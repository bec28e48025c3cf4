/*
 * Runs SNMP exchanges over one shared datagram socket, with a sender thread and a receiver thread
 * working beside this service thread. A caller's request() adds the SnmpRequest to the pending
 * queue, hands it to the sender, and waits on the request object's monitor. Meanwhile
 * performTask() takes each response from the receiver and matches it to a pending request by
 * request id. It then fills in the request and notifies the waiting caller. The socket is
 * registered with ThreadSnmpService before either helper thread is created, and cleanup() tears
 * the parts down in a fixed order.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.net.DatagramSocket;
import java.net.SocketException;

class SnmpServiceThread extends ThreadContinuous {
    BlockingQueue pending;

    SnmpRequestSender sender;

    SnmpResponseReceiver receiver;

    SnmpServiceThread() throws SocketException {
        super(0L);
        ThreadSnmpService.setSocket(new DatagramSocket());
        
        // Initialize the sender
        pending = new BlockingQueue();
        sender = new SnmpRequestSender();
        sender.setPriority(Thread.MIN_PRIORITY);
        sender.setDaemon(true);
        // Thread names and log texts are taken by index from encodedStrings, which is filled once
        // when the class loads.
        sender.setName(encodedStrings[36]);
        sender.start();

        // Initialize the receiver
        receiver = new SnmpResponseReceiver();
        receiver.setPriority(Thread.MIN_PRIORITY);
        receiver.setDaemon(true);
        receiver.setName(encodedStrings[34]);
        receiver.start();

        // Initialize the service
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
        setName(encodedStrings[35]);
        start();
        Trace.logInfo(encodedStrings[38], encodedStrings[37]);
    }

    protected void performTask() {
        try {
            com.valtarex.lib.debug.Assert.isNotEventDispatchThread();
            // When remove() throws ExceptionNoValue, this pass ends without dispatching anything,
            // and the catch below treats that as normal.
            GetResponse response = receiver.remove();
            Trace.logInfo(encodedStrings[0], encodedStrings[4] + response.getRequestId() + encodedStrings[2]);
            dispatchResponse(response);
        } catch (ExceptionNoValue e) {
            // it's ok
        } catch (InterruptedException e) {
            Trace.logError(encodedStrings[3], encodedStrings[1]);
        }
    }

    /**
     * Scans the pending queue under its lock and stops at the first request with the same id. A
     * response whose request has already timed out and been removed finds no match and is dropped.
     * The response is stored and the waiter notified while holding the request's own lock, the
     * same lock request() holds while waiting.
     */
    private void dispatchResponse(GetResponse response) {
        synchronized (pending) {
            for (int i = 0; i < pending.size(); ++i) {
                SnmpRequest request = (SnmpRequest) pending.elementAt(i);
                if (request.getRequestId() == response.getRequestId()) {
                    synchronized (request) {
                        request.setResponse(response);
                        request.notify();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Makes getRetries() + 1 attempts, each waiting up to getTimeout() ms. For example, with 2
     * retries and a 1000 ms timeout, attempts i=0,1,2 can take about 3000 ms in total before
     * failing.
     */
    public boolean request(SnmpRequest request) {
        com.valtarex.lib.debug.Assert.isNotEventDispatchThread();
        pending.add(request);
        for (int i = 0; true; ++i) {
            if (i > 0) {
                Trace.logInfo(encodedStrings[10], encodedStrings[13] + request.getRequestId() + encodedStrings[21] + i);
            }
            sender.addRequest(request);
            try {
                synchronized (request) {
                    Trace.logInfo(encodedStrings[18], encodedStrings[24] + request.getRequestId());
                    // The response flag is checked after the wait rather than relied on through
                    // notify alone. A response that arrived before the wait began is still seen,
                    // but only once this wait times out.
                    request.wait(request.getTimeout());
                    // Return true when a response status is available whether or not the status is an error.  The caller examines the returned status later.
                    if (request.isResponseAvailable()) {
                        // Removed here so the pending queue holds only requests that are still
                        // being waited on.
                        pending.removeElement(request);
                        Trace.logInfo(encodedStrings[19], encodedStrings[16] + request.getRequestId() + encodedStrings[8] + request.getErrorStatus() + encodedStrings[11]
                                + request.getErrorIndex());
                        return true;
                    } else {
                        Trace.logInfo(encodedStrings[5], encodedStrings[15] + request.getRequestId() + encodedStrings[20]);
                    }
                }
            } catch (InterruptedException e) {
                Trace.logError(encodedStrings[9], encodedStrings[14]);
            } catch (IllegalArgumentException e) {
                Trace.logError(encodedStrings[6], encodedStrings[12]);
            } catch (IllegalMonitorStateException e) {
                Trace.logError(encodedStrings[23], encodedStrings[22]);
            }
            // Attempt i is the last when it reaches the retry count, so 0 retries means exactly
            // one send.
            if (i >= request.getRetries()) {
                break;
            }
        }
        // Once it leaves the queue, a late response can no longer reach this request. The caller
        // gets false, with the TIMEOUT status in the request.
        pending.removeElement(request);
        Trace.logError(encodedStrings[17], encodedStrings[7] + request.getRequestId() + encodedStrings[25]);
        request.setErrorStatus(SnmpErrorStatus.TIMEOUT);
        return false;
    }

    /**
     * Stops the sender first, waiting up to 8000 ms, then closes the shared socket, then stops the
     * receiver with a 1000 ms wait. Any exception is swallowed, so shutdown never fails outward.
     */
    protected void cleanup() {
        try {
            com.valtarex.lib.debug.Assert.isNotEventDispatchThread();
            Trace.logInfo(encodedStrings[26], encodedStrings[30]);
            Trace.logInfo(encodedStrings[27], encodedStrings[32]);
            sender.stopThreadAndWait(8000);
            Trace.logInfo(encodedStrings[31], encodedStrings[33]);
            ThreadSnmpService.getSocket().close();
            Trace.logInfo(encodedStrings[28], encodedStrings[29]);
            receiver.stopThreadAndWait(1000);
        } catch (Exception e) {}
    }

    private static final String[] encodedStrings = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };
    /**
     * Only a one-character string gets this extra XOR before the per-position pass.
     */
    private static char[] toXorChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] ^= 0x33; //51
        }
        return ca;
    }
    /**
     * Each char is XORed with one of five keys, picked by its position modulo 5, so positions 0
     * and 5 share a key. The array passed in is changed in place and then interned as a String.
     */
    private static String fromXorChars(char[] ca) {
        char[] ca1 = ca;
        int key = 0;        
        for (int i = 0, j = ca.length; i < j; ++i) {
            key = 0;
            char c = (char)(ca1[i] ^ key); 
            switch (i % 5) {
                case 0:
                    key = 0x36; //54;
                    break;
                case 1:
                    key = 0x5a; //90;
                    break;
                case 2:
                    key = 0xd; //13;
                    break;
                case 3:
                    key = 0x78; //120;
                    break;
                case 4:
                    key = 0x33; //51;
                    break;
            }
            ca1[i] = (char)(c ^ key);         
        }
        return new String(ca1).intern();                
    }

}
