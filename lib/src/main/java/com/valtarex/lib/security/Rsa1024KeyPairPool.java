/*
 * Keeps a bounded pool of pregenerated 1024-bit key pairs so that callers can take one without
 * waiting for generation. The constructor starts a daemon thread at the lowest priority, which
 * runs run(). That method builds a generator from strings[0] and PKIHelper's secure random, then
 * loops: it generates a pair and appends it once the list holds fewer than
 * PKIHelper.getCacheSize() entries. takeKeyPair blocks until a pair exists and removes the oldest.
 * The list's own monitor guards every access and also carries the wait/notify signals between the
 * producer and the takers.
 */
package com.valtarex.lib.security;

import com.valtarex.lib.debug.Trace;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

class Rsa1024KeyPairPool implements Runnable {
  /**
   * Raw FIFO list of KeyPair objects, appended at the tail and taken from the head; it also serves
   * as the lock and condition for both sides.
   */
  private LinkedList keyPairs = new LinkedList();
  /**
   * Three strings are built once at class load by running each literal through decodeChars and
   * then decodeString; index 0 names the generator algorithm, and indexes 1 and 2 go to
   * Trace.logError.
   */
  private static final String[] strings;

  static {
    String[] array = new String[3];
    String strTemp2 = "";
    strTemp2 = "";
    array[0] = decodeString(decodeChars(strTemp2));
    strTemp2 = "";
    array[1] = decodeString(decodeChars(strTemp2));
    strTemp2 = "";
    array[2] = decodeString(decodeChars(strTemp2));
    strings = array;
  }

  Rsa1024KeyPairPool() {
    Thread thread = new Thread(this);
    // As a daemon, the producer lets the JVM exit even though it loops forever or sits waiting on
    // a full pool.
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  private KeyPair takeKeyPair() {
    synchronized (keyPairs) {
      // The loop re-checks the size after every wakeup, and an interrupt is ignored, so the caller
      // keeps waiting until a pair is really there.
      while (keyPairs.size() == 0) {
        try {
          keyPairs.wait();
        } catch (InterruptedException ex) {
        }
      }
      KeyPair pair = (KeyPair) keyPairs.removeFirst();
      // Wakes a thread waiting on the list, so a producer blocked on a full pool can refill the
      // slot just freed.
      keyPairs.notify();
      return pair;
    }
  }

  private void addKeyPair(KeyPair pair) {
    synchronized (keyPairs) {
      keyPairs.addLast(pair);
      // Wakes every thread waiting on the list, so all blocked takers re-check for the new pair.
      keyPairs.notifyAll();
    }
  }

  public void run() {
    KeyPairGenerator generator = null;
    try {
      // If the algorithm is unavailable, the error is logged and the thread returns, so no pair is
      // ever added and takeKeyPair waits without end.
      generator = KeyPairGenerator.getInstance(strings[0]);
    } catch (NoSuchAlgorithmException ex) {
      Trace.logError(strings[1],
                     strings[2],
                     ex);
      return;
    }
    generator.initialize(1024, PKIHelper.getSecureRandom());
    while (true) {
      KeyPair pair = null;
      try {
        pair = generator.generateKeyPair();
      } catch (Exception ex) {
        // A generation failure is rethrown with only its message, which ends run() and the
        // producer thread.
        throw new IllegalArgumentException(ex.getMessage());
      }
      synchronized (keyPairs) {
        // The size is re-read on each pass; with a cache size of 4 and four pairs queued, the new
        // fifth pair is held here until a taker removes one.
        while (keyPairs.size() >= PKIHelper.getCacheSize()) {
          try {
            keyPairs.wait();
          }
          catch (InterruptedException e) {
            // so what if we were interrupted
          }
        }
        // addKeyPair locks the same monitor again, which Java allows because this thread already
        // holds it.
        addKeyPair(pair);
      }
    }
  }

  /**
   * Static helpers let package code reach the private take and add methods of a given pool.
   */
  static KeyPair takeKeyPairFrom(Rsa1024KeyPairPool pool) {
    return pool.takeKeyPair();
  }

  static void addKeyPairTo(Rsa1024KeyPairPool pool, KeyPair pair) {
    pool.addKeyPair(pair);
  }

  /**
   * Turns the literal into a char array; a one-character input is first XORed with 0x58 before
   * decodeString applies its own key.
   */
  private static char[] decodeChars( String strInput ) {
    char[] chrTemp = strInput.toCharArray();

    if( chrTemp.length == 1 ) // single-character input gets an extra XOR
      chrTemp[0] ^= 0x58;

    return chrTemp;
  }

  /**
   * XORs each char in place with one of five keys chosen by position mod 5; for example, index 7
   * gives 7 % 5 = 2 and key 0x5B. The result is interned, so equal results share one instance.
   */
  private static String decodeString( char[] chrTemp ) {
    for(int i=0, n=chrTemp.length; i<n; i++) {
      switch( i % 0x05 ) {
        case 0x00:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x6F );
          break;
        case 0x01:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x23 );
          break;
        case 0x02:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x5B );
          break;
        case 0x03:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x50 );
          break;
        default:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x58 );
          break;
      }  // end switch( i % 0x05 )
    }  // end for( int i=0, n=chrTemp.length; i<n; i++ )

    return new String(chrTemp).intern();
  }
}  // end package class Rsa1024KeyPairPool implements Runnable
