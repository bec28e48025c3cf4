/*
 * Wraps one non-blocking socket channel registered with a selector, with itself as the key
 * attachment, and keeps that key's interest set in line with buffer state. Reads go into a
 * supplied read buffer that is kept flipped for the consumer; read interest is dropped while that
 * buffer is full. Outgoing data is either the supplied write buffer or byte arrays queued by
 * write(), with currentWriteBuffer pointing at whichever is being drained. The select loop calls
 * handle(), which writes then reads according to the key's ready set, while write() may be called
 * from other threads, guarded by the pendingWrites monitor and the shared lock object.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * Manage the state of an asynchronous TCP socket.
 *
 */

public class SocketAttachment
{
    /**
     * Package-visible so other classes in this package can reach the channel and key directly.
     */
    SocketChannel channel;
    SelectionKey selectionKey;
    private LinkedList pendingWrites=new LinkedList();
    private ByteBuffer readBuffer;
    private ByteBuffer writeBuffer;
    /**
     * Either writeBuffer or a buffer taken from pendingWrites; OP_WRITE interest follows whether
     * it has bytes left.
     */
    private ByteBuffer currentWriteBuffer;
    /**
     * Object supplied by the caller that write() holds while waking the selector and changing the
     * interest set.
     */
    private Object lock;
    
    public SocketAttachment(SocketChannel channel, Selector selector, Object lock,
        ByteBuffer readBuffer, ByteBuffer writeBuffer) throws IOException
    {
        // Non-blocking mode must be set before register, since a selector only accepts
        // non-blocking channels.
        channel.configureBlocking(false);
        this.channel=channel;
        this.readBuffer=readBuffer;
        this.writeBuffer=writeBuffer;
        currentWriteBuffer=this.writeBuffer;
        this.lock=lock;
        register(selector);
    }
    
    /**
     * Registers the channel with the selector, cancelling any previous registration.
     *
     * @param selector
     *
     * @throws IOException
     *
     */
    
    void register(Selector selector) throws IOException
    {
        Trace.logInfo(strings[5],strings[3]+channel+" "+selector+" "+selectionKey);
        
        if (selectionKey!=null)
        {
            try
            {
                selectionKey.cancel();
            }
            catch (Exception e)
            {
                // ok
            }
        }
        
        // Registers with no interest ops, then the two update calls set OP_READ and OP_WRITE from
        // current buffer state.
        selectionKey= channel.register(selector,0,this);
        Trace.logInfo(strings[2],strings[4]+channel+" "+selectionKey);
        updateReadInterest();
        updateWriteInterest();
    }
    
    /**
     * Each step swallows its own exception so that a failure, such as an already cancelled key,
     * still lets the channel be closed.
     */
    public void close()
    {
        try
        {
            selectionKey.attach(null);
        }
        catch (Exception e)
        {
            // ok
        }
        
        readBuffer=null;
        writeBuffer=null;
        currentWriteBuffer=null;
        
        try
        {
            selectionKey.cancel();
        }
        catch (Exception e)
        {
            // ok
        }
        
        try
        {
            channel.close();
        }
        catch (Exception e)
        {
            // ok
        }
    }
    
    /**
     * Queues data to be written to the channel.
     *
     * @param data
     *
     */
    
    public void write(byte[] data)
    {
        synchronized (pendingWrites)
        {
            pendingWrites.addLast(ByteBuffer.wrap(data));
            
            // Only when the queue has just gone from empty to one entry and the default buffer is
            // drained can the new data become current at once; otherwise doWrite moves to it
            // later.
            if (pendingWrites.size()==1)
            {
                if (currentWriteBuffer==writeBuffer && !writeBuffer.hasRemaining())
                {
                    currentWriteBuffer=(ByteBuffer)pendingWrites.removeFirst();
                }
            }
        }
        
        // Wakes the selector so a select already in progress returns and picks up the new OP_WRITE
        // interest.
        synchronized (lock)
        {
            selectionKey.selector().wakeup();
            
            try
            {
                updateWriteInterest();
            }
            catch (CancelledKeyException cke)
            {
                Trace.logError(strings[0],strings[1],cke);
            }
        }
    }
    
    final void updateWriteInterest()
    {
        if (currentWriteBuffer.hasRemaining())
        {
            selectionKey.interestOps(selectionKey.interestOps()|SelectionKey.OP_WRITE);
        }
        else
        {
            selectionKey.interestOps(selectionKey.interestOps()&~SelectionKey.OP_WRITE);
        }
    }
    
    /**
     * Read interest is dropped while the read buffer is completely full.
     */
    
