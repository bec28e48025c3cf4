package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ResourceManager;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.AsnSequence;
import com.valtarex.protocols.snmp.GetResponse;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An ASMP client session to a device on Asmp.ASMP_PORT. startSession connects,
 * starts ThreadAsmpTx, ThreadAsmpRx and this thread, logs in and starts ThreadAsmpHandshake.
 * Requests are queued on ThreadAsmpTx with the next sequence number; this thread
 * takes the messages ThreadAsmpRx reads and hands each reply to the waiting request
 * of the same sequence. An SSL session runs TLS over the connection and announces
 * itself with SESSION_SETUP_REQUEST; a device that refuses it is served as before
 * (backward compatible).
 */
public class ThreadAsmpSession
extends ThreadContinuous
{
    /** When set, AsmpConnectionPool.clearByAddress looks at one session only. */
    static boolean singlePass = false;

    static ResourceManager resources = ResourceManager.getManager(ThreadAsmpSession.class.getName());

    private static final int STATUS_NEW = 0;
    private static final int STATUS_CONNECTED = 1;
    private static final int STATUS_LOST = 2;

    private final InetAddress target;
    private final boolean sslConnection;
    private final int timeout;
    private String username;
    private final String password;

    private volatile int sessionStatus = STATUS_NEW;
    private volatile boolean backwardCompatible = false;
    private volatile boolean sessionSetupComplete = false;
    private int sequence = 0;
    private final HashMap pending = new HashMap();  // sequence -> AsmpRequest waiting for its reply
    private Socket socket;
    private ThreadAsmpTx tx;
    private ThreadAsmpRx rx;
    private ThreadAsmpHandshake handshake;

    ThreadAsmpSession(InetAddress target, boolean sslConnection, int timeout, String username, String password)
    {
        super(0L);
        setDaemon(true);
        this.target = target;
        this.sslConnection = sslConnection;
        this.timeout = timeout;
        this.username = username;
        this.password = password;
    }

    /**
     * Connects within the timeout, starts the threads and logs in.
     *
     * @return true when the device accepted the login
     * @throws IOException when the connection cannot be made
     */
    boolean startSession()
    throws IOException
    {
        Socket s = new Socket();
        try
        {
            s.connect(new InetSocketAddress(target, Asmp.ASMP_PORT), timeout);
            if (sslConnection)
            {
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(s, target.getHostAddress(), Asmp.ASMP_PORT, true);
                ssl.startHandshake();
                s = ssl;
            }
        }
        catch (IOException e)
        {
            s.close();
            throw e;
        }
        socket = s;
        rx = new ThreadAsmpRx(this, new DataInputStream(s.getInputStream()));
        tx = new ThreadAsmpTx(target.getHostAddress(), s.getOutputStream());
        tx.setDaemon(true);
        rx.setDaemon(true);
        sessionStatus = STATUS_CONNECTED;
        tx.start();
        rx.start();
        start();
        try
        {
            if (sslConnection)
            {
                AsmpRequest setup = new AsmpRequest(fields(Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE,
                    new byte[] { Asmp.SESSION_SETUP_SSL_CONNECTION }), Asmp.SESSION_SETUP_REQUEST, nextSequence(this));
                backwardCompatible = sendRequest(this, setup, timeout) != 0
                    || statusOf(setup, Asmp.SESSION_SETUP_REPLY_FIELD_STATUS) != AsmpErrorStatus.NOERROR;
            }
            sessionSetupComplete = true;
            AsmpRequest login = new AsmpRequest(fields(Asmp.LOGIN_REQUEST_FIELD_USERNAME, bytes(username),
                Asmp.LOGIN_REQUEST_FIELD_PASSWORD, bytes(password)), Asmp.LOGIN_REQUEST, nextSequence(this));
            if (sendRequest(this, login, timeout) != 0
                || statusOf(login, Asmp.LOGIN_REPLY_FIELD_STATUS) != AsmpErrorStatus.NOERROR)
            {
                return false;
            }
            handshake = new ThreadAsmpHandshake(this);
            handshake.setDaemon(true);
            handshake.start();
            return true;
        }
        catch (ExceptionRequestFailed e)
        {
            return false;
        }
    }

    /**
     * Logs out and waits up to the timeout for the reply.
     *
     * @throws ExceptionRequestFailed when the request cannot be sent
     */
    void logout()
    throws ExceptionRequestFailed
    {
        sendRequest(this, new AsmpRequest(fields(), Asmp.LOGOUT_REQUEST, nextSequence(this)), timeout);
    }

    /**
     * Sends the varbinds of the request as an SNMP get, get-next or set and fills
     * the request from the reply.
     *
     * @return the reply's error status, or AsmpErrorStatus.REQUEST_TIMEOUT or
     *         BAD_REPLY when there is no usable reply
     * @throws ExceptionRequestFailed when the request cannot be built or sent
     */
    int snmpRequest(SnmpRequest snmpRequest)
    throws ExceptionRequestFailed
    {
        int command;
        switch (snmpRequest.getRequestType())
        {
            case 0xA0:
                command = Asmp.SNMP_GET_REQUEST;
                break;
            case 0xA1:
                command = Asmp.SNMP_GETNEXT_REQUEST;
                break;
            case 0xA3:
                command = Asmp.SNMP_SET_REQUEST;
                break;
            default:
                throw new ExceptionRequestFailed();
        }
        AsmpRequest request;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            VarBindList list = snmpRequest.getVarBindList();
            for (int i = 0; i < list.size(); i++)
            {
                VarBind vb = list.varbindAt(i);
                AsnSequence seq = new AsnSequence();
                seq.add(vb.getOidName());
                seq.add(vb.getAsnObject());
                ByteArrayOutputStream ber = new ByteArrayOutputStream();
                DataOutputStream bos = new DataOutputStream(ber);
                seq.encodeTag(bos);
                AsnSequence.encodeLength(bos, seq.getSizeOfValueField());
                seq.encodeValue(bos);
                field(dos, Asmp.SNMP_REQUEST_FIELD_VARBIND, ber.toByteArray());
            }
            if (username != null)
            {
                field(dos, Asmp.SNMP_REQUEST_FIELD_USERNAME, bytes(username));
            }
            dos.writeByte(Asmp.FIELD_TERM);
            request = new AsmpRequest(baos.toByteArray(), command, nextSequence(this));
        }
        catch (Exception e)
        {
            Trace.logError(getName(), e.toString(), e);
            throw new ExceptionRequestFailed();
        }
        int rc = sendRequest(this, request, timeout);
        if (rc != 0)
        {
            return rc;
        }
        try
        {
            byte[] data = request.getData();
            int errorStatus = intField(data, Asmp.SNMP_REPLY_FIELD_ERROR_STATUS);
            int errorIndex = intField(data, Asmp.SNMP_REPLY_FIELD_ERROR_INDEX);
            VarBindList vbl = new VarBindList();
            List varBinds = fieldValues(data, Asmp.SNMP_REPLY_FIELD_VARBIND);
            for (int i = 0; i < varBinds.size(); i++)
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) varBinds.get(i)));
                if (AsnObject.decodeTag(dis) != 0x30)
                {
                    return AsmpErrorStatus.BAD_REPLY;
                }
                AsnSequence seq = new AsnSequence();
                seq.decodeValue(dis, AsnObject.decodeLength(dis));
                vbl.addVarBind(new VarBind((AsnObjectIdentifier) seq.asnobjectAt(0, 6), seq.asnobjectAt(1, 0)));
            }
            snmpRequest.setResponse(new GetResponse(vbl, snmpRequest.getRequestId(), errorStatus, errorIndex));
            return errorStatus;
        }
        catch (Exception e)
        {
            Trace.logError(getName(), e.toString(), e);
            return AsmpErrorStatus.BAD_REPLY;
        }
    }

    /**
     * @return the next sequence number of the session; it wraps after Asmp.MAX_SEQUENCE
     */
    static int nextSequence(ThreadAsmpSession session)
    {
        synchronized (session.pending)
        {
            session.sequence = session.sequence >= Asmp.MAX_SEQUENCE ? 0 : session.sequence + 1;
            return session.sequence;
        }
    }

    /**
     * Queues the request and waits up to timeout ms for the reply of the same
     * sequence, whose data then replaces the request's data.
     *
     * @return 0 when the reply came, AsmpErrorStatus.REQUEST_TIMEOUT otherwise
     * @throws ExceptionRequestFailed when the request cannot be queued
     */
    static int sendRequest(ThreadAsmpSession session, AsmpRequest request, int timeout)
    throws ExceptionRequestFailed
    {
        Integer key = Integer.valueOf(request.getSequence());
        HashMap pending = session.pending;
        synchronized (pending)
        {
            if (session.tx == null)
            {
                throw new ExceptionRequestFailed();
            }
            pending.put(key, request);
            try
            {
                session.tx.enqueue(request);
                long end = System.currentTimeMillis() + timeout;
                for (long left = timeout; pending.get(key) == request && left > 0
                        && session.sessionStatus != STATUS_LOST; left = end - System.currentTimeMillis())
                {
                    pending.wait(left);
                }
            }
            catch (IOException e)
            {
                pending.remove(key);
                throw new ExceptionRequestFailed();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return pending.remove(key, request) ? AsmpErrorStatus.REQUEST_TIMEOUT : 0;
        }
    }

    /**
     * Takes a message from ThreadAsmpRx: a reply goes to the request of its
     * sequence, a broadcast that the connection ended is reported.
     */
    protected void performTask()
    {
        AsmpRequest message;
        try
        {
            message = rx.receiveRequest();
        }
        catch (ExceptionNoValue e)
        {
            return;
        }
        if (message.getCommandID() == Asmp.BROADCAST)
        {
            try
            {
                if (intField(message.getData(), Asmp.BROADCAST_FIELD_TYPE) == Asmp.BROADCAST_TYPE_CONN_TERMINATED)
                {
                    notifyObserverConnectionLost(AsmpMessageCode.getErrorStatusMessage(
                        intField(message.getData(), Asmp.BROADCAST_FIELD_MESSAGE_CODE)));
                }
            }
            catch (IOException e)
            {
                Trace.logError(getName(), e.toString());
            }
            return;
        }
        synchronized (pending)
        {
            AsmpRequest request = (AsmpRequest) pending.remove(Integer.valueOf(message.getSequence()));
            if (request != null)
            {
                request.setData(message.getData());
                pending.notifyAll();
            }
        }
    }

    /**
     * Stops the other threads of the session and closes the connection.
     */
    protected void cleanup()
    {
        if (handshake != null)
        {
            handshake.stopThread();
        }
        tx.stopThread();
        rx.stopThread();
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            Trace.logError(getName(), e.toString());
        }
    }

    /**
     * Marks the connection lost, which fails the pools' validation of the session
     * and has their factories tell their observers, and wakes the waiting requests.
     */
    void notifyObserverConnectionLost(String message)
    {
        Trace.logError(getName(), message);
        sessionStatus = STATUS_LOST;
        synchronized (pending)
        {
            pending.notifyAll();
        }
    }

    /**
     * @return 0 before the session started, 1 while connected, 2 when the connection is lost
     */
    public int getSessionStatus()
    {
        return sessionStatus;
    }

    public InetAddress getTargetAddress()
    {
        return target;
    }

    /**
     * Sets the user name sent with SNMP requests (null: none).
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    boolean isSslConnection()
    {
        return sslConnection;
    }

    boolean isBackwardCompatible()
    {
        return backwardCompatible;
    }

    boolean isSessionSetupComplete()
    {
        return sessionSetupComplete;
    }

    /**
     * @return the system property key as an int, or def when it is not set
     */
    int getIntProperty(String key, String def)
    {
        return Integer.parseInt(System.getProperties().getProperty(key, def));
    }

    private static byte[] bytes(String s)
    {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static void field(DataOutputStream dos, int id, byte[] value)
    throws IOException
    {
        dos.writeByte(id);
        dos.writeShort(value.length);
        dos.write(value);
    }

    /** Data items from pairs of id and value, ended by Asmp.FIELD_TERM. */
    private static byte[] fields(Object... idsAndValues)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < idsAndValues.length; i += 2)
            {
                field(dos, ((Integer) idsAndValues[i]).intValue(), (byte[]) idsAndValues[i + 1]);
            }
            dos.writeByte(Asmp.FIELD_TERM);
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The values of the data items with the given id, in order. */
    private static List fieldValues(byte[] data, int id)
    throws IOException
    {
        List values = new ArrayList();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        for (int item; (item = dis.readUnsignedByte()) != Asmp.FIELD_TERM; )
        {
            byte[] value = new byte[dis.readUnsignedShort()];
            dis.readFully(value);
            if (item == id)
            {
                values.add(value);
            }
        }
        return values;
    }

    /** The first data item with the given id as an unsigned big-endian number. */
    private static int intField(byte[] data, int id)
    throws IOException
    {
        List values = fieldValues(data, id);
        if (values.isEmpty())
        {
            throw new IOException();
        }
        int n = 0;
        for (byte b : (byte[]) values.get(0))
        {
            n = n << 8 | (b & 0xFF);
        }
        return n;
    }

    private static int statusOf(AsmpRequest reply, int id)
    {
        try
        {
            return intField(reply.getData(), id);
        }
        catch (IOException e)
        {
            return AsmpErrorStatus.BAD_REPLY;
        }
    }
}
