package com.valtarex.protocols.asmp;

/**
 * One ASMP message: its command id, its sequence number and its data
 * (the data items, each an id, a two byte length and the value, ended by 0xFF).
 * A request that is answered gets the data of its reply.
 */
class AsmpRequest
{
    private final int commandID;
    private final int sequence;
    private byte[] data;

    AsmpRequest(byte[] data, int commandID, int sequence)
    {
        this.data = data;
        this.commandID = commandID;
        this.sequence = sequence;
    }

    int getCommandID()
    {
        return commandID;
    }

    int getSequence()
    {
        return sequence;
    }

    byte[] getData()
    {
        return data;
    }

    void setData(byte[] data)
    {
        this.data = data;
    }
}
