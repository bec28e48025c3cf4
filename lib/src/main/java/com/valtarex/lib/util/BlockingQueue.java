/*
 * FIFO queue of arbitrary objects on a Vector, shared between producer and consumer threads. add
 * appends at the tail and wakes one waiter. remove() blocks without limit, and remove(long) blocks
 * up to a timeout, before taking the head. Compound steps lock m_vQueue, which is the same monitor
 * that Vector's own methods lock, so single calls such as isEmpty and size stay consistent with
 * them.
 */
package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.NoSuchElementException;
import java.util.Vector;

// -----------------------------------------------
//  A blocking queue shared between threads
// -----------------------------------------------
public class BlockingQueue {
    /**
     * Protected so that subclasses work on the same Vector; any multi-step use must lock it the
     * way these methods do.
     */
    protected Vector m_vQueue = new Vector();

    //----------------------------------------------------
    //  Remove the oldest item from the Queue, wait if none
    //----------------------------------------------------
    public Object remove() throws InterruptedException {

        // Keeping the lock across the check, the wait and the removal stops another consumer from
        // taking the item in between.
        synchronized (m_vQueue) {
            // A while loop is needed because add's notify can wake a thread whose item another
            // consumer already took; an interrupt leaves through the thrown InterruptedException.
            while (m_vQueue.isEmpty())
                //-- wait until some objects available
                m_vQueue.wait();

            Object o = m_vQueue.firstElement();

            // removeElement drops the first element equal to o, which is index 0, since o was read
            // from there.
            m_vQueue.removeElement(o);
            return o;
        }

    }

    //----------------------------------------------------
    //  Remove the oldest item from the Queue, or timed out
    //----------------------------------------------------
    public Object remove(long timeout) throws ExceptionNoValue, ExceptionInvalidArgument {

        // Zero is rejected because wait(0) would mean waiting without limit; the rejection is
        // logged and thrown as ExceptionInvalidArgument.
        if (timeout == 0) {
            Trace.logError(
                strings[6],
                strings[4]);

            throw new ExceptionInvalidArgument(strings[2]);
        }


        boolean bTimedout = false;
        try {

            //----------------------------------------------------
            //  wait if queue is empty
            //----------------------------------------------------
            synchronized (m_vQueue) {
                // The deadline is fixed once, so repeated waits share one budget. With timeout
                // 500, a wakeup at 200 ms that finds the queue still empty sets timeout to 300 and
                // waits only that long again.
                long deadline = System.currentTimeMillis() + timeout;
                while (m_vQueue.isEmpty() && !bTimedout) {
                    m_vQueue.wait(timeout);

                    //-- still empty when the time has passed, means timed out
                    timeout = deadline - System.currentTimeMillis();
                    // Timeout is declared only if the queue is empty and no time is left; an item
                    // that arrives at the deadline is still taken.
                    if (m_vQueue.isEmpty() && timeout <= 0) {
                        bTimedout = true;
                    }
                }

                //----------------------------------------------------
                //  when wake up, if queue is empty, return
                //----------------------------------------------------
                if (bTimedout) {
                    //-- timed out
                    throw new ExceptionNoValue();
                } else {

                    //----------------------------------------------------
                    //  remove the first element from queue, and return it
                    //----------------------------------------------------
                    Object o = m_vQueue.firstElement();

                    m_vQueue.removeElement(o);
                    return o;
                }
            }
        } catch (InterruptedException eInterrupted) {
            // An interrupt while waiting is logged and then reported like a timeout, as
            // ExceptionNoValue.
            Trace.logError(strings[0], strings[3] + eInterrupted);
            throw new ExceptionNoValue();
        } catch (NoSuchElementException eNSE) {
            // firstElement throws NoSuchElementException on an empty Vector; this turns that into
            // the same ExceptionNoValue.
            Trace.logError(strings[1], strings[5] + eNSE);
            throw new ExceptionNoValue();
        }
    }



    //----------------------------------------------------
    //  Add a new item to the end of Queue
    //----------------------------------------------------
    public void add(Object o) {
        synchronized (m_vQueue) {
            // One item was added, so notify wakes just one waiting consumer.
            m_vQueue.addElement(o);
            m_vQueue.notify();
        }
    }



    //----------------------------------------------------
    //  Check if Queue is empty
    //----------------------------------------------------

    public boolean isEmpty() {
        // Needs no block here, since Vector.isEmpty locks the same object; the answer can be stale
        // by the time the caller acts on it.
        return m_vQueue.isEmpty();
    }


    public int size() {
        return m_vQueue.size();
    }



    //----------------------------------------------------
    //  Accesor to object in Queue
    //----------------------------------------------------
    public void removeElementAt(int i) {
        // An index outside 0..size-1 makes Vector throw ArrayIndexOutOfBoundsException.
        synchronized (m_vQueue) {
            m_vQueue.removeElementAt(i);
        }
    }


    /**
     * Reads without removing; the same range rule applies, and another thread can shift indexes
     * between calls.
     */
    public Object elementAt(int i) {
        synchronized (m_vQueue) {
            return m_vQueue.elementAt(i);
        }
    }




    //----------------------------------------------------
    //  Remove a specific object
    //----------------------------------------------------
    public boolean removeElement(Object o) {
        // Returns false if no element equals o; otherwise only the first match is removed.
        synchronized (m_vQueue) {
            return m_vQueue.removeElement(o);
        }
    }




    /**
     * Seven texts decoded at class load; only remove(long) uses them, for log lines and exception
     * messages.
     */
    private static final String[] strings;
    static {
        String[] array = new String[7];
        String strTemp = "";
        strTemp = "";
        array[0] = decodeString(decodeChars(strTemp));
        strTemp = "";
        array[1] = decodeString(decodeChars(strTemp));
        strTemp = "";
        array[2] = decodeString(decodeChars(strTemp));
        strTemp = "";
        array[3] = decodeString(decodeChars(strTemp));
        strTemp = "";
        array[4] = decodeString(decodeChars(strTemp));
        strTemp = "";
        array[5] = decodeString(decodeChars(strTemp));
        strTemp = "";
        array[6] = decodeString(decodeChars(strTemp));
        strings = array;
    }



    /**
     * Returns the literal's chars; a single character is XORed with 0x1A before decodeString runs.
     */
    private static char[] decodeChars( String strInput ) {
        char[] chrTemp = strInput.toCharArray();

        if( chrTemp.length == 1 ) // single-character input gets an extra XOR
            chrTemp[0] ^= 0x1A;

        return chrTemp;
    }



    /**
     * Each char is XORed with a key picked by index mod 5, for example index 3 with 0x2C; the
     * result is interned.
     */
    private static String decodeString( char[] chrTemp ) {
        for(int i=0, n=chrTemp.length; i<n; i++) {
            switch( i % 0x05 ) {
                case 0x00:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x58 );
                    break;
                case 0x01:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x2B );
                    break;
                case 0x02:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x01 );
                    break;
                case 0x03:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x2C );
                    break;
                default:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x1A );
                    break;
            }  // end switch( i % 0x05 )
        }  // end for( int i=0, n=chrTemp.length; i<n; i++ )

        return new String(chrTemp).intern();
    }
}
