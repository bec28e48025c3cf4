/*
 * Supplies and manages the pooled ASMP sessions. makeObject hands back the key itself, and only
 * createSession opens a real ThreadAsmpSession, registering it in AsmpConnectionPool's sessions
 * map under its key. validateObject rejects sessions listed in the matched map or whose status is
 * lost, and it tells observers only in the lost case. destroyObject removes a session from both
 * maps before logging it out and stopping it. Both maps are read and changed under the sessions
 * map's lock.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Creates the sessions of AsmpConnectionPool, keyed by AsmpKey: the key is the
 * pooled object until createSession logs in to the key's address as the key's
 * user. Sessions are kept in the pool's sessions map; a session that
 * AsmpConnectionPool.clearByAddress matched, or whose connection is lost,
 * fails validation.
 */
class AsmpSessionFactory
extends Observable
implements KeyedPoolableObjectFactory
{
    AsmpSessionFactory()
    {
    }

    public Object makeObject(Object key)
    {
        return key;
    }

    /**
     * Connects and logs in, trying again AsmpConnectionPool.getRetries() times
     * after AsmpConnectionPool.getRetryDelay() ms.
     */
    public ThreadAsmpSession createSession(AsmpKey key)
    throws UnknownHostException, IOException
    {
        // The address is resolved once, before the loop, so an UnknownHostException is thrown at
        // once and never retried.
        InetAddress target = InetAddress.getByName(key.getAddress());
        // The first try is attempt 0. With getRetries() of 2, a failing login is tried three
        // times, with two sleeps, before the last IOException is thrown.
        for (int attempt = 0; ; attempt++)
        {
            ThreadAsmpSession session = new ThreadAsmpSession(target, false, 30000, key.getUsername(), key.getPassword());
            try
            {
                if (!session.startSession())
                {
                    // A refused login becomes an IOException carrying the address, so it is
                    // retried like a failed connect.
                    throw new IOException(key.getAddress());
                }
                synchronized (AsmpConnectionPool.getSessions())
                {
                    AsmpConnectionPool.getSessions().put(session, key);
                }
                return session;
            }
            catch (IOException ioe)
            {
                // Each failed attempt logs out and stops its own session's threads before the next
                // session is made.
                closeSession(session);
                if (attempt >= AsmpConnectionPool.getRetries())
                {
                    throw ioe;
                }
                try
                {
                    Thread.sleep(AsmpConnectionPool.getRetryDelay());
                }
                catch (InterruptedException ie)
                {
                    // An interrupted wait ends the retries and rethrows the last connection
                    // failure.
                    throw ioe;
                }
            }
        }
    }

    public void destroyObject(Object key, Object session)
    {
        if (session instanceof ThreadAsmpSession)
        {
            Map sessions = AsmpConnectionPool.getSessions();
            synchronized (sessions)
            {
                sessions.remove(session);
                AsmpConnectionPool.getMatchedSessions().remove(session);
            }
            closeSession((ThreadAsmpSession) session);
        }
    }

    public boolean validateObject(Object key, Object session)
    {
        if (!(session instanceof ThreadAsmpSession))
        {
            return session != null;
        }
        ThreadAsmpSession s = (ThreadAsmpSession) session;
        synchronized (AsmpConnectionPool.getSessions())
        {
            if (AsmpConnectionPool.getMatchedSessions().containsKey(s))
            {
                return false;
            }
        }
        // Status 2 is the session's lost state, set when the device broadcasts that the connection
        // ended.
        if (s.getSessionStatus() == 2)
        {
            notifyObservers(s);
            return false;
        }
        return true;
    }

    public void activateObject(Object key, Object session)
    {
    }

    public void passivateObject(Object key, Object session)
    {
    }

    @Override
    public void notifyObservers(Object arg)
    {
        setChanged();
        super.notifyObservers(arg);
    }

    private static void closeSession(ThreadAsmpSession session)
    {
        try
        {
            session.logout();
        }
        catch (ExceptionRequestFailed erf)
        {
            Trace.logInfo(session.getName(), erf.toString());
        }
        finally
        {
            session.stopThread();
        }
    }
}
