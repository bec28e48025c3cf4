/*
 * Same producer/consumer pool as Rsa1024KeyPairPool, but for 2048-bit pairs. A daemon thread at
 * the lowest priority fills a list up to PKIHelper.getCacheSize() pairs, and takeKeyPair blocks
 * until it can remove the oldest. The list's monitor guards all access and carries the signals in
 * both directions. The generator algorithm comes from strings[1], and strings[0] and strings[2]
 * are used only for logging.
 */
package com.valtarex.lib.security;

import com.valtarex.lib.debug.Trace;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

class Rsa2048KeyPairPool implements Runnable {
  private LinkedList keyPairs = new LinkedList();
  /**
   * Decoded once in the static block; which index serves which purpose differs from the 1024-bit
   * pool.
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




  Rsa2048KeyPairPool() {

    Thread thread = new Thread(this);
    // Daemon status keeps this endless producer from holding the JVM open.
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  private KeyPair takeKeyPair() {
    synchronized (keyPairs) {
      // Waits until at least one pair is queued; an interrupt is swallowed and the loop goes on
      // waiting.
      while (keyPairs.size() == 0) {
        try {
          keyPairs.wait();
        } catch (InterruptedException ex) {
        }
      }
      KeyPair pair = (KeyPair) keyPairs.removeFirst();
      // Signals the producer that a slot is free if it is blocked on a full pool.
      keyPairs.notify();
      return pair;
    }
  }

  private void addKeyPair(KeyPair pair) {
    synchronized (keyPairs) {
      keyPairs.addLast(pair);
      // notifyAll wakes every waiting taker as well as the producer.
      keyPairs.notifyAll();
    }
  }

  public void run() {
    KeyPairGenerator generator = null;
    try {
      generator = KeyPairGenerator.getInstance(strings[1]);
    } catch (NoSuchAlgorithmException ex) {
      Trace.logError( strings[0],
                      strings[2],
                      ex);
      // With no generator, the thread ends here, and takers then wait on an empty list for good.
      return;
    }
    // Key size and randomness are fixed before the loop, so every pair shares the 2048-bit size
    // and PKIHelper's secure random.
    generator.initialize(2048, PKIHelper.getSecureRandom());
    while (true) {
      KeyPair pair = null;
      try {
        pair = generator.generateKeyPair();
      } catch (Exception ex) {
        // Any failure in generateKeyPair ends the producer thread through this unchecked
        // exception.
        throw new IllegalArgumentException(ex.getMessage());
      }
      synchronized (keyPairs) {
        // Holds the finished pair while the pool is at or above the cache size, which is re-read
        // each time the thread wakes.
        while (keyPairs.size() >= PKIHelper.getCacheSize()) {
          try {
            keyPairs.wait();
          }
          catch (InterruptedException e) {
            // so what if we were interrupted
          }
        }
        addKeyPair(pair);
      }
    }
  }

  /**
   * Package-level access to the private take method for a given pool.
   */
  static KeyPair takeKeyPairFrom(Rsa2048KeyPairPool pool) {
    return pool.takeKeyPair();
  }

  /**
   * Yields the literal's chars; a lone character gets an extra XOR with 0x42 first.
   */
  private static char[] decodeChars( String strInput ) {
    char[] chrTemp = strInput.toCharArray();

    if( chrTemp.length == 1 ) // single-character input gets an extra XOR
      chrTemp[0] ^= 0x42;

    return chrTemp;
  }

  /**
   * Cycles five XOR keys by index; index 4 uses 0x42 and index 5 wraps back to 0x2B. The result is
   * interned.
   */
  private static String decodeString( char[] chrTemp ) {
    for(int i=0, n=chrTemp.length; i<n; i++) {
      switch( i % 0x05 ) {
        case 0x00:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x2B );
          break;
        case 0x01:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x67 );
          break;
        case 0x02:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x39 );
          break;
        case 0x03:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x62 );
          break;
        default:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x42 );
          break;
      }  // end switch( i % 0x05 )
    }  // end for( int i=0, n=chrTemp.length; i<n; i++ )

    return new String(chrTemp).intern();
  }
}  // end package class Rsa2048KeyPairPool implements Runnable
