/*
 * Runs a TCP listener on its own thread that accepts client sockets and hands each one to a new
 * ClientConnection, while a periodic task stops connections whose last activity is older than the
 * inactivity timeout. startService starts the thread and blocks on m_AcceptMonitor until run has
 * bound the ServerSocket. stopService clears serviceThread, closes the socket to break accept, and
 * joins the thread. run's finally block then stops the watchdog and every tracked connection and
 * tells the request handler. Port, ciphers, timeout and handler can only be changed while the
 * service is inactive.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Server implements InterfaceAdsap2, Runnable
{
   InterfaceAdsap2RequestHandler requestHandler = null; /**< object to handle client requests */
   private ArrayList<PrivateKey> privateKeys = null;
   private ArrayList<X509Certificate[]> certificateChains = null; /**< Server's certificate chains */
   private int port = 3871; /**< Port that the server is listening on */
   private String[] ciphers = ADSAP2_CIPHERS; /**< Ciphers to use for the server */
   private long inactivityTimeout; /**< time in milliseconds to close idle connections */
   private Thread serviceThread = null; /**< Thread used to run the server on */
   /**
    * startService waits on this monitor until run calls startupComplete after binding the socket,
    * and run calls executionComplete at the very end of its finally block.
    */
   protected final ExecutionStatus m_AcceptMonitor = new ExecutionStatus(this);
   private ServerSocket serverSocket = null; /**< The socket which the server uses to listen for connections */
   private PeriodicServerTask idleWatchdog = null; /**< Thread which will check for idle connections */
   /**
    * Filled and emptied through addConnection and removeConnection; checkIdleConnections and the
    * shutdown code in run read it.
    */
   private Vector connections = new Vector(); /**< List of current connections */

   /**
    * Constructor
    */
   public Adsap2Server(ArrayList<PrivateKey> privateKeys, ArrayList<X509Certificate[]> certificateChains, InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed
   {
      // The timeout comes from a system property whose name and default are taken from
      // encodedStrings; a non-numeric value makes Long.parseLong throw NumberFormatException.
      inactivityTimeout = Long.parseLong(System.getProperties().getProperty(encodedStrings[20], encodedStrings[19]));
      // Keys and chains are paired by index, so the two lists must be the same length.
      if (privateKeys.size() != certificateChains.size())
      {
         Trace.logError(encodedStrings[21], encodedStrings[22]);
         throw new ExceptionRequestFailed();
      }

      // Fresh lists are built so that later adds or removes on the caller's lists do not change
      // the server's lists; the key and chain objects themselves are shared.
      this.privateKeys = new ArrayList<PrivateKey>();
      this.privateKeys.addAll(privateKeys);
      this.certificateChains = new ArrayList<X509Certificate[]>();
      this.certificateChains.addAll(certificateChains);
      this.requestHandler = requestHandler;
   }

   /**
    * Constructor
    */
   public Adsap2Server(PrivateKey privateKey, X509Certificate[] certificateChain, InterfaceAdsap2RequestHandler requestHandler)
   {
      // This form wraps the single key and chain in one-element lists, so no size check is needed.
      inactivityTimeout = Long.parseLong(System.getProperties().getProperty(encodedStrings[17], encodedStrings[18]));
      privateKeys = new ArrayList<PrivateKey>();
      privateKeys.add(privateKey);
      certificateChains = new ArrayList<X509Certificate[]>();
      certificateChains.add(certificateChain);
      this.requestHandler = requestHandler;
   }
   
   /**
    * This function sets which port we want the server to listen on
    * 
    * @param port_param the port we want the server to listen on
    * @throws ExceptionRequestFailed
    */
   public void setPort(int port_param) throws ExceptionRequestFailed
   {
      // Changes are refused while the thread or socket exists, because run reads the port only
      // once, when it binds.
      if (isServiceActive())
      {
         Trace.logError(encodedStrings[39], encodedStrings[40]);
         throw new ExceptionRequestFailed();
      }
      port = port_param;
   }
   
   /**
   * This function sets the ciphers used by the server
   *
   * @param pCiphers the ciphers to use
   * @throws ExceptionRequestFailed
   */
   public void setCiphers(String[] pCiphers) throws ExceptionRequestFailed
   {
      if (isServiceActive())
      {
         Trace.logError(encodedStrings[10], encodedStrings[9]);
         throw new ExceptionRequestFailed();
      }
      ciphers = pCiphers;
   }

   /**
    * This function sets the timeout for which we consider connections valid 
    * 
    * @param inactivityTimeout_param the number of milliseconds after which (between requests)
    *        a client connections will be closed.
    * @throws ExceptionRequestFailed
    */
   public void setInactivityTimeout(long inactivityTimeout_param) throws ExceptionRequestFailed
   {
      if (isServiceActive())
      {
         Trace.logError(encodedStrings[52], encodedStrings[51]);
         throw new ExceptionRequestFailed();
      }
      inactivityTimeout = inactivityTimeout_param;
   }
   
   /**
    * This function sets an object to handle incoming requests
    *
    * @param requestHandler_param the object to handle the incoming requests
    * @throws ExceptionRequestFailed
    */
   public void setRequestHandler(InterfaceAdsap2RequestHandler requestHandler_param) throws ExceptionRequestFailed
   {
      if (isServiceActive())
      {
         Trace.logError(encodedStrings[50], encodedStrings[49]);
         throw new ExceptionRequestFailed();
      }
      requestHandler = requestHandler_param;
   }
   
   /**
    * This function checks to see if the service is currently running
    * 
    * @return Indicates whether the service is running
    */
   public synchronized boolean isServiceActive()
   {
      // The server counts as active while either the thread or the socket is set. During shutdown
      // run clears serviceThread before the socket, so the server still reports active until the
      // socket is also gone.
      if (serviceThread != null)
      {
         return true;
      }
      else if (serverSocket != null)
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   /**
    * This function stops the server
    * 
    */
   public synchronized void stopService()
   {
      Trace.logInfo(encodedStrings[43], encodedStrings[44]);
      // Clearing serviceThread first makes the accept loop's condition false. Closing the socket
      // then makes a blocked accept throw an IOException, which sends run into its finally block.
      Thread thisThread = serviceThread;
      serviceThread = null;

      if (thisThread != null)
      {
		  thisThread.interrupt();
      }
      stopServerSocket();

      // wait until the thread has exited before continuing
      if (thisThread != null)
      {
         Trace.logInfo(encodedStrings[46], encodedStrings[47]);
         try
         {
            // Joining waits until run's finally block has stopped every connection and notified
            // the handler, so the server is fully down when this method returns.
            thisThread.join();
         }
         catch (InterruptedException e)
         {
            Trace.logError(encodedStrings[41], encodedStrings[42], e);
         }
      }
      Trace.logInfo(encodedStrings[45], encodedStrings[48]);
   }
   
   /**
    * This function starts the server
    * 
    * @throws ExceptionRequestFailed
    */
   public synchronized void startService() throws ExceptionRequestFailed
   {
      if (isServiceActive())
      {
		  Trace.logError(encodedStrings[5], encodedStrings[4]);
         throw new ExceptionRequestFailed();
      }
      Trace.logInfo(encodedStrings[6], encodedStrings[8]);
      serviceThread = new Thread(this, encodedStrings[7]);
      serviceThread.start();
      // Blocks until run has created the ServerSocket, so callers can connect as soon as
      // startService returns normally.
      m_AcceptMonitor.waitUntilStartupComplete();
   }
   
   /**
    * This function stops the server socket
    * 
    */
   private void stopServerSocket()
   {
      // A local copy is used so that run clearing the field at the same time cannot cause a null
      // dereference between the check and the close.
      ServerSocket _serverSocket = serverSocket;
      if (_serverSocket == null)
      {
         Trace.logInfo(encodedStrings[15], encodedStrings[13] );
         return;
      }
      try
      {
         Trace.logInfo(encodedStrings[16], encodedStrings[12]);
         _serverSocket.close();
      }
      catch (IOException e) 
      {
         Trace.logError(encodedStrings[14], encodedStrings[11], e);
      }
}
   
   /**
    * This function removes a ClientConnection which has been stopped
    * 
    * @param clientConnection
    */
   public void removeConnection(ClientConnection clientConnection)
   {
      connections.remove(clientConnection);
      Trace.logInfo(encodedStrings[37], encodedStrings[38] + connections.size());
      // Once the last connection is gone the watchdog is suspended, so it does not keep polling an
      // empty list.
      if (connections.size() <= 0 && idleWatchdog != null)
      {
		  idleWatchdog.suspendThread();
      }
   }
   
   /**
    * This function adds a ClientConnection to the list
    * 
    * @param clientConnection
    */
   public void addConnection(ClientConnection clientConnection)
   {
      connections.add(clientConnection);
      Trace.logInfo(encodedStrings[1], encodedStrings[0] + connections.size());
      // Each new connection resumes the watchdog. This matters after the first connection, because
      // run suspends the watchdog right after starting it.
      if (idleWatchdog != null)
      {
		  idleWatchdog.resumeThread();
      }
   }
   
   /**
    * This function is used to tell the class to check for idle connections
    * 
    */
   private void checkIdleConnections()
   {
      // Called through runIdleCheck.
      long currentTime;
      Enumeration connectionEnum;
      
      currentTime = System.currentTimeMillis();
      connectionEnum = connections.elements(); 
      while (connectionEnum.hasMoreElements())
      {
         ClientConnection conn = (ClientConnection)connectionEnum.nextElement();
         // With a timeout of 60000 ms, a connection last active 61000 ms ago gives 61000 > 60000
         // and is stopped. One idle for exactly 60000 ms is kept until a later check.
         if (currentTime-conn.getLastActivityTime() > inactivityTimeout)
         {
            Trace.logInfo(encodedStrings[2], encodedStrings[3]);
            conn.stopConnection();
         }
      }
   }
   
   /**
    * Main function containing the listen thread
    * 
    */
   @Override
   public void run()
   {
      // Decides whether the shutdown loop gives up after its first failed removal instead of
      // checking the size again.
      boolean     isBreak              = Adsap2Message.breakAfterFirst;
   	try
      {
         // Without a handler the thread returns before binding, and the finally block still runs
         // the cleanup.
         if (requestHandler == null)
         {
             Trace.logError(encodedStrings[30], encodedStrings[24]);
            return;
         }
         // The watchdog is created with the inactivity timeout, then started and suspended
         // straight away, because there are no connections yet.
         idleWatchdog = new PeriodicServerTask(this, inactivityTimeout);
         idleWatchdog.start();
         idleWatchdog.suspendThread();
         // Binding happens before startupComplete, so a bind failure goes to the IOException
         // handler and startupComplete is never called.
         serverSocket = new ServerSocket(port);
         m_AcceptMonitor.startupComplete();
         // The loop keeps going only while this thread is still the registered service thread;
         // stopService breaks it by clearing the field.
         while (serviceThread == Thread.currentThread())
         {
             Trace.logInfo(encodedStrings[27], encodedStrings[35]);
            Socket socket    = serverSocket.accept();
            // The new object is not kept here; the connection list changes only through
            // addConnection and removeConnection.
            new ClientConnection(this, socket);
         }
      }
      catch (IOException e)
      {
          Trace.logError(encodedStrings[36], encodedStrings[34], e);
      }
      finally
      {
         // Cleanup order: mark the thread gone, release the port, stop the watchdog, then stop the
         // remaining connections.
         serviceThread = null;
         stopServerSocket();
         serverSocket = null;
         if (idleWatchdog != null)
         {
            idleWatchdog.stopThread();
         }
         idleWatchdog = null;
         // Connections are taken from the front one at a time. The catch covers the list being
         // emptied by another thread between the size check and the remove.
         while (connections.size() > 0)
         {
            try 
            {
               ClientConnection _currentConnection = (ClientConnection)connections.remove(0);
               _currentConnection.stopConnection();
            }
            catch (ArrayIndexOutOfBoundsException ex)
            {
                Trace.logInfo(encodedStrings[31], encodedStrings[25]);
                if( isBreak)
                   break;
            }
         }
         connections.clear();
         if (requestHandler != null)
         {
            // The handler is told after all connections have been stopped.
            requestHandler.serverStopped();
         }
         m_AcceptMonitor.executionComplete();
      }
   }

   /**
    * These package-level static helpers give other classes in the package access to private state;
    * the key and chain getters return the server's own lists, not copies.
    */
   static void runIdleCheck(Adsap2Server server)
   {
      server.checkIdleConnections();
   }

   /**
    * Returns the value it was given, so the call can be used inside an expression.
    */
   static String setSecurityProtocolSetting(String value)
   {
      securityProtocolSetting = value;
      return value;
   }

   static String getSecurityProtocolSetting()
   {
      return securityProtocolSetting;
   }

   static ArrayList getPrivateKeys(Adsap2Server server)
   {
      return server.privateKeys;
   }

   static ArrayList getCertificateChains(Adsap2Server server)
   {
      return server.certificateChains;
   }

   static String[] getCiphers(Adsap2Server server)
   {
      return server.ciphers;
   }

   /**
    * Shared by every server instance; the static initializer sets it from a system property, and
    * setSecurityProtocolSetting can replace it.
    */
   static private String securityProtocolSetting;
   /**
    * Built once at class initialization; each entry is looked up by index for Trace arguments,
    * property names and defaults.
    */
   private static final String[] encodedStrings = {
      decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")),
      decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")),
      decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")),
      decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")),
      decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString("")),
      decodeString(encodeString("")), decodeString(encodeString("")), decodeString(encodeString(""))
   };

   static
   {
      // If the property is not set, the setting falls back to the empty string given as the
      // default.
      securityProtocolSetting = System.getProperties().getProperty(decodeString(encodeString("")), "");
   }


   /**
    * XORs the character only when the input has exactly one character; any other length is
    * returned unchanged as a char array.
    */
   private static char[] encodeString( String sourceValue )
   {
      char[] charArray = sourceValue.toCharArray();
      if(charArray.length == 1)
         charArray[0] ^= 109;
      
      return charArray;
   }


   private static String decodeString( char[] charArray )
   {
      // Works on the array in place, choosing a mask by position modulo 5; for example index 7
      // gives 7 % 5 = 2, so mask 113. The result is interned, so equal strings share one instance.
      for( int i = 0, n = charArray.length; i < n; i ++ )
      {
         int charMask;
         switch( i % 5 )
         {
         case 0: charMask = 107; break;
         case 1: charMask = 122; break;
         case 2: charMask = 113; break;
         case 3: charMask = 28; break;
         default: charMask = 109; break;
         }
         charArray[i] = (char)(charArray[i] ^ charMask);
      }
      
      return new String( charArray ).intern();
   }
}
