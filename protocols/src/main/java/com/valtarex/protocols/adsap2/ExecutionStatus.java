/*
 * Two one-way latches, startup and execution, both guarded by this object's monitor. Threads block
 * in the two wait methods until another thread calls startupComplete or executionComplete, which
 * set the flag and wake all waiters with notifyAll. executionComplete also marks startup done, so
 * startup waiters cannot be left blocked. Flags are never reset, so a wait that starts after
 * completion returns at once.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

class ExecutionStatus
{
  final Adsap2Server server;
  private boolean startupDone;
  private boolean executionDone;
  private static final String[] strings = {
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray(""))
  };

  public ExecutionStatus(Adsap2Server server)
  {
    this.server = server;
    this.startupDone = false;
    this.executionDone = false;
  }

  public synchronized void waitUntilStartupComplete() {
    // Read once on entry: when true, an interrupt ends the wait even though startup may still be
    // unfinished; when false, the interrupt is logged and waiting resumes.
    boolean breakAfterFirst = Adsap2Message.breakAfterFirst;

    Trace.logInfo(strings[12], strings[14]);
    // Rechecking the flag in a loop keeps spurious wakeups from ending the wait early.
    while (!this.startupDone)
      try {
        Trace.logInfo(strings[13], strings[15]);
        wait();
      }
      catch (InterruptedException ex) {
        Trace.logInfo(strings[17], strings[19]);
        if (breakAfterFirst)
        {
          break;
        }
      }
    Trace.logInfo(strings[18], strings[16]); }

  public synchronized void waitUntilExcecutionComplete() {
    // Same interrupt rule as the startup wait, with the value taken on entry.
    boolean breakAfterFirst = Adsap2Message.breakAfterFirst;

    Trace.logInfo(strings[9], strings[4]);
    while (!this.executionDone)
      try {
        Trace.logInfo(strings[6], strings[7]);
        wait();
      }
      catch (InterruptedException ex) {
        Trace.logInfo(strings[10], strings[5]);
        if (breakAfterFirst)
        {
          break;
        }
      }
    Trace.logInfo(strings[11], strings[8]); }

  public synchronized void startupComplete() {
    Trace.logInfo(strings[20], strings[21]);
    this.startupDone = true;
    notifyAll();
  }

  public synchronized void executionComplete() {
    Trace.logInfo(strings[0], strings[1]);
    // Completing execution before startup is logged as an error, and startup is then forced done
    // so waiters on it are released as well.
    if (!this.startupDone) {
      Trace.logError(strings[2], strings[3]);
      this.startupDone = true;
    }
    this.executionDone = true;
    notifyAll();
  }
  /**
   * Same one-character XOR step as in the other classes, here with 0x2.
   */
  private static char[] toCharArray(String cs) {
    char[] cstr = cs.toCharArray();
    if (cstr.length == 1) {
      cstr[0] = (char)(cstr[0] ^ 0x2);
    }
    return cstr;
  }

  private static String decodeString(char[] str) {
    int len = str.length;
    for (int i = 0; i < len; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 65; break;
      case 1:
        key = 62; break;
      case 2:
        key = 12; break;
      case 3:
        key = 20; break;
      default:
        key = 2;
      }
      str[i] = (char)(str[i] ^ key);
    }
    return new String(str).intern();
  }
}
