package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

/**
 * Socket that connects to an IPv6 destination by first binding to a local
 * address of an interface chosen by the MAC address suffix. The connection is
 * established in the constructor; the inherited methods from java.net.Socket
 * can then be used to handle the connection.
 */
public class IPv6Socket extends Socket
{
    public boolean                               m_bExit         = false;

    IPv6Socket                                 peerSocket      = null;

    InetAddress                                  localAddress    = null;

    InetAddress                                  remoteAddress   = null;

    InetAddress                                  boundAddress    = null; 

    int                                          port            = 22;
    boolean                                      ipv6Mode        = false;      
    int                                          timeout         = 0;  

    /**
     * Constructs an instance and just calls the superclass constructor
     * 
     * @throws IOException
     */

    public IPv6Socket() throws IOException
    {
        super();
    }

    public IPv6Socket(InetAddress dest, int port, int timeout)
    {
    	Trace.logInfo(m_pLocalStrings[0][11], m_pLocalStrings[0][9] + dest.getHostAddress() + m_pLocalStrings[0][13] + port);
        
    	remoteAddress = dest;
    	this.port     = port;
    	this.timeout  = timeout;
    	    	
        InetSocketAddress soc = new InetSocketAddress(dest, port);

        if (dest.getHostAddress().indexOf("") == -1)
        {
        	Trace.logInfo(m_pLocalStrings[0][12],m_pLocalStrings[0][8]);

        	try
            {
        		// call parent class
                super.connect(soc);	
            }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        
        	return;
        }
        
        Trace.logInfo(m_pLocalStrings[0][7],m_pLocalStrings[0][10]);
        
        /* Setting the flag marks IPv6 mode */
        ipv6Mode = true;
        
        /* Callout to connectIPv6() method to handle all IPv6 addresses */
        connectIPv6(soc);
    }

    /**
     * Method connectIPv6 tries to establish a connection to the
     * destination address using an interface available at the host.
     * 
     * @param dest
     */

    private void connectIPv6(SocketAddress dest)
    {
    	Trace.logInfo(m_pLocalStrings[0][22],m_pLocalStrings[0][20]);
        
        try
        {
        	//get all interfaces
            for (NetworkInterface networkInterface:
                Collections.list(NetworkInterface.getNetworkInterfaces()))
            {            	
                try
                {
                    selectBoundAddress(networkInterface);

                    /* exit from loop once the bound address value is set */
                    if (m_bExit)
                    {
                        break;
                    }
                }
                catch (IOException e)
                {
                    throw e;
                }
            }
            
            if (boundAddress != null)
            {
                try
                {
                	// pick a random source port between 49152 and 51152
                    int srcPort = randomPort(49152, 51152);
                    
                    Trace.logInfo(m_pLocalStrings[0][31],m_pLocalStrings[0][19] + boundAddress.getHostAddress() + m_pLocalStrings[0][23] + srcPort);
                    
                    InetSocketAddress soc = new InetSocketAddress(boundAddress, srcPort);
                    
                    // call parent class
                    super.bind(soc);

                    Trace.logInfo(m_pLocalStrings[0][32],m_pLocalStrings[0][24]+ boundAddress.getHostAddress());
                    
                    InetSocketAddress remoteSoc = new InetSocketAddress(remoteAddress, this.port);
                    
                    // connect with timeout

                    try
                    {
                        // call parent class
                        super.connect(remoteSoc, timeout);
                        
                        Trace.logInfo(m_pLocalStrings[0][25],m_pLocalStrings[0][21]+ remoteAddress.getHostAddress());
                        
                        if (isConnected())
                        {
                        	Trace.logInfo(m_pLocalStrings[0][26],m_pLocalStrings[0][30]);
                            
                            m_bExit = true;

                            localAddress = boundAddress;
                        }
                    }
                    catch (IOException e)
                    {
                        throw e;
                    }
                }
                catch (IOException e)
                {
                	Trace.logError(m_pLocalStrings[0][27],m_pLocalStrings[0][29] + e);
                }
            }
        }
        catch (IOException e2)
        {
        	Trace.logError(m_pLocalStrings[0][28],m_pLocalStrings[0][33] + e2);
            
        }
        
        return;
    }

    /**
     * Returns this socket instance.
     * 
     * @return IPv6Socket
     */

    public IPv6Socket getIPv6Socket()
    {
        return this;
    }

    /**
     * Returns the local address to which the socket is bound.
     * 
     * @return InetAddress
     */

    @Override
    public InetAddress getLocalAddress()
    {
        if (ipv6Mode == false )
        {
        	Trace.logInfo(m_pLocalStrings[0][4],m_pLocalStrings[0][2]);
        	/* super class definition */
        	return super.getLocalAddress();
        }
        else
        {
	        if (localAddress == null)
	        {
	            // No bound address yet, fall back to a default address
	            localAddress = new InetSocketAddress(m_pLocalStrings[0][3], 0).getAddress();
	            
	            Trace.logInfo(m_pLocalStrings[0][6],m_pLocalStrings[0][1]);
	        }
	
	        Trace.logInfo(m_pLocalStrings[0][5],m_pLocalStrings[0][0]+localAddress.getHostAddress());
	
	        return localAddress;
        }
    }
    
    /**
     * Method selectBoundAddress selects, among the global and unique local
     * IPv6 addresses of the given interface, the address to bind the socket to.
     * 
     * @param NetworkInterface
     *            ni
     * @throws SocketException
     */

