/*
 * Builds and parses framed packets: a header holding a start byte, a fixed byte sequence, a
 * command byte and a body length, then a body of id/length/value fields each followed by a
 * terminator byte, then a trailer byte. The no-argument constructor makes a receiving packet that
 * read() fills from a non-blocking channel in two stages, header then body, using the state field
 * as a small state machine. The command constructor makes an outgoing packet that starts complete,
 * takes fields through addField and is serialized by toByteArray. Getters that expose parsed
 * content refuse to run until the packet is complete.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class representing a packet in the proxy protocol. This class handles building packets to send and
 * reading packets that have been received.<p>
 *
 * This class assumes the following:
 * <ul>
 * <li>Packet field ids are not greater than 255.</li>
 * <li>Packet lengths are no longer than 64k bytes.</li>
 * </ul>
 *
 */

public class ProxyPacket
{
    /**
     * Values stored in errorCode; any non-zero value also forces state to 2, so a failed packet
     * reports itself as complete and read() stops.
     */
    public final static int ERROR_NONE = 0;
    public final static int ERROR_BAD_HEADER = 1;
    public final static int ERROR_BODY_TOO_LONG = 2;
    public final static int ERROR_FIELD_TOO_LONG = 3;
    public final static int ERROR_FIELD_NOT_TERMINATED = 4;
    public final static int ERROR_BAD_TRAILER = 5;
    public final static int ERROR_EOS = 6;
    
