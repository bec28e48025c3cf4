package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

/**
 * Hands the interval to ThreadContinuous and, in performTask, runs the server's idle check unless
 * suspended. Suspending does not stop the thread; it only makes each performTask call do nothing
 * until resumeThread clears the flag.
 */
class PeriodicServerTask extends ThreadContinuous
{
  final Adsap2Server server;
  /**
   * volatile so a suspend or resume from another thread is seen by the next performTask call.
   */
  private volatile boolean suspended = false;
  private static final String[] strings = {
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray(""))
  };

  PeriodicServerTask(Adsap2Server server, long interval) {
    super(interval);
    this.server = server;
  }

  protected void performTask()
  {
    if (!this.suspended)
      Adsap2Server.runIdleCheck(this.server);
  }

  public void suspendThread()
  {
    Trace.logInfo(strings[2], strings[3]);
    this.suspended = true;
  }

  public void resumeThread()
  {
    Trace.logInfo(strings[0], strings[1]);
    this.suspended = false;
  }
  private static char[] toCharArray(String cs) {
    char[] cstr = cs.toCharArray();
    if (cstr.length == 1) {
      cstr[0] = (char)(cstr[0] ^ 0x75);
    }
    return cstr;
  }

  /**
   * Rebuilds each table entry by XOR with a position-based five-value key, then interns the
   * result.
   */
  private static String decodeString(char[] str) {
    int len = str.length;
    for (int i = 0; i < len; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 51; break;
      case 1:
        key = 51; break;
      case 2:
        key = 113; break;
      case 3:
        key = 37; break;
      default:
        key = 117;
      }
      str[i] = (char)(str[i] ^ key);
    }
    return new String(str).intern();
  }
}
