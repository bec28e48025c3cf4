package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * The object factory of the Adsap2ConnectionPool. The pool holds the Adsap2Key itself
 * until createSession makes it an Adsap2Client with an established session; such a
 * client is kept in the pool's active keys, and once its address has been cleared it
 * fails validation and its observers are told.
 */
class SessionFactory extends Observable implements KeyedPoolableObjectFactory
{
    private static final String NAME = "SessionFactory";

    /** @param observer told of each session that fails validation, or null */
    SessionFactory(Observer observer)
    {
        if (observer != null)
        {
            addObserver(observer);
        }
    }

    public Object makeObject(Object key)
    {
        return key;
    }

    public Adsap2Client createSession(Adsap2Key key) throws UnknownHostException, IOException, ExceptionRequestFailed
    {
        Trace.logInfo(NAME, "createSession " + key.getAddress());
        Adsap2Client client = new Adsap2Client(InetAddress.getByName(key.getAddress()), key.privateKey,
            key.clientCertificates, key.trustedCertificates);
        try
        {
            client.establishSession();
        }
        catch (Exception ex)
        {
            closeSession(client);
            throw ex;
        }
        synchronized (Adsap2ConnectionPool.getActiveKeys())
        {
            Adsap2ConnectionPool.getActiveKeys().put(client, key);
        }
        return client;
    }

    public void destroyObject(Object key, Object session)
    {
        if (session instanceof Adsap2Client)
        {
            closeSession((Adsap2Client)session);
            synchronized (Adsap2ConnectionPool.getActiveKeys())
            {
                Adsap2ConnectionPool.getActiveKeys().remove(session);
                Adsap2ConnectionPool.getClearedKeys().remove(session);
            }
        }
    }

    public boolean validateObject(Object key, Object session)
    {
        if (!(session instanceof Adsap2Client))
        {
            return session != null;
        }
        Adsap2Client client = (Adsap2Client)session;
        boolean cleared;
        synchronized (Adsap2ConnectionPool.getActiveKeys())
        {
            cleared = Adsap2ConnectionPool.getClearedKeys().containsKey(client);
        }
        if (client.isSessionActive() && !cleared)
        {
            return true;
        }
        Trace.logInfo(NAME, "invalid session");
        notifyObservers(client);
        return false;
    }

    public void activateObject(Object key, Object session)
    {
        // nothing to do
    }

    public void passivateObject(Object key, Object session)
    {
        // nothing to do
    }

    @Override
    public void notifyObservers(Object arg)
    {
        setChanged();
        super.notifyObservers(arg);
    }

    private static void closeSession(Adsap2Client client)
    {
        try
        {
            client.stopSession();
        }
        catch (Exception ex)
        {
            Trace.logInfo(NAME, "stopSession failed");
        }
    }
}