    /**
     * Each entry is built once at class load by passing a literal through xorChars and then
     * decodeString; the entries are used by index as exception messages, log arguments and
     * toString text.
     */
    private static final String[] strings={decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),
        decodeString(xorChars("")),decodeString(xorChars("")),
        decodeString(xorChars("")),decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))};
    
    private int errorCode=ERROR_NONE;
    private int cmd;
    /**
     * Field id (Integer) to value bytes; filled by parseBody on received packets and by addField
     * on outgoing ones.
     */
    private HashMap fields=new HashMap();
    /**
     * Alias through which public methods reach the fields; on a receiving packet it is an
     * unmodifiable view, so addField and removeField throw UnsupportedOperationException there,
     * while parseBody writes to fields directly.
     */
    private Map fieldView=fields;
    // 0 = reading header, 1 = reading body, 2 = complete
    private int state=2;
    /**
     * Holds the stage being read: HEADER_LEN bytes in state 0, body plus trailer in state 1, and
     * null once the body has been parsed.
     */
    private byte[] buffer;
    /**
     * Count of bytes already copied into buffer; the current stage is finished when it equals
     * buffer.length.
     */
    private int bufferPos=0;
    
    /**
     * Starts in state 0 so that read() must be called until isComplete() before the command or
     * fields can be read.
     */
    public ProxyPacket()
    {
        buffer=new byte[AppConstants.HEADER_LEN];
        state=0;
        bufferPos=0;
        fieldView=Collections.unmodifiableMap(fields);
    }
    
    /**
     * Leaves state at its initial 2, so an outgoing packet counts as complete and toByteArray and
     * the field getters work right away.
     */
    public ProxyPacket(int cmd)
    {
        this.cmd=cmd;
    }
    
    public String toString()
    {
        String str="";
        
        for (Object key : fields.keySet())
        {
            byte[] b=(byte[])fields.get(key);
            String bs="";
            
            for (int i=0;i<b.length;i++)
            {
                String ss;
                
                // Pads each byte to two hex digits: byte 10 gives "a" and becomes "0a", byte -1
                // masks to 255 and gives "ff".
                if ((ss=Integer.toHexString((b[i])&255)).length()==1)
                {
                    bs+=("0"+ss);
                }
                else
                {
                    bs+=ss;
                }
            }
            
            str+=key+strings[7]+bs+strings[5];
        }
        
        if (str.length()>0)
        {
            // Removes two characters from the end of the joined field list, the text appended
            // after the last field.
            str=str.substring(0,str.length()-2);
        }
        
        return (strings[6]+cmd+strings[2]+errorCode+strings[3]+str+strings[4]);
    }
    
    /**
     * Reflects only errorCode, so a packet that is still mid-read also reports true.
     */
    public boolean isValid() throws UnsupportedOperationException
    {
        return (errorCode==ERROR_NONE);
    }
    
    public int getErrorCode()
    {
        return (errorCode);
    }
    
    public int getCmd() throws UnsupportedOperationException
    {
        if (!isComplete())
        {
            throw (new UnsupportedOperationException(strings[0]));
        }
        
        return (cmd);
    }
    
    /**
     * The id is later written as one byte and the value length as two, so ids above 255 or values
     * over 65535 bytes do not survive toByteArray intact.
     */
    public void addField(int id, byte[] b)
    {
        fieldView.put(new Integer(id),b);
    }
    
    public void removeField(int id)
    {
        fieldView.remove(new Integer(id));
    }
    
    public boolean containsField(int id) throws UnsupportedOperationException
    {
        if (!isComplete())
        {
            throw (new UnsupportedOperationException(strings[14]));
        }
        
        return (fieldView.containsKey(new Integer(id)));
    }
    
    public byte[] getField(int id) throws UnsupportedOperationException
    {
        if (!isComplete())
        {
            throw (new UnsupportedOperationException(strings[17]));
        }
        
        return ((byte[])fieldView.get(new Integer(id)));
    }
    
    public Iterator getFieldIds() throws UnsupportedOperationException
    {
        if (!isComplete())
        {
            throw (new UnsupportedOperationException(strings[1]));
        }
        
        return (fieldView.keySet().iterator());
    }
    
    public boolean isComplete() throws UnsupportedOperationException
    {
        return (state==2);
    }
    
    /**
     * Reads as much of the packet as is available on the channel. Returns when the packet is complete,
     * when no data is available, or at end of stream.
     *
     * @param channel
     *
     * @throws IOException
     *
     */
    
    public void read(SocketChannel channel) throws IOException
    {
        // A packet reads only once; calling read() after completion, including after an error,
        // throws.
        if (isComplete())
        {
            Trace.logError(strings[9],strings[11]);
            throw (new UnsupportedOperationException(strings[10]));
        }
        
        while (state!=2)
        {
            // Sizes each read to exactly the bytes still missing from the current stage, so the
            // channel is never read past the end of this packet.
            ByteBuffer bb=ByteBuffer.allocate(buffer.length-bufferPos);
            int size=channel.read(bb);
            
            if (size>0)
            {
                bb.flip();
                
                int len=bb.remaining();
                
                bb.get(buffer,bufferPos,len);
                
                bufferPos+=len;
                
                // Parsing runs only on a full stage; parseHeader replaces buffer and resets
                // bufferPos, so the loop goes on straight into the body.
                if (bufferPos==buffer.length)
                {
                    switch (state)
                    {
                        case 0:
                        {
                            parseHeader();
                            
                            break;
                        }
                        
                        case 1:
                        {
                            parseBody();
                        }
                    }
                }
            }
            else
            {
                // A count of 0 means the non-blocking channel has no more data for now; the method
                // returns and the caller calls read() again later, keeping the partial state. A
                // count of -1 is end of stream and ends the packet with ERROR_EOS.
                if (size==-1)
                {
                    Trace.logError(strings[8],strings[12]);
                    errorCode=ERROR_EOS;
                    state=2;
                }
                
                return;
            }
        }
    }
    
    private void parseHeader()
    {
        // Each header check below fails the packet with ERROR_BAD_HEADER and stops before the
        // command or length is taken.
        if (!(buffer[AppConstants.SOH_OFFSET]==AppConstants.SOH))
        {
            errorCode=ERROR_BAD_HEADER;
            state=2;
            
            return;
        }
        
        // Compares the header bytes starting at index 1 with the bytes of this string, entry i-1
        // against buffer index i.
        byte[] b=strings[13].getBytes();
        
        for (int i=1;i<b.length;i++)
        {
            if (!(b[i-1]==buffer[i]))
            {
                errorCode=ERROR_BAD_HEADER;
                state=2;
                
                return;
            }
        }
        
        cmd=(buffer[AppConstants.CMD_OFFSET])&255;

        int len=0;

        // Joins the length bytes big-endian: bytes 00 00 01 2C give (1<<8)|0x2C = 300.
        for (int i=0;i<AppConstants.RECORD_LENGTH_FIELD_LENGTH;i++)
        {
            len=(len<<8)|((buffer[AppConstants.RECORD_LEN_OFFSET+i])&255);
        }

        // Rejects a negative or oversized length before the body buffer is allocated; with four
        // length bytes a first byte of 0x80 or more makes len negative.
        if ((len<0) || (len>AppConstants.MAX_SIZE))
        {
            errorCode=ERROR_BODY_TOO_LONG;
            state=2;
            
            return;
        }
        
        // The next stage reads the body and the trailer together, so the trailer can be checked
        // before any field is parsed.
        buffer=new byte[len+AppConstants.TRAILER_LEN];
        bufferPos=0;
        state=1;
    }
    
    private void parseBody()
    {
        int pos=0,len=0;
        
        // Validates the trailer first; a bad trailer discards the whole body with no fields
        // stored.
        if (!(buffer[buffer.length-AppConstants.TRAILER_LEN]==AppConstants.TRAILER))
        {
            errorCode=ERROR_BAD_TRAILER;
            state=2;
            
            return;
        }
        
        int bodyLen=buffer.length-AppConstants.TRAILER_LEN;
        
        while (pos<bodyLen)
        {
            // Each field needs at least three bytes, an id byte and a two-byte length, before its
            // value.
            if (!(pos+3<=bodyLen))
            {
                errorCode=ERROR_FIELD_TOO_LONG;
                state=2;
                
                return;
            }
            
            // Field layout: bytes 07 00 02 AB CD then the terminator give id 7 with value {AB,
            // CD}.
            int id=(buffer[pos++])&255;

            len=(buffer[pos++]&255)<<8;
            len=len|(buffer[pos++]&255);
            
            // Checks that the value and its terminator fit in what remains of the body, so the
            // copy below cannot overrun into the trailer.
            if (!(pos+len+AppConstants.FIELD_TERM_LEN<=bodyLen))
            {
                errorCode=ERROR_FIELD_TOO_LONG;
                state=2;
                
                return;
            }
            
            byte[] b=new byte[len];
            
            System.arraycopy(buffer,pos,b,0,len);
            
            pos+=len;
            
            fields.put(new Integer(id),b);
            
            // The field is stored before its terminator is checked, so a packet failing here keeps
            // the fields parsed so far; the expected terminator is the byte 0xFF.
            if (!(buffer[pos++]==-1))
            {
                errorCode=ERROR_FIELD_NOT_TERMINATED;
                state=2;
                
                return;
            }
        }
        
        // Frees the receive buffer; a complete packet no longer needs it.
        state=2;
        buffer=null;
    }
    
    public byte[] toByteArray()
    {
        // Only complete packets serialize; this also satisfies the completion checks in
        // getFieldIds and getField used below.
        if (!(state==2))
        {
            throw (new UnsupportedOperationException(strings[15]));
        }
        
        try
        {
            ByteArrayOutputStream bo=new ByteArrayOutputStream();
            DataOutputStream raw=new DataOutputStream(bo);
            
            // The body is written first into its own buffer so its length is known before the
            // header is written.
            for (Iterator it=getFieldIds();it.hasNext();)
            {
                int id=((Integer)it.next()).intValue();
                byte[] b=getField(id);
                
                // writeByte keeps only the low 8 bits of the id and writeShort the low 16 bits of
                // the length, hence the id and length limits in the class comment.
                raw.writeByte(id);
                raw.writeShort(b.length);
                raw.write(b);
                raw.writeByte(AppConstants.FIELD_TERM);
            }
            
            raw.close();
            
            byte[] bodyData=bo.toByteArray();
            
            bo.reset();
            
            raw=new DataOutputStream(bo);
            raw.writeByte(AppConstants.SOH);
            raw.writeBytes(strings[16]);
            raw.writeByte(cmd);
            // The length is always written as four big-endian bytes and counts only the field
            // bytes, not the trailer.
            raw.writeInt(bodyData.length);
            raw.write(bodyData);
            raw.writeByte(AppConstants.TRAILER);
            raw.close();
            
            return (bo.toByteArray());
        }
        catch (IOException e)
        {
            // Writes go to an in-memory stream, so an IOException is wrapped rather than declared.
            throw (new RuntimeException(e));
        }
    }

    // String decoding helpers for the encoded constants above
    private static char[] xorChars(String s)
    {
        // Only a one-character input is changed, XORed with 76; longer input is returned as is.
        char[] c=s.toCharArray();

        if (c.length == 1)
            c[0]^=76;

        return c;
    }

    /**
     * XORs each char with a key chosen by its index modulo 5 (75, 36, 52, 99, 76) and interns the
     * result.
     */
    private static String decodeString(char[] c)
    {
        for (int i=0,len=c.length;i<len;i++)
        {
            switch (i%5)
            {
                case 0:
                    c[i]^=75;
                    break;
                case 1:
                    c[i]^=36;
                    break;
                case 2:
                    c[i]^=52;
                    break;
                case 3:
                    c[i]^=99;
                    break;
                default:
                    c[i]^=76;
            }
        }

        return new String(c).intern();
    }
}
