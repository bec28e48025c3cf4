package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class is the ASMP handshake thread that sends a keep-alive request to
 * the remote device. The thread is run every 60 seconds.
 * The observer is notified of a lost connection when the request fails or
 * the reply status is not accepted.
 */
class ThreadAsmpHandshake
extends ThreadContinuous
{
    final ThreadAsmpSession session;

    /**
     * Constructor that initializes the base ThreadContinuous class with the
     * corresponding 60 second interval.
     *
     * @param owner The parent thread
     */
    ThreadAsmpHandshake(ThreadAsmpSession owner)
    {
        super(60000L);
        session = owner;
    }

    /**
     * The task the thread base class will execute at the nominal interval.
     * It sends a keep-alive request and walks the data items of the response
     * (item id, two byte length, value) until the 0xFF terminator, picking up
     * the status item. The statuses NOERROR and INVALID_REQUEST are accepted;
     * anything else is reported as a lost connection.
     */
    protected void performTask()
    {
        int status = AsmpErrorStatus.BAD_REPLY;
        ByteArrayOutputStream os;
        try
        {
            os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_INTERVAL);
            dos.writeShort(2);
            dos.writeShort(60);
            dos.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_TIMEOUT);
            dos.writeShort(2);
            dos.writeShort(120);
            dos.writeByte(Asmp.FIELD_TERM);
            byte[] data = os.toByteArray();
            AsmpRequest testFrame = new AsmpRequest(
                    data, Asmp.KEEP_ALIVE_REQUEST, ThreadAsmpSession.nextSequence(session));

            Trace.logFine(
                    strings[0], strings[15]);

            final int timeout = session.getIntProperty(
                    strings[17], strings[24]);
            int rc = ThreadAsmpSession.sendRequest(session, testFrame, timeout);
            if (rc != 0)
            {
                Trace.logError(strings[21], strings[10]);

                session.notifyObserverConnectionLost(
                        ThreadAsmpSession.resources.getString(strings[19]));
                return;
            }
            data = testFrame.getData();
            if (data == null)
            {
                Trace.logError(strings[3], strings[8]);

                session.notifyObserverConnectionLost(
                        ThreadAsmpSession.resources.getString(strings[9]));

                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int item = 0;
            int dataItemLength;
            while ((item = dis.readUnsignedByte()) != Asmp.FIELD_TERM)
            {
                if (item == Asmp.KEEP_ALIVE_REPLY_FIELD_STATUS)
                {
                    dataItemLength = dis.readUnsignedShort();
                    status = dis.readUnsignedShort();
                }
                else
                {   // skip all unknown data items
                    dataItemLength = dis.readUnsignedShort();
                    byte[] skip = new byte[dataItemLength];
                    dis.readFully(skip);
                }
            }

            Trace.logFine(strings[4], strings[20] + status);

            if (status == AsmpErrorStatus.NOERROR)
            {
                Trace.logFine(strings[1], strings[7]);
            }
            else if (status == AsmpErrorStatus.INVALID_REQUEST)
            {
                Trace.logFine(strings[11], strings[18]);
            }
            else
            {
                Trace.logError(strings[22], strings[23]);

                session.notifyObserverConnectionLost(
                        ThreadAsmpSession.resources.getString(strings[2]));
            }
        }
        catch (ExceptionRequestFailed erf)
        {
            Trace.logError(
                    strings[6], strings[16] + erf.getMessage());

            session.notifyObserverConnectionLost(
                    ThreadAsmpSession.resources.getString(strings[14]));
        }
        catch (IOException e)
        {
            Trace.logError(strings[12], strings[5]);

            session.notifyObserverConnectionLost(
                    ThreadAsmpSession.resources.getString(strings[13]));
        }
    }

    private static final String[] strings =
    {    decodeString(xorChars("")), //$NON-NLS-1$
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
        decodeString(xorChars("")), //$NON-NLS-1$
        decodeString(xorChars("")), //$NON-NLS-1$
        };

    private static char[] xorChars(String string)
    {
        char[] array = string.toCharArray();

        if (array.length == 1)
        {
            array[0] ^= 0x64;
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
                    z = 0x40;
                    break;
                case 1:
                    z = 0x2e;
                    break;
                case 2:
                    z = 0x49;
                    break;
                case 3:
                    z = 0x30;
                    break;
                case 4:
                default:
                    z = 0x64;
            }
            array[i] = (char)(array[i] ^ z);
        }
        return new String(array).intern();
    }
}