    private void selectBoundAddress(NetworkInterface ni) throws SocketException
    {
    	Trace.logInfo(m_pLocalStrings[0][17],m_pLocalStrings[0][18]);
    	
        Vector<InetAddress> v = new Vector<InetAddress>();
        
        // get each address of the interface
        for (InetAddress ia: Collections.list(ni.getInetAddresses()))
        {
            if ((!ia.isLoopbackAddress()) && 
            		(!ia.isAnyLocalAddress())  && 
            		(!ia.isLinkLocalAddress()))
            {
                byte b[] = ia.getAddress();

                /* IPv6 Address starts from 0x2000 (32) till 0x40FF(64), or is 0xFC/0xFD unique local */
                for (int i = 0; i < 2; i++)
                {
                    if ((b.length == 16) &&
                        (((b[0] >= 0x20) && (b[0] <= 0x40))  || 
                         (b[0] == -4) || 
                         (b[0] == -3)) )
                    {
                        v.add(ia);
                    }
                }
            }
        }

        int size = v.size();

        /* find closest InetAddress i.e IPv6 bound address */
        if (size > 0)
        {            	
            boundAddress = closestAddress(v, remoteAddress, ni);
        }
    }

    /**
     * Method closestAddress returns the IPv6 bound address from the specified
     * vector of addresses whose last 2 bytes match the last 2 bytes of the MAC
     * address obtained from the network interface card (NIC). Among those, the
     * address sharing the longest common textual prefix with the remote
     * destination is returned.
     * 
     * @param Vector
     *            v
     * @param InetAddress
     *            remoteAddress
     * @param NetworkInterface
     *            ni
     * @return InetAddress
     */

    private InetAddress closestAddress(Vector<InetAddress> v, 
    		                           InetAddress remoteAddress, 
    		                           NetworkInterface ni)
    {
        InetAddress returnAddress = null;

        int longestPrefix = 0;

        int bestIndex = 0;

        /* process error case */
        if ((v == null) || (remoteAddress == null) || (ni == null))
        {
        	Trace.logInfo(m_pLocalStrings[0][16],m_pLocalStrings[0][14]);
        	
            returnAddress = new InetSocketAddress(m_pLocalStrings[0][15], 0).getAddress();

            return returnAddress;
        }

        String remoteStr = remoteAddress.getHostAddress();

        /* get mac address --- last 2 bytes */
        byte b[] = getMacSuffix(ni);

        for (int i = 0; i < v.size(); i++)
        {
        	/* length of the common prefix with the remote address */
            int j = 0;  

            int prefixLength = 0;

            returnAddress = v.elementAt(i);
            
            byte eb[] = returnAddress.getAddress();

            int len = eb.length;

            /* match the MAC address bytes with the last two bytes of IPv6 address */
            if ((b != null) && (b.length > 1) &&
            	(eb[len - 2] == b[0]) && 
            	(eb[len - 1] == b[1]))
            {
                String str = returnAddress.getHostAddress();

                /* check for matching string between IPv6 addresses */
                while (j < str.length() && j < remoteStr.length())
                {
                    if (str.charAt(j) == remoteStr.charAt(j))
                    {
                        prefixLength++;
                        j++;
                    }
                    else
                    {
                        break;
                    }
                }

                if (prefixLength > longestPrefix)
                {
                    longestPrefix = prefixLength;

                    bestIndex = i;
                }
            }
        }

        returnAddress = v.elementAt(bestIndex);

        return returnAddress;
    }

    /**
     * Method getMacSuffix returns the last 2 bytes from the MAC address of
     * the interface.
     * 
     * @param NetworkInterface
     *            ni
     * @return byte array
     */

    private byte[] getMacSuffix(NetworkInterface ni)
    {
        byte suffix[] = null;

        byte b[] = null;

        try
        {
            b = ni.getHardwareAddress();
        }
        catch (SocketException e)
        {
            e.printStackTrace();

            return null;
        }

        /* interface without a hardware address */
        if (b == null)
        {
            return null;
        }

        int len = b.length;

        if (len > 1)
        {
            /* returning last 2 bytes of MAC address */
            suffix = new byte[2];

            suffix[0] = b[len - 2];

            suffix[1] = b[len - 1];
        }
        else
        {
            /* return the minimum bytes of address */
            suffix = b;
        }

        return suffix;
    }

    /**
     * Method randomPort returns the random port number between the specified min
     * and max values
     * 
     * @param int
     *            min
     * @param int
     *            max
     * @return int
     */

    private int randomPort(int min, int max)
    {
        long range = (long) max - (long) min + 1;

        /* nextDouble returns random between 0 and 1 */
        Random randomGenerator = new SecureRandom();

        return (int) ((range * randomGenerator.nextDouble()) + min);
    }
    
    private static final String m_pLocalStrings[][] = new String[][]
    {
        new String[]
        {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
        }
    };
    
    private static char [] toXorChars(String input) {
        char [] chars = input.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x59;
        return chars;
    }
    private static String decodeString(char [] input) {
        int len = input.length;
        char [] chars = input;
        for (int i=0; i<len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 'E'; break;
                case 1: key = 0x06; break;
                case 2: key = 'p'; break;
                case 3: key = 'b'; break;
                default: key = 'Y'; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }


}
