package com.valtarex.lib.security;

import java.math.BigInteger;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

public class RSAEncodedPublicKeySpec implements KeySpec {
  private BigInteger modulus;
  private BigInteger publicExponent;
  private static final String defaultExponentText;

  static {
    String strTemp2 = "";
    strTemp2 = "";
    defaultExponentText = decodeString(decodeChars(strTemp2));
  }




  public RSAEncodedPublicKeySpec( BigInteger mod, BigInteger exp ){
    modulus = mod;
    publicExponent = exp;
  }

  //-----------------------------------------------------------
  //
  //   Inputs:    encodedKey - DER sequence holding the RSA public key:
  //                   modulus, then public exponent
  //-----------------------------------------------------------
  public RSAEncodedPublicKeySpec(byte[] encodedKey){

    try {
       DerInputStream derInputStream = new DerInputStream(encodedKey);
       DerValue[] derValue = derInputStream.getSequence(0);


       modulus = derValue[0].getBigInteger();
       publicExponent = derValue[1].getBigInteger();

    }
    //-- If something wrong, set to dummy value
    catch(Exception e) {
      modulus = new BigInteger("");
      publicExponent = new BigInteger(defaultExponentText);
    }
  }

  public BigInteger getModulus(){
    return modulus;
  }

  public BigInteger getPublicExponent(){
    return publicExponent;
  }

   /**
    *  Returns the key as a java.security.spec.RSAPublicKeySpec
   */
  public RSAPublicKeySpec getKeySpec()
  {
    return new RSAPublicKeySpec(modulus, publicExponent);
  }

  private static char[] decodeChars( String strInput ) {
    char[] chrTemp = strInput.toCharArray();

    if( chrTemp.length == 1 ) // single-character input gets an extra XOR
      chrTemp[0] ^= 0x45;

    return chrTemp;
  }

  private static String decodeString( char[] chrTemp ) {
    for(int i=0, n=chrTemp.length; i<n; i++) {
      switch( i % 0x05 ) {
        case 0x00:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x6C );
          break;
        case 0x01:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x1C );
          break;
        case 0x02:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x43 );
          break;
        case 0x03:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x16 );
          break;
        default:
          chrTemp[i] = (char)( chrTemp[i] ^ 0x45 );
          break;
      }  // end switch( i % 0x05 )
    }  // end for( int i=0, n=chrTemp.length; i<n; i++ )

    return new String(chrTemp).intern();
  }
}  // end public class RSAEncodedPublicKeySpec implements KeySpec
