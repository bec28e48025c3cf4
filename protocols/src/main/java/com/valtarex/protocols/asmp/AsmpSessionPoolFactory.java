package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * This class encapsulates the ASMP Session creation.
 */
class AsmpSessionPoolFactory
extends Observable
implements KeyedPoolableObjectFactory
{
    AsmpSessionPoolFactory()
    {
    }

    /**
     *
     * <p>Description: This method returns the given key as the pooled object.</p>
     * @param _sessionInfo<code> Object </code>
     * @return <code>Object</code>
     */
    public Object makeObject(Object _sessionInfo) 
    {
        return _sessionInfo;
    }
        
    public ThreadAsmpSession createSession(String targetAddress)
    throws UnknownHostException, IOException
    {
        ThreadAsmpSession session = null;
        Trace.logInfo(strings[0],strings[1] + targetAddress + ""); //$NON-NLS-1$
        InetAddress target = InetAddress.getByName(targetAddress);

        try
        {
            session = new ThreadAsmpSession(target, false, 30000, AnonymousAsmpConnectionPool.getUsername(), AnonymousAsmpConnectionPool.getPassword());

            if (!session.startSession())
            {
                throw new IOException(strings[2]);
            }
        }
        catch (IOException ioe)
        {
            closeSession(session);
            throw ioe;
        }
        
        return session;
    }

    /**
     * <p>Description: Passed upon destruction of the object, it logs the user out, and stops the thread.</p>
     * @see org.apache.commons.pool.KeyedPoolableObjectFactory#destroyObject(java.lang.Object,
     *      java.lang.Object)
     */
    public void destroyObject(Object _targetAddress, Object _session) 
    {   
        if (_session != null && !(_session instanceof String))
        {
            ThreadAsmpSession session = (ThreadAsmpSession) _session;
            
            Trace.logInfo(strings[10],strings[9] +
                    (String) _targetAddress + ""); //$NON-NLS-1$

            closeSession(session);
        }
    }

    /**
     *
     * <p>Description: The validly created object is tested to see if it is in a 
     *                 connected state</p>
     * @param _targetAddress<code> Object </code>
     * @param _session<code> ThreadAsmpSession </code>
     * @return <code>boolean</code>
     */
    public boolean validateObject(Object _targetAddress, Object _session) 
    {
        if (_session != null && !(_session instanceof String))
        {
            boolean valid = false;
            
            ThreadAsmpSession session = (ThreadAsmpSession) _session;
            
            if ((session != null) && (_targetAddress != null))
            {
                // check if the target is now unavailable
                // if so, notify observers and return false.
                if (session.getSessionStatus() != 2)
                {
                    valid = true;
                }
                else
                {
                    Trace.logInfo(strings[3],strings[5]
                        +session.getTargetAddress().getHostAddress() + ""); //$NON-NLS-1$
                    
                    notifyObservers(session);
                }
            }
            else 
                Trace.logInfo(strings[4],strings[6]);
            
            return valid;
        }
        else
            return _session != null;                
    }

    /**
     * <p>Description: Not required for this implementation.</p>
     * @see org.apache.commons.pool.KeyedPoolableObjectFactory#activateObject(java.lang.Object,
     *      java.lang.Object)
     */
    public void activateObject(Object _targetAddress, Object _session) {
    // Not required for this implementation
    }

    /**
     * <p>Description: This method is responsible for setting the user name
     *                  of the session to null</p>
     * @see org.apache.commons.pool.KeyedPoolableObjectFactory#passivateObject(java.lang.Object,
     *      java.lang.Object)
     */
    public void passivateObject(Object _targetAddress, Object _session) 
    {
        if (_session != null && !(_session instanceof String))
        {
            ThreadAsmpSession session = (ThreadAsmpSession) _session;
            
            session.setUsername(null);
        }
    }
    
    /**
     * Update observers with most likely a ThreadAsmpSession 
     */
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
    
    /**
     * <p>Description: Helper method for closing a session.</p>
     * @param session
     */
    private static void closeSession(ThreadAsmpSession session)
    {
        if (session != null)
        {
            try
            {
                session.logout();
            }
            catch (ExceptionRequestFailed erf)
            {
                Trace.logInfo(strings[8],strings[7]);
            }
            finally
            {
                session.stopThread();
            }
        }        
    }

    private static final String[] strings =
    {
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
    };

    private static char[] xorChars(String string)
    {
        char[] array = string.toCharArray();

        if (array.length == 1)
        {
            array[0] ^= 0x1b;
        }
        return array;
    }

    private static String decodeString(char[] array)
    {
        for (int i = 0, len = array.length; i < len; ++i)
        {
            int z;
            switch (i % 5)
            {
                case 0:
                    z = 0x5a;
                    break;
                case 1:
                    z = 0x63;
                    break;
                case 2:
                    z = 0x3f;
                    break;
                case 3:
                    z = 0x77;
                    break;
                case 4:
                default:
                    z = 0x1b;
            }
            array[i] = (char)(array[i] ^ z);
        }
        return new String(array).intern();
    }
}
