/*
 * Runs as a worker that reads SNMP replies from the service socket, decodes them and queues them
 * for callers. Each performTask call blocks in receive and checks that the datagram starts with a
 * SEQUENCE tag. It then decodes the message, pulls out the response PDU fields and variable
 * bindings by position and expected tag, and wraps them in a GetResponse on the responses queue.
 * Callers take results through remove, which waits at most the service timeout. Packets that fail
 * any of these checks are logged and dropped.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

class SnmpResponseReceiver extends ThreadContinuous
{
	/**
	 * Filled by performTask with GetResponse objects and drained by remove; replies are queued in
	 * arrival order and not matched to requests here.
	 */
	BlockingQueue responses = new BlockingQueue();

	private static final String[] lookupStrings =
	{
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
	};

	SnmpResponseReceiver()
	{
		super(0L);

		Trace.logInfo(lookupStrings[1], lookupStrings[0]);
	}

	/** Remove a response from the queue within the service timeout period
	 * @return the response object
     * @exception InterruptedException if the wait is interrupted
	 *
	 * @throws ExceptionNoValue if the response couldn't be removed from the
     * queue
	 */
	public GetResponse remove()
		throws InterruptedException, ExceptionNoValue
	{
		GetResponse response = null;

		try
		{
			// Waits up to the service timeout; an ExceptionNoValue from the queue passes straight
			// to the caller.
			response =
				(GetResponse)responses.remove(ThreadSnmpService.getTimeoutMillis());
		}

		catch (ExceptionInvalidArgument e)
		{
			Trace.logError(lookupStrings[20],
				lookupStrings[19] + e.getMessage());

			// An invalid-argument failure from the queue is logged and reported as
			// ExceptionNoValue, so callers handle a single no-result case.
			throw new ExceptionNoValue();
		}

		return(response);
	}

    protected void performTask()
    {
        // Read once per call; when it is nonzero, the varbind loop stops after the first binding,
        // so only that one reaches the GetResponse.
        int loopGuard = AbstractMibAccess.loopGuard;

        try
        {
            Assert.isNotEventDispatchThread();

            // Receive a SNMP packet from command socket.
            byte[] receiveBuf = new byte[ThreadSnmpService.MAX_DATAGRAM];
            // The buffer holds MAX_DATAGRAM bytes; receive truncates a longer datagram to that
            // size.
            DatagramPacket rcvPkt = new DatagramPacket(receiveBuf, receiveBuf.length);

			// Wait to receive.
			ThreadSnmpService.getSocket().receive(rcvPkt);

			Trace.logInfo(lookupStrings[5], lookupStrings[13]);

            // Parse the received packet
            byte pktData[] = rcvPkt.getData();
            // getData returns the whole buffer, not only the received bytes; the decoded message
            // length limits how far parsing reads.
            ByteArrayInputStream bais = new ByteArrayInputStream(pktData);
            DataInputStream dis = new DataInputStream(bais);

            // message type.
			if (AsnObject.decodeTag(dis) != 48)
            {
				// 48 is the BER tag of a universal SEQUENCE; a datagram not starting with it is
				// logged and discarded.
				Trace.logError(lookupStrings[9], lookupStrings[10]);

				return;
            }
			int msgLength = AsnObject.decodeLength(dis);

            /* Decode message. */
            AsnSequence msg = new AsnSequence();

            // Decodes msgLength bytes of content into the sequence's items.
            msg.decodeValue(dis, msgLength);

            // Get the components of the message.
            AsnInteger32 version = (AsnInteger32)msg.asnobjectAt(0, 2);
            AsnOctetString community = (AsnOctetString)msg.asnobjectAt(1, 4);
            // The second argument is the tag expected at that index: 2 is INTEGER, 4 OCTET STRING,
            // 48 SEQUENCE, 6 OBJECT IDENTIFIER, and 162 the tag of an SNMP GetResponse PDU.
            AsnSequence responsePdu = (AsnSequence)msg.asnobjectAt(2, 162);
            AsnInteger32 requestId = (AsnInteger32)responsePdu.asnobjectAt(0, 2);
            // Error status and error index are copied unchanged into the GetResponse; nonzero
            // values are not treated as failures here.
            AsnInteger32 errorStatus = (AsnInteger32)responsePdu.asnobjectAt(1, 2);
            AsnInteger32 errorIndex = (AsnInteger32)responsePdu.asnobjectAt(2, 2);
            AsnSequence varBindList = (AsnSequence)responsePdu.asnobjectAt(3, 48);
            VarBindList vbl = new VarBindList();

			for (int jj = 0; jj < varBindList.size(); jj++)
            {
                // Decode each varBind.
				AsnSequence varBind = (AsnSequence)varBindList.asnobjectAt(jj, 48);
				AsnObjectIdentifier oid = (AsnObjectIdentifier)varBind.asnobjectAt(0,
					6);
                // Unlike the lookups around it, the value is fetched with 0 as its tag argument.
                AsnObject asnObj = varBind.asnobjectAt(1, 0);
                VarBind vb = new VarBind(oid, asnObj);

                vbl.addVarBind(vb);

                if (loopGuard != 0)
                {
                    break;
                }
            }

            /* Make a message object. */
            GetResponse aResponse =
                new GetResponse(vbl, requestId.getIntegerValue(),
				errorStatus.getIntegerValue(), errorIndex.getIntegerValue());

			Trace.logInfo(lookupStrings[11],
				lookupStrings[14] + aResponse.getRequestId() + lookupStrings[6]);

            // Adding to the queue is what lets a caller waiting in remove get this reply.
            responses.add(aResponse);

			return;
        }

        catch (ExceptionSnmpInvalidMessage e)
        {
			// Parse failures are logged and the packet is dropped; nothing is queued for it.
			Trace.logError(lookupStrings[16],
				lookupStrings[12] + e.getMessage());
        }

		catch (NoSuchElementException e)
		{
			Trace.logError(lookupStrings[15],
				lookupStrings[17] + e.getMessage());
		}

		catch (IOException e)
		{
			Trace.logError(lookupStrings[7],
				lookupStrings[18] + e.getMessage());
		}

		catch (Exception e)
		{
			Trace.logError(lookupStrings[4],
				lookupStrings[8] + e.getMessage());
		}
	}

	protected void cleanup()
	{
		try
		{
			// Logs shutdown; any exception from logging is swallowed, so cleanup itself does not
			// throw.
			Trace.logInfo(lookupStrings[2], lookupStrings[3]);
		}
		catch (Exception ex)
		{

		}
	}	

	/**
	 * Returns the input's characters; only a one-character input is changed, by XOR with 0x53.
	 */
	private static char[] decodeChars(String encrypted)
	{
		char[] a = encrypted.toCharArray();

		if (a.length == 1)
		{
			a[0] ^= 0x53;
		}
		
		return a;
	}

	/**
	 * XORs each character in place with a value chosen by its position modulo 5, so positions 1
	 * and 6 share one value, then returns the interned string; the array passed in is modified.
	 */
	private static String decryptString(char[] encrypted)
	{
		int n;
		int l = encrypted.length;

		for (int i = 0; i < l; i++)
		{
			switch (i % 5)
			{
			case 0:
				n = 7;
				break;

			case 1:
				n = 13 + 13 + 19;
				break;

			case 2:
				n = 7 - 1;
				break;

			case 3:
				n = 37 + 38 + 40;
				break;

			default:
				n = 83;
				break;
			}

			encrypted[i] = (char)(encrypted[i] ^ n);
		}

		return(new String(encrypted).intern());
	}
}
