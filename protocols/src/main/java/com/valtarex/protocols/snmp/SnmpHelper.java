/*
 * Sends a get, get-next or set of a VarBindList to one SnmpPeer through the shared
 * ThreadSnmpService. It builds an SnmpRequest from the peer's address, timeout and retry count,
 * then repackages the request's outcome as an SnmpResponse.
 */
package com.valtarex.protocols.snmp;

/**
 * Get, get-next and set of a VarBindList on an SnmpPeer through ThreadSnmpService.
 */
public class SnmpHelper
{
    /**
     * Static methods only, so no instances.
     */
    private SnmpHelper()
    {
    }

    public static SnmpResponse get(VarBindList varBindList, SnmpPeer peer)
    {
        return sendRequest(varBindList, peer, peer.getCommunity(), 160);
    }

    public static SnmpResponse getNext(VarBindList varBindList, SnmpPeer peer)
    {
        return sendRequest(varBindList, peer, peer.getCommunity(), 161);
    }

    public static SnmpResponse set(VarBindList varBindList, SnmpPeer peer)
    {
        // Set uses the peer's write community, while get and get-next use its read community.
        return sendRequest(varBindList, peer, peer.getWriteCommunity(), 163);
    }

    private static SnmpResponse sendRequest(VarBindList varBindList, SnmpPeer peer, String community, int requestType)
    {
        SnmpRequest request = new SnmpRequest(varBindList, peer.getAddress(), community, requestType,
                peer.getTimeout(), peer.getRetryCount());
        ThreadSnmpService.getInstance().request(request);
        // Varbinds are null when no response is available; error status and index are copied
        // either way.
        return new SnmpResponse(request.isResponseAvailable() ? request.getVarBindList() : null,
                request.getErrorStatus(), request.getErrorIndex());
    }
}
