/*
 * Runs as a worker that turns queued SNMP requests into encoded datagrams and sends them. Callers
 * pass SnmpRequest objects to addRequest, which puts them on the requests queue. Each performTask
 * call waits up to the service timeout for one request and builds the message as nested ASN.1
 * sequences: version, community, then a PDU holding the request id, two zero fields and the
 * variable bindings. It encodes the message as tag, length and value and sends it through the
 * socket from ThreadSnmpService. Failures are logged and the call returns without sending.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

class SnmpRequestSender extends ThreadContinuous
{
	/**
	 * Holds SnmpRequest objects from addRequest until performTask takes them, one per call.
	 */
	BlockingQueue requests = new BlockingQueue(); //<SnmpRequest>

	/**
	 * Log texts for the Trace calls below, each built once at class load by decodeChars and then
	 * decryptString; entries are picked by index, so reordering them changes which text each call
	 * logs.
	 */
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
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
		decryptString(decodeChars("")),
	};

    SnmpRequestSender()
    {
        super(0L);

		Trace.logInfo(lookupStrings[24], lookupStrings[23]);
    }

	/**
	 * Synchronized on this sender; it logs the request id and queues the request for the sending
	 * thread, and does no network work itself.
	 */
	public synchronized void addRequest(SnmpRequest request)
	{
		Trace.logInfo(lookupStrings[4],
			lookupStrings[3] + request.getRequestId() + lookupStrings[2]);

		requests.add(request);
	}

	protected void performTask()
    {
        // Read once per call; when it is nonzero, the varbind loop below stops after its first
        // entry, so only one binding is encoded.
        int loopGuard = AbstractMibAccess.loopGuard;

        try
		{
            // Sending blocks on the queue and the socket, so this must not run on the AWT event
            // dispatch thread.
            Assert.isNotEventDispatchThread();

			// Block on the queue until a request arrives or the timeout passes.

			SnmpRequest request =
				(SnmpRequest)requests.remove(ThreadSnmpService.getTimeoutMillis());

			Trace.logInfo(lookupStrings[9],
				lookupStrings[10] + request.getRequestId() + lookupStrings[13]);

            /* Make message SEQUENCE. */
            AsnSequence rootSeq = new AsnSequence();

            // Version field: 0, the value the SNMPv1 message format uses for version 1.
            rootSeq.add(new AsnInteger32(0));

            /* Add community. */
            rootSeq.add(new AsnOctetString(request.getCommunity()));

            /* Request PDU sequence. */
            AsnSequence requestSeq =
                new AsnSequence(request.getRequestType());

            // PDU fields in order: the request id, which the agent returns in its reply, then
            // error status and error index, both 0 in a request.
            requestSeq.add(new AsnInteger32(request.getRequestId()));
            requestSeq.add(new AsnInteger32(0));
            requestSeq.add(new AsnInteger32(0));
            rootSeq.add(requestSeq);

            /* VarBindList sequence. */
            AsnSequence varBindListSeq = new AsnSequence();

            // The list is attached to the PDU before it is filled; bindings are added to
            // varBindListSeq inside the loop.
            requestSeq.add(varBindListSeq);

			VarBindList varBindList = request.getVarBindList();

			for (int i = 0; i < varBindList.size(); i++)
            {
                /* VarBind subsequence. */
                AsnSequence varBindSeq = new AsnSequence();

                varBindListSeq.add(varBindSeq);

				// Each binding is a two-item sequence: the OID, then the value object from the
				// VarBind.
				VarBind varBind = varBindList.varbindAt(i);
				
				// OID
                varBindSeq.add(varBind.getOidName());

                Trace.logInfo(lookupStrings[22],
					lookupStrings[5] + request.getRequestId() +
					lookupStrings[20] + 
					varBind.getOidName().getStringValue());

                // Object.
				varBindSeq.add(varBind.getAsnObject());

				if (loopGuard != 0)
				{
					break;
				}
			}

			// Convert message to byte array.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

			// The top level is encoded step by step as tag, length of the value field, then value;
			// the length is taken only after all bindings are added, because it covers the nested
			// sequences.
			rootSeq.encodeTag(dos);
            AsnSequence.encodeLength(dos, rootSeq.getSizeOfValueField());
            rootSeq.encodeValue(dos);

            byte[] msg = baos.toByteArray();
			// The datagram goes to the request's address at the fixed SNMP request port.
			DatagramPacket dp = new DatagramPacket(msg, msg.length,
				request.getAddress(), ThreadSnmpService.SNMP_REQUEST_PORT);

			Trace.logInfo(lookupStrings[12],
				lookupStrings[17] + request.getRequestId());

            // Sends through the same getSocket() accessor that SnmpResponseReceiver reads replies
            // from.
            ThreadSnmpService.getSocket().send(dp);
        }

		catch (ExceptionNoValue e)
		{
			// we'll go back and wait on the queue again
		}

		catch (IOException e)
        {
            // Encoding or send failures are logged; the request has already left the queue and is
            // not put back.
            Trace.logError(lookupStrings[18],
				lookupStrings[15] + e.getMessage());
        }

		catch (ExceptionSnmpInvalidMessage e)
		{
			Trace.logError(lookupStrings[16],
				lookupStrings[21] + e.getMessage());
		}

		catch (ExceptionInvalidIndex e)
		{
			Trace.logError(lookupStrings[19],
				lookupStrings[6] + e.getMessage());
		}

		catch (ExceptionInvalidArgument e)
		{
			Trace.logError(lookupStrings[7],
				lookupStrings[11] + e.getMessage());
		}

		catch (Exception e)
		{
			Trace.logError(lookupStrings[14],
				lookupStrings[8] + e.getMessage());
		}
	}

	/**
	 * Logs shutdown; any exception from logging is swallowed, so cleanup itself does not throw.
	 */
	protected void cleanup()
	{
		try
		{
			Trace.logInfo(lookupStrings[1], lookupStrings[0]);
		}
		catch (Exception ex)
		{
		}
	}	

	/**
	 * Returns the input's characters; only a one-character input is changed, by XOR with 18.
	 */
	private static char[] decodeChars(String encrypted)
	{
		char[] a = encrypted.toCharArray();

		if (a.length == 1)
		{
			a[0] ^= 18;
		}
		
		return a;
	}

	/**
	 * XORs each character in place with a value chosen by its position modulo 5, so positions 0, 5
	 * and 10 share one value, then returns the interned string; the array passed in is modified.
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
				n = 0 + 3 + 1;
				break;

			case 1:
				n = 19 + 19 + 25;
				break;

			case 2:
				n = 109;
				break;

			case 3:
				n = 5 + 4 + 5;
				break;

			default:
				n = 17 + 1;
				break;
			}

			encrypted[i] = (char)(encrypted[i] ^ n);
		}

		return(new String(encrypted).intern());
	}
}
