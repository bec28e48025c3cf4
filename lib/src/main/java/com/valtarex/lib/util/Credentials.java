/*
 * Holds a username/password pair in a UsernamePassword, plus a Hashtable of other named
 * attributes. setAttribute and getAttribute compare the attribute name against decoded names in
 * strings and send matches to the pair instead of the table, so callers can reach the username and
 * password through the generic attribute calls. clone builds a separate Credentials with copied
 * strings. clearCredentials empties both stores.
 */
package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class Credentials {
    /**
     * Public name constants, each decoded from its own literal in the static block, separately
     * from the strings array.
     */
    public final static String USERNAME;
    public final static String PASSWORD;
    public final static String SSH2_PRIVATE_KEY;
    public final static String SSH2_PASS_PHRASE;
    /**
     * Four attribute names: setAttribute checks indexes 3 and 2, and getAttribute checks indexes 0
     * and 1.
     */
    private static final String[] strings;
    static {
        String[] array = new String[4];
        String strTemp2 = "";
        strTemp2 = "";
        // Each blank final must be assigned exactly once in the static block, or the class will
        // not compile.
        SSH2_PRIVATE_KEY = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        USERNAME = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        PASSWORD = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        SSH2_PASS_PHRASE = decodeString(decodeChars(strTemp2));


        strTemp2 = "";
        array[0] = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        array[1] = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        array[2] = decodeString(decodeChars(strTemp2));
        strTemp2 = "";
        array[3] = decodeString(decodeChars(strTemp2));
        strings = array;
    }


  /**
   * Attributes other than the routed names; Hashtable rejects null keys and null values.
   */
  private Hashtable attributes;

  /**
   * Can be replaced by setCredentials, in which case it is the caller's own object.
   */
  private UsernamePassword usernamePassword;


  public Credentials() {
    attributes = new Hashtable();
    usernamePassword = new UsernamePassword();
  }

  /**
   * Both constructors create a fresh table and pair, so no state is shared between instances.
   */
  public Credentials( String username, String password) {
    attributes = new Hashtable();
    usernamePassword = new UsernamePassword();
    usernamePassword.setUsernamePassword(username, password);
  }

  public Object clone() {
    // new String requires the username and password to be non-null. The copy gets its own pair
    // even if the original was given one through setCredentials.
    Credentials newCrede = new Credentials( new String( getUsername() ), new String( getPassword() ) );
    String key;
    Object value;

    for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
      key = (String) e.nextElement();
      value = attributes.get(key);

      // String values are copied into new instances, while other values are shared by reference,
      // so a mutable attribute object is seen by both the original and the clone.
      if (value != null && value instanceof String) {
        newCrede.setAttribute(key, new String((String) value));
      } else {
        newCrede.setAttribute(key, value);
      }
    }

    return newCrede;
  }

  //================================================================================
  //                   basic Attribute storage and retrieval methods
  //================================================================================

  public void setAttribute( String attribute, Object value) {

    // A null attribute name throws NullPointerException here. A routed name needs a non-null
    // value, because its toString() is stored.
    if (attribute.equals( strings[3] ) ) {
      usernamePassword.setUsername(value.toString());
      return;
    }

    if (attribute.equals( strings[2] ) ) {
      usernamePassword.setPassword(value.toString());
      return;
    }

    // Replaces any earlier value under the same name; a null value throws NullPointerException
    // from Hashtable.
    attributes.put(attribute, value);
  }

  public Object getAttribute( String attribute) {

    // The read side checks strings[0] and strings[1], which are separate entries from the names
    // the setter checks.
    if (attribute.equals( strings[0] ) ) {
      return getUsername();
    }

    if (attribute.equals( strings[1] ) ) {
      return getPassword();
    }

    // Returns null when the name was never set.
    return attributes.get(attribute);
  }

  public String getAttributeAsString( String attribute) {
    Object obj;

    obj = getAttribute(attribute);

    // Distinguishes a missing attribute from a present one, returning null instead of calling
    // toString.
    if (obj == null) {
      return null;
    } else {
      return obj.toString();
    }
  }

  public String getAttributeAsString( String attribute, String defaultValue) {
    String value;

    value = getAttributeAsString(attribute);

    // The default is used only when the attribute is missing, since a present value always yields
    // a string from toString.
    if (value == null) {
      value = defaultValue;
    }

    return value;
  }


  //================================================================================
  //                   Username and password methods
  //================================================================================

  public void setCredentials( UsernamePassword credentials) {
    // Stores the given object itself, so later changes made through it show here; a null makes
    // getUsername and getPassword throw.
    usernamePassword = credentials;
  }

  public UsernamePassword getUsernamePassword() {
    return usernamePassword;
  }

  public String getUsername() {
    return usernamePassword.getUsername();
  }

  public String getPassword() {
    return usernamePassword.getPassword();
  }

  public void setUsernamePassword( String username, String password) {
    usernamePassword.setUsernamePassword(username, password);
  }

  //=====================================================================
  //                       Miscellaneous Methods
  //=====================================================================

  public void clearCredentials() {

    // Resets the pair to empty strings rather than null, so clone and the getters keep working
    // afterwards.
    usernamePassword.setUsernamePassword("", "");
    attributes.clear();
  }

    /**
     * Returns the chars of the literal; a single character is XORed with 0x41 first.
     */
    private static char[] decodeChars( String strInput ) {
        char[] chrTemp = strInput.toCharArray();

        if( chrTemp.length == 1 ) // single-character input gets an extra XOR
            chrTemp[0] ^= 0x41;

        return chrTemp;
    }



    /**
     * Each position i is XORed with the key for i % 5, for example i = 2 with 0x37; the result is
     * interned.
     */
    private static String decodeString( char[] chrTemp ) {
        for(int i=0, n=chrTemp.length; i<n; i++) {
            switch( i % 0x05 ) {
                case 0x00:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x03 );
                    break;
                case 0x01:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x0A );
                    break;
                case 0x02:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x37 );
                    break;
                case 0x03:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x16 );
                    break;
                default:
                    chrTemp[i] = (char)( chrTemp[i] ^ 0x41 );
                    break;
            }  // end switch( i % 0x05 )
        }  // end for( int i=0, n=chrTemp.length; i<n; i++ )

        return new String(chrTemp).intern();
    }
}