    final void updateReadInterest()
    {
        // The read buffer is in read mode here, so position 0 with limit at capacity means every
        // byte is unread: a capacity-8 buffer with 8 unread bytes drops OP_READ, and once the
        // consumer takes 3 (position 3) read interest comes back.
        if ((readBuffer.limit()==readBuffer.capacity()) && (readBuffer.position()==0))
        {
            selectionKey.interestOps(selectionKey.interestOps()&~SelectionKey.OP_READ);
        }
        else
        {
            selectionKey.interestOps(selectionKey.interestOps()|SelectionKey.OP_READ);
        }
    }
    
    ByteBuffer getReadBuffer()
    {
        return (readBuffer);
    }
    
    ByteBuffer getWriteBuffer()
    {
        return (writeBuffer);
    }
    
    void setReadBuffer(ByteBuffer buffer)
    {
        readBuffer=buffer;
    }
    
    /**
     * If the old default buffer was current, the new one becomes current; a queued buffer being
     * drained stays current.
     */
    void setWriteBuffer(ByteBuffer buffer)
    {
        synchronized (pendingWrites)
        {
            ByteBuffer oldBuffer=writeBuffer;
            
            writeBuffer=buffer;
            
            if (oldBuffer==currentWriteBuffer)
            {
                currentWriteBuffer=writeBuffer;
            }
        }
    }
    
    void doWrite() throws IOException
    {
        int ops=selectionKey.readyOps();
        
        if ((ops&SelectionKey.OP_WRITE)!=0)
        {
            int size=channel.write(currentWriteBuffer);
            
            // Keeps writing while each write moves more than 1024 bytes and stops at the first
            // smaller write, leaving the rest for the next ready event.
            while (size>1024)
            {
                size=channel.write(currentWriteBuffer);
            }
            
            if (!currentWriteBuffer.hasRemaining())
            {
                // The unlocked check skips the lock when the drained buffer is the default one and
                // nothing is queued; the choice is then made again under the lock.
                if (currentWriteBuffer!=writeBuffer || pendingWrites.size()>0)
                {
                    synchronized (pendingWrites)
                    {
                        if (pendingWrites.size()==0)
                        {
                            currentWriteBuffer=writeBuffer;
                        }
                        else
                        {
                            currentWriteBuffer=(ByteBuffer)pendingWrites.removeFirst();
                        }
                    }
                }
            }
            
            updateWriteInterest();
        }
    }
    
    void doRead() throws IOException
    {
        int ops=selectionKey.readyOps();
        
        if ((ops&SelectionKey.OP_READ)!=0)
        {
            // compact keeps any unread bytes and switches the buffer to write mode; flip below
            // returns it to read mode for the consumer.
            readBuffer.compact();

            int size=channel.read(readBuffer);
            
            // End of stream is reported to the caller as an IOException.
            if (size==-1)
            {
                Trace.logError(strings[8],strings[6]);
                throw (new IOException(strings[7]));
            }

            // Same rule as doWrite: reading goes on only while each read returns more than 1024
            // bytes.
            while (size>1024)
            {
                size=channel.read(readBuffer);
            }

            readBuffer.flip();
            updateReadInterest();
        }
    }
    
    /**
     * Writing comes first, then reading; each step does nothing unless its op is in the key's
     * ready set.
     */
    void handle() throws IOException
    {
        doWrite();
        
        doRead();
    }

    // String decoding helpers for the encoded constants below
    private static char[] xorChars(String s)
    {
        // Only a one-character input is changed, XORed with 21; longer input is returned as is.
        char[] c=s.toCharArray();

        if (c.length == 1)
            c[0]^=21;

        return c;
    }

    /**
     * XORs each char with a key chosen by its index modulo 5 (36, 37, 54, 4, 21) and interns the
     * result.
     */
    private static String decodeString(char[] c)
    {
        for (int i=0,len=c.length;i<len;i++)
        {
            switch (i%5)
            {
                case 0:
                    c[i]^=36;
                    break;
                case 1:
                    c[i]^=37;
                    break;
                case 2:
                    c[i]^=54;
                    break;
                case 3:
                    c[i]^=4;
                    break;
                default:
                    c[i]^=21;
            }
        }

        return new String(c).intern();
    }

    /**
     * Each entry is built once at class load through xorChars then decodeString and used by index
     * as a log or exception argument.
     */
    private static final String[] strings={decodeString(xorChars("")),decodeString(xorChars("")),
        decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),
        decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),
        decodeString(xorChars(""))};
}
