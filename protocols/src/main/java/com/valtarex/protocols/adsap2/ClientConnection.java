/*
 * Serves one accepted client socket on its own thread, for the server that created it. The
 * constructor registers the connection with the server and starts the thread. run then wraps the
 * socket in a server-side SSL socket, using the first server key pair that fits the peer's key
 * size. It enables protocols chosen by a system property, requires client authentication, starts
 * an Adsap2Session and handles requests through the server's request handler until an error occurs
 * or stopConnection clears the thread field. stopConnection closes the sockets and deregisters the
 * connection; lastActivityTime is shared with other threads under the object's lock.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class ClientConnection implements Runnable
{
  /**
   * Owning server: supplies key pairs, ciphers and the request handler, and is told when this
   * connection is added and removed.
   */
  final Adsap2Server server;
  /**
   * Set in run once a key pair yields a working SSL socket; it wraps socket and takes over
   * ownership of it.
   */
  private SSLSocket sslSocket;
  private Socket socket;
  /**
   * Doubles as the run flag: the request loop continues only while this field still equals the
   * running thread, so nulling it in stopConnection ends the loop.
   */
  private Thread thread;
  /**
   * Milliseconds from System.currentTimeMillis; written by the connection thread and read by
   * others, so every access is synchronized, which also keeps the 64-bit value from being read
   * half-written.
   */
  private long lastActivityTime;
  /**
   * Log tags, messages, the property name and protocol names used below are all taken from this
   * table, which is built once at class initialization by decodeString(toCharArray(...)).
   */
  private static final String[] strings = {
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
    decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray(""))
  };

  public ClientConnection(Adsap2Server server, Socket socket)
  {
    this.server = server;
    this.sslSocket = null;
    this.socket = null;
    this.thread = null;
    this.lastActivityTime = System.currentTimeMillis();
    // The socket must be set before startThread, which builds the thread name from its address and
    // port; registration comes first so that removeConnection in run always finds a registered
    // connection.
    this.socket = socket;
    server.addConnection(this);
    startThread();
  }

  public synchronized long getLastActivityTime()
  {
    return this.lastActivityTime;
  }

  private synchronized void updateActivityTime()
  {
    this.lastActivityTime = System.currentTimeMillis();
  }

  private void startThread()
  {
    // Refuses a second start so that one connection never has two threads running run.
    if (this.thread != null) {
      Trace.logError(strings[7], strings[6]);
      return;
    }

    this.thread = new Thread(this, strings[8] + this.socket.getInetAddress().getHostAddress() + "" + this.socket.getPort() + "");

    this.thread.start();
  }

  /**
   * Calling this again after a stop only logs and returns, because thread is already null. It runs
   * both on the connection thread (on failures) and from other threads.
   */
  public void stopConnection() {
    if (this.thread == null) {
      Trace.logInfo(strings[2], strings[0]);
      return;
    }

    // The field is cleared before the interrupt so the loop check in run fails even if the
    // interrupt is missed.
    Thread threadTmp = this.thread;
    this.thread = null;
    if (threadTmp != null) {
      threadTmp.interrupt();
    }

    // the SSL socket wraps the plain socket, so the plain one is closed only when there is no SSL socket or closing it failed
    boolean closePlainSocket = this.sslSocket == null;
    if (this.sslSocket != null) try {
        this.sslSocket.close(); 
      } catch (IOException ex) {
        Trace.logError(strings[5], strings[3], ex);
        closePlainSocket = true;
      }

    if (closePlainSocket && this.socket != null) try {
        this.socket.close(); 
      } catch (IOException ex) {
        Trace.logError(strings[1], strings[4], ex);
      }

    // References are dropped and the connection deregistered even when a close failed.
    this.sslSocket = null;
    this.socket = null;

    this.server.removeConnection(this);
  }

  public void run()
  {
    int peerKeySize = 1024;
    char securityProtocol;
    Adsap2Session session = null;

    // A call from any thread other than the one started for this connection only refreshes the
    // activity time; it never touches the socket.
    if (this.thread != Thread.currentThread()) {
      updateActivityTime();
      return;
    }

    String hostAddress = this.socket.getInetAddress().getHostAddress();
    // The peer's certificate chain is looked up by host address, and its first entry supplies the
    // RSA key whose size filters server key pairs below.
    X509Certificate[] certificateChain = this.server.requestHandler.getCertificates(hostAddress);
    RSAPublicKey peerKey = (RSAPublicKey)certificateChain[0].getPublicKey();

    // If the size cannot be read, the default of 1024 stays, so no server key pair is filtered
    // out.
    try { peerKeySize = peerKey.getModulus().bitLength(); }
    catch (Exception ex) {
    }
    // Read from the system properties with an empty default, stored on the server and read back,
    // so each new connection picks up the current value.
    Adsap2Server.setSecurityProtocolSetting(System.getProperties().getProperty(strings[17], ""));

    securityProtocol = Adsap2Server.getSecurityProtocolSetting().charAt(0);

    Trace.logInfo(strings[9], strings[12] + Adsap2Server.getSecurityProtocolSetting());

    // Key pairs are tried in list order, and the first one that passes the size check and builds a
    // socket wins via the break. Example: peer key 2048, server keys of 1024 and 2048 bits: index
    // 0 is skipped and index 1 is used; with a 1024-bit peer key, index 0 is used.
    for (int i = 0; i < Adsap2Server.getPrivateKeys(this.server).size(); i++) {
        int serverKeySize = 1024;

        try {
          // Private keys and certificate chains are parallel lists read at the same index i.
          RSAPublicKey serverKey = (RSAPublicKey)((X509Certificate[])Adsap2Server.getCertificateChains(this.server).get(i))[0].getPublicKey();

          serverKeySize = serverKey.getModulus().bitLength();
        }
        catch (Exception ex) {
        }
        // a 2048-bit peer key is only paired with a 2048-bit server key
        if ((peerKeySize != 2048) || (serverKeySize == 2048))
        {
          try
          {
            SSLSocketFactory factory = SSLHelper.getSSLSocketFactory((PrivateKey)Adsap2Server.getPrivateKeys(this.server).get(i), (X509Certificate[])Adsap2Server.getCertificateChains(this.server).get(i), certificateChain);
            // autoClose true makes closing the SSL socket close the wrapped plain socket too.
            this.sslSocket = ((SSLSocket)factory.createSocket(this.socket, hostAddress, this.socket.getPort(), true));

            // the first character of the property selects the enabled protocol set
            switch (securityProtocol) {
            case '0':
              this.sslSocket.setEnabledProtocols(new String[] { strings[15], strings[32], strings[41] });
              break;
            case '1':
              this.sslSocket.setEnabledProtocols(new String[] { strings[37], strings[18] });
              break;
            case '2':
              this.sslSocket.setEnabledProtocols(new String[] { strings[35], strings[22], strings[13], strings[47] });
              break;
            case '3':
              this.sslSocket.setEnabledProtocols(new String[] { strings[36] });
              break;
            case '4':
              this.sslSocket.setEnabledProtocols(new String[] { strings[42], strings[46], strings[33], strings[43] });
              break;
            case '5':
              this.sslSocket.setEnabledProtocols(new String[] { strings[21], strings[20], strings[10] });
              break;
            // '6' leaves the provider's default protocols enabled.
            case '6':
              break;
            // Any other first character gets this set.
            default:
              this.sslSocket.setEnabledProtocols(new String[] { strings[16], strings[19], strings[25] });
            }

            break;
          }
          catch (IOException ex)
          {
            // A failure with this pair is logged with its index, and the loop goes on to the next
            // pair.
            Trace.logError(strings[26], strings[30] + i, ex);
          }
        }
    }
    // No pair produced a socket, so the connection is torn down.
    if (this.sslSocket == null) {
      Trace.logError(strings[27], strings[28]);
      stopConnection();
      return;
    }

    // From here only sslSocket is closed on stop, since the plain socket is now owned by it.
    this.socket = null;

    // Server mode, client authentication and ciphers are set before the session is created so they
    // apply when the session starts using the socket.
    this.sslSocket.setEnabledCipherSuites(Adsap2Server.getCiphers(this.server));
    this.sslSocket.setEnableSessionCreation(true);
    this.sslSocket.setNeedClientAuth(true);
    this.sslSocket.setUseClientMode(false);
    try
    {
      Trace.logInfo(strings[11], strings[31]);
      session = new Adsap2Session(this.sslSocket);
      session.startSession();
    } catch (Exception ex) {
      Trace.logError(strings[34], strings[44], ex);
      stopConnection();
      return;
    }

    updateActivityTime();

    // Each pass handles one request; any of the three caught failures stops the connection and
    // ends the thread.
    while (this.thread == Thread.currentThread()) {
      try {
        Trace.logInfo(strings[14], strings[38]);

        session.processRequest(this.server.requestHandler);

        updateActivityTime();
      }
      catch (ExceptionRequestFailed ex)
      {
        Trace.logError(strings[39], strings[24], ex);
        stopConnection();
        return;
      }
      catch (ExceptionNotSupported ex) {
        Trace.logError(strings[40], strings[23], ex);
        stopConnection();
        return;
      }
      catch (IOException ex) {
        Trace.logError(strings[29], strings[45], ex);
        stopConnection();
        return;
      }
    }
  }
  /**
   * A one-character input gets an extra XOR with 0x75 before decoding; longer inputs pass
   * unchanged. The array is a fresh copy from String.toCharArray, so decodeString can change it in
   * place.
   */
  private static char[] toCharArray(String cs) {
    char[] cstr = cs.toCharArray();
    if (cstr.length == 1) {
      cstr[0] = (char)(cstr[0] ^ 0x75);
    }
    return cstr;
  }

  /**
   * XORs each char with a key chosen by its position modulo 5, then interns the result so equal
   * strings share one instance.
   */
  private static String decodeString(char[] str) {
    int len = str.length;
    for (int i = 0; i < len; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 93; break;
      case 1:
        key = 29; break;
      case 2:
        key = 96; break;
      case 3:
        key = 57; break;
      default:
        key = 117;
      }
      str[i] = (char)(str[i] ^ key);
    }
    return new String(str).intern();
  }
}
