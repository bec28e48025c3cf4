/*
 * Sends SNMP get, get-next and set requests through a ThreadAsmpSession and wraps the outcome in
 * an AsmpSnmpResponse. Each public overload either passes its VarBindList straight on or first
 * wraps a single VarBind in a new list. All of them end in sendRequest with a fixed request type:
 * 160 for get, 161 for get-next and 163 for set.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * This class is not meant to be instantiated.  It is used as a helper class for
 * sending SNMP requests over an ASMP session.
 */
public class AsmpSnmpHelper
{

  private static final String[] strings = {
    decodeString(encodedChars("")),
    decodeString(encodedChars("")),
  };

  /**
   * Private constructor, since every member is static.
   */
  private AsmpSnmpHelper()
  {
  }

  public static AsmpSnmpResponse get(VarBindList varBindList, ThreadAsmpSession threadAsmpSession)
  {
    return(sendRequest(varBindList, threadAsmpSession, 160));
  }
  
  public static AsmpSnmpResponse get(VarBind varBind, ThreadAsmpSession threadAsmpSession)
  {
    VarBindList varBindList = new VarBindList();
    varBindList.addVarBind(varBind);
    return(get(varBindList, threadAsmpSession));
  }
  
  public static AsmpSnmpResponse getNext(VarBindList varBindList, ThreadAsmpSession threadAsmpSession)
  {
    return(sendRequest(varBindList, threadAsmpSession, 161));
  }

  public static AsmpSnmpResponse getNext(VarBind varBind, ThreadAsmpSession threadAsmpSession)
  {
    VarBindList varBindList = new VarBindList();
    varBindList.addVarBind(varBind);
    return(getNext(varBindList, threadAsmpSession));
  }

  public static AsmpSnmpResponse set(VarBindList varBindList, ThreadAsmpSession threadAsmpSession)
  {
    return(sendRequest(varBindList, threadAsmpSession, 163));
  }

  public static AsmpSnmpResponse set(VarBind varBind, ThreadAsmpSession threadAsmpSession)
  {
    VarBindList varBindList = new VarBindList();
    varBindList.addVarBind(varBind);
    // Calls sendRequest directly rather than set(VarBindList), with the same request type, so both
    // set overloads behave alike.
    return(sendRequest(varBindList, threadAsmpSession, 163));
  }

  private static AsmpSnmpResponse sendRequest(VarBindList varBindList, ThreadAsmpSession threadAsmpSession, int requestType)
  {
    int errorStatus = 0;
    VarBindList responseVarBindList = null;
    SnmpRequest snmpRequest = null;
    try
    {
      // Only the bindings and the type vary; the two nulls and two zeros are the same for every
      // call from this class.
      snmpRequest = new SnmpRequest(varBindList, null, null, requestType, 0, 0);
      errorStatus = threadAsmpSession.snmpRequest(snmpRequest);
      // If no reply is available, the response carries a null binding list alongside the status
      // and error index.
      if(snmpRequest.isResponseAvailable())
      {
        responseVarBindList = snmpRequest.getVarBindList();
      }
      AsmpSnmpResponse response = new AsmpSnmpResponse(responseVarBindList, errorStatus, snmpRequest.getErrorIndex());

      return(response);
    }
    catch(ExceptionRequestFailed e)
    {
      Trace.logError(strings[0], strings[1], e);
    }
    // Reached only after ExceptionRequestFailed has been logged. The caller gets REQUEST_TIMEOUT
    // and no bindings, whatever the underlying cause was.
    return(new AsmpSnmpResponse(null, AsmpErrorStatus.REQUEST_TIMEOUT, snmpRequest.getErrorIndex()));
  }

  private static char[] encodedChars(String string) {
    char[] chars = string.toCharArray();
    if(chars.length == 1) {
      chars[0] ^= 122;
    }
    return chars;
  }

  private static String decodeString(char[] buf) {
    char[] keys = { 0x6A, 0x3F, 0x77, 0x4B, (char)122 };
    for(int i = 0, l = buf.length; i < l; ++i) {
      buf[i] ^= keys[i % keys.length];
    }
    return new String(buf).intern();
  }
}
