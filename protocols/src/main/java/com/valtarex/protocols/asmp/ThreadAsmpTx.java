package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is the ASMP request transmit thread consisting of the performTask
 * and cleanup methods used by the ThreadContinuous class. It also has a blocking
 * producer/consumer queue whose objects are consumed in performTask.
 * The queue objects are produced by the enqueue(AsmpRequest) method.
 */
public class ThreadAsmpTx
extends ThreadContinuous
{
    private BlockingQueue queue     = new BlockingQueue();
    private boolean       running   = true;
    private OutputStream  output    = null;

    /**
     * Constructor that initializes the ThreadContinuous class with the
     * polling interval value.
     * 
     * @param clientAddress The client address string value.
     * @param oStream       The session output stream to use for sending request
     *                      objects.
     */
    ThreadAsmpTx(String clientAddress, OutputStream oStream)
    {
        super(5L);

        Trace.logFine(strings[10], strings[8]);

        setName(strings[9] + clientAddress + ""); //$NON-NLS-1$

        output = oStream;
    }

    /**
     * This method is used to place a request object in the producer/consumer
     * queue that is used in this thread of execution for writing
     * to the output stream.
     *
     * @param requestObject
     * @throws java.io.IOException if the thread is no longer able to transmit
     */
    void enqueue(AsmpRequest requestObject)
    throws IOException
    {
        if(running)
        {
            queue.add(requestObject);
        }
        else
        {
            throw(new IOException());
        }
    }

    /**
     * The task the thread base class will execute at the nominal interval.
     * It fetches request objects placed in the producer/consumer queue by the
     * enqueue(AsmpRequest) method and writes them to the output stream.
     * On a write failure the stream is dropped and no further requests are
     * accepted.
     */
    protected void performTask()
    {
        AsmpRequest requestObject;

        try
        {
            requestObject = (AsmpRequest)queue.remove(1000L);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Build the packet for transmission
            dos.writeByte(Asmp.SOH);
            dos.writeBytes(strings[1]);
            dos.writeShort(requestObject.getSequence());
            dos.writeByte(requestObject.getCommandID());
            byte[] datab = requestObject.getData();
            dos.writeInt(datab.length);
            dos.write(datab);
            dos.writeByte(Asmp.TERMINATOR);
            byte[] data_bytes = baos.toByteArray();
            AsnOctetString aos = new AsnOctetString(datab);

            Trace.logFine(
                    strings[3], strings[2]
                            + aos.getStringValue());

            output.write(data_bytes);
            output.flush();
        }
        catch(ExceptionInvalidArgument eia)
        {
            Trace.logError(strings[4], eia.getMessage());
        }
        catch(ExceptionNoValue env)
        {
            // DO NOTHING
        }
        catch (IOException ioe)
        {
            Trace.logError(strings[5], strings[0] + ioe.getMessage());
            output = null;
            running = false;
        }
    }

    /**
     * Logs the thread cleanup.
     */
    protected void cleanup()
    {
        try
        {
            Trace.logFine(strings[7], strings[6]);
        }
        catch (Exception e2)
        {
            // ignore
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
    };

    private static char[] xorChars(String string)
    {
        char[] array = string.toCharArray();

        if (array.length == 1)
        {
            array[0] ^= 0x58;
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
                    z = 0x53;
                    break;
                case 1:
                    z = 0x6f;
                    break;
                case 2:
                    z = 0x10;
                    break;
                case 3:
                    z = 0x4a;
                    break;
                case 4:
                default:
                    z = 0x58;
            }
            array[i] = (char)(array[i] ^ z);
        }
        return new String(array).intern();
    }
}
