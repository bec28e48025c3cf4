/*
 * Wraps one protocol message field as a numeric id paired with a raw byte payload, and converts
 * that payload to and from shorts, longs, bytes, text, X.509 certificates and public or private
 * keys. The static createMessageField factories encode a typed value into bytes and the get
 * methods decode them back, so a field built with one type must be read with the matching getter.
 * Decoding problems are logged through Trace and reported as a null result, while encoding
 * problems are logged and raised as ExceptionRequestFailed. Charset, certificate type, key
 * algorithm and key format names, as well as log texts, are looked up in a static string table
 * built once when the class loads.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * No method reassigns field_id or data, so a field keeps the id and payload array it was
 * constructed with.
 */
public class MessageField
{
    //binary constructor
    public MessageField(int field_id, byte[] data)
    {
        this.field_id = field_id;
        // The array is stored by reference, not copied, so later changes by the caller show
        // through getFieldData and every typed getter.
        this.data = data;
    }


    //class accessor functions
    public int getFieldId()
    {
        return this.field_id;
    }
    
    
    public byte[] getFieldData()
    {
        // Returns the stored array itself, so a caller that modifies it changes this field's
        // payload.
        return this.data;
    }
    
    
    public Short getShort()
    {
        Short ret = null;        
        // DataInputStream reads the first two bytes big-endian, e.g. {0x01, 0x02} gives 258; any
        // bytes after the second are ignored.
        DataInputStream data_input = new DataInputStream(new ByteArrayInputStream(this.data));

        try
        {
            ret = new Short(data_input.readShort());
        }
        catch(IOException ex)
        {
            // Reached when the payload holds fewer than two bytes and readShort hits end of
            // stream; the payload length is logged and null is returned.
            Trace.logInfo(strings[43], strings[42] + this.data.length + ""); 
        }

        return ret; 
    }
    
    
    public Long getLong()
    {
        Long ret = null;        
        // Needs at least eight bytes, read big-endian; a shorter payload ends in the catch below
        // with null, and a longer one has its extra bytes ignored.
        DataInputStream data_input = new DataInputStream(new ByteArrayInputStream(this.data));
        
        try
        {
            ret = new Long(data_input.readLong());
        }
        catch(IOException ex)
        {
            Trace.logInfo(strings[46], strings[47] + this.data.length + ""); 
        }
        
        return ret; 
    }
    

    public Byte getByte()
    {
        // An empty payload yields null; otherwise only the first byte is returned, as a signed
        // value, so 0xFF reads as -1.
        if(this.data.length < 1)
        {   
            Trace.logInfo(strings[33], strings[34] + this.data.length + ""); 
            return null;
        }    
        else 
        {    
            return new Byte(this.data[0]); 
        }
    }
           
    
    public String getUTF()
    {
        String ret = null;
        
        try
        {
            // The charset name comes from the string table; if the runtime does not support it the
            // failure is logged and null is returned, while malformed byte sequences are replaced
            // by this String constructor rather than failing.
            ret = new String(this.data, strings[32]);
        }
        catch(UnsupportedEncodingException ex)
        {
            Trace.logInfo(strings[31], strings[30]); 
        }
            
        return ret;
    }
    
          
    public X509Certificate getX509Cert()
    {
        X509Certificate ret = null;
        CertificateFactory factory = null;
        
        try
        {
            // The certificate type is a table entry; an unsupported type and bytes that do not
            // parse both arrive as CertificateException and give null.
            factory = CertificateFactory.getInstance(strings[18]);
                        
            ret = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(this.data));
        }
        catch(CertificateException ex)
        {
            Trace.logError(strings[16], strings[17], ex); 
            ret = null;
        }
        
        return ret;
    }
    

    public PublicKey getX509PublicKey()
    {
        PublicKey ret = null;
        KeyFactory factory = null;
        X509EncodedKeySpec x509_spec = null;
        
        try
        {
            // X509EncodedKeySpec expects a DER SubjectPublicKeyInfo encoding, and the algorithm
            // comes from the table, so an unknown algorithm or a payload that does not fit it is
            // logged and gives null.
            x509_spec = new X509EncodedKeySpec(this.data);            
            factory = KeyFactory.getInstance(strings[13]);
           
            ret = factory.generatePublic(x509_spec); 
        }
        catch(NoSuchAlgorithmException ex)
        {
            Trace.logError(strings[15], strings[14], ex);
            ret = null;
        }
        catch(InvalidKeySpecException ex)
        {
            Trace.logError(strings[12], strings[11], ex);
            ret = null;
        }
        
        return ret;
    } 

    
    public PublicKey getRSAPublicKey()
    {
        PublicKey ret = null;
        KeyFactory factory = null;
        RSAEncodedPublicKeySpec rsa_spec = null;
        
        try
        {
            // The payload is parsed by the library's RSAEncodedPublicKeySpec instead of
            // X509EncodedKeySpec, and only the spec it returns from getKeySpec reaches the
            // KeyFactory; both failures below log and return null.
            rsa_spec = new RSAEncodedPublicKeySpec(this.data);            
            factory = KeyFactory.getInstance(strings[8]);
                               
            ret = factory.generatePublic(rsa_spec.getKeySpec());
        }
        catch(NoSuchAlgorithmException ex)
        {
            Trace.logError(strings[7], strings[4], ex);
            ret = null;
        }
        catch(InvalidKeySpecException ex)
        {
            Trace.logError(strings[6], strings[5], ex);
            ret = null;
        }
        
        return ret;
    } 
    
    
    public PrivateKey getPrivateKey()
    {
        PrivateKey ret = null;
        KeyFactory factory = null;
        PKCS8EncodedKeySpec keyspec = null;
        
        try
        {
            // Expects PKCS#8 encoded bytes for the algorithm named in the table; a payload that
            // does not fit that algorithm fails as InvalidKeySpecException and returns null.
            keyspec = new PKCS8EncodedKeySpec(this.data);            
            factory = KeyFactory.getInstance(strings[37]);
           
            ret = factory.generatePrivate(keyspec); 
        }
        catch(NoSuchAlgorithmException ex)
        {
            Trace.logError(strings[38], strings[39], ex);
            ret = null;
        }
        catch(InvalidKeySpecException ex)
        {
            Trace.logError(strings[41], strings[40], ex);
            ret = null;
        }
        
        return ret;
    } 

    
    public static MessageField createMessageFieldUTF(int field_id, String data) throws ExceptionRequestFailed
    {
        byte[] new_data = null;

        // A null string is rejected up front with the field id logged, since getBytes on it would
        // otherwise throw a NullPointerException.
        if(data == null)
        {
            Trace.logError(strings[25], strings[24] + field_id + "");
            throw new ExceptionRequestFailed();
        }

        try
        {
            // The encoding charset is one table entry and getUTF decodes with another, so text
            // round-trips unchanged only when both name the same charset.
            new_data = data.getBytes(strings[27]);
        }
        catch(UnsupportedEncodingException ex)
        {
            Trace.logError(strings[23], strings[26] + field_id + "", ex); 
            throw new ExceptionRequestFailed();
        }

        return new MessageField(field_id, new_data);
    }
    

    public static MessageField createMessageFieldShort(int field_id, int data) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        DataOutputStream data_output = new DataOutputStream(array);    
    
        try
        {
             // writeShort keeps only the low 16 bits of the int, big-endian: 70000 (0x11170) is
             // stored as 0x11, 0x70 and getShort reads it back as 4464.
             data_output.writeShort(data);    
        }
        catch(IOException ex)
        {
            Trace.logError(strings[35], strings[36] + field_id + "", ex); 
            throw new ExceptionRequestFailed();
        }
        
        return new MessageField(field_id, array.toByteArray());
    }
    
    
    public static MessageField createMessageFieldLong(int field_id, long data) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        DataOutputStream data_output = new DataOutputStream(array);    
    
        try
        {
             // writeLong stores all eight bytes big-endian, so getLong returns the same value; for
             // example 1 becomes seven zero bytes followed by 0x01.
             data_output.writeLong(data);    
        }
        catch(IOException ex)
        {
            Trace.logError(strings[3], strings[2] + field_id + "", ex); 
            throw new ExceptionRequestFailed();
        }
        
        return new MessageField(field_id, array.toByteArray());
    }

    
    public static MessageField createMessageFieldByte(int field_id, int data) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        DataOutputStream data_output = new DataOutputStream(array);    
    
        try
        {
             // writeByte keeps only the low 8 bits: 300 (0x12C) is stored as 0x2C and getByte
             // returns 44, while 200 is stored as 0xC8 and reads back as -56.
             data_output.writeByte(data);    
        }
        catch(IOException ex)
        {
            Trace.logError(strings[10], strings[9] + field_id + "", ex); 
            throw new ExceptionRequestFailed();
        }
        
        return new MessageField(field_id, array.toByteArray());
    }

    
    public static MessageField createMessageFieldX509Cert(int field_id, X509Certificate cert) throws ExceptionRequestFailed
    {
        byte[] data = null;
        
        try
        {
            // getEncoded gives the DER form that getX509Cert parses again; an encoding failure is
            // logged with the field id and raised as ExceptionRequestFailed.
            data = cert.getEncoded();
        }
        catch(CertificateEncodingException ex)
        {
            Trace.logError(strings[20], strings[19] + field_id + "", ex); 
            throw new ExceptionRequestFailed();
        }

        return new MessageField(field_id, data);
    }
    
     
    public static MessageField createMessageFieldPrivateKey(int field_id, PrivateKey private_key) throws ExceptionRequestFailed
    {
        try
        {
            // The key's reported format must match one of two table entries, ignoring case, before
            // its getEncoded bytes are stored for getPrivateKey to rebuild as PKCS#8; a mismatch
            // is logged and rejected.
            if(isPrivateKeyFormat(private_key.getFormat()) == false)
            {
                Trace.logError(strings[28], strings[29]); 
                throw new ExceptionRequestFailed();
            }
           
        }
        catch(ExceptionRequestFailed ex)
        {
            // Rethrows the same exception unchanged, so callers see the failure exactly as thrown
            // above.
            throw ex;
        }

        return new MessageField(field_id, private_key.getEncoded());
    }
    
        
    public static MessageField createMessageFieldPublicKey(int field_id, PublicKey public_key) throws ExceptionRequestFailed
    {
        try
        {
            // Same format gate as for private keys, against two other table entries; the stored
            // bytes are later read back by getX509PublicKey or getRSAPublicKey.
            if(isPublicKeyFormat(public_key.getFormat()) == false)
            {    
                Trace.logError(strings[1], strings[0]); 
                throw new ExceptionRequestFailed();
            }
        }
        catch(ExceptionRequestFailed ex)
        {
            throw ex;
        }
        
        return new MessageField(field_id, public_key.getEncoded());
    }

    
    //private functions
    private static boolean isPublicKeyFormat(String key_format)
    {
        // A null format, which Key.getFormat returns for a key with no encoding, counts as
        // unsupported instead of causing a NullPointerException.
        if((key_format != null) && 
           (key_format.equalsIgnoreCase(strings[44]) || key_format.equalsIgnoreCase(strings[45])))
        {   
            return true;
        }
        
        return false;
    }
    
    
    private static boolean isPrivateKeyFormat(String key_format)
    {
        // Same null-safe, case-insensitive test as isPublicKeyFormat, against a different pair of
        // table entries.
        if((key_format != null) &&
           (key_format.equalsIgnoreCase(strings[21]) || key_format.equalsIgnoreCase(strings[22])))
        {   
            return true;
        }
        
        return false;
    }
    
    
    //private members    
    private int field_id = 0;
    /**
     * Payload bytes shared with whoever built the field; decoded on demand by the typed getters.
     */
    private byte[] data = null;
    
    
    //class constants
    private static final int COUNT = 5;  

    // encoded string table, decoded once at class initialization
    private static final String[] strings = {
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer(""))
    };

    
    private static char[] toCharBuffer(String s) 
    {
        // toCharArray gives a fresh array, so decodeString can modify it in place without touching
        // the source string.
        char[] sourceBuffer = s.toCharArray();
      
        // Only a one-character entry gets this extra XOR with 0x2b, so it passes through two XOR
        // steps in total; longer entries go to decodeString unchanged.
        if(sourceBuffer.length == 1) sourceBuffer[0] ^= 0x2b;

        return(sourceBuffer);
    }


    // XOR each character with a key chosen by its position
    private static String decodeString(char[] sourceBuffer) 
    {
        // Works in place on the array it receives, which toCharBuffer has already copied, and
        // returns a new String built from it.
        char[] rawString = sourceBuffer;  
      
        for (int i = 0; i < rawString.length; i++) 
        {
            // COUNT is a compile-time constant, so 5 is available even while the static table
            // calling this method is still being initialized; the key repeats every five
            // positions, e.g. position 7 gives 7 % 5 = 2 and takes the third case, and positions
            // 4, 9 and 14 fall to default.
            switch (i % COUNT) 
            {
                case 0 : rawString[i] ^= 51; break;
                case 1 : rawString[i] ^= 61; break;
                case 2 : rawString[i] ^= 92; break;
                case 3 : rawString[i] ^= 30; break;
                default : rawString[i] ^= 43; break;
            }
        }
            
        // intern returns the pooled canonical instance, so equal table entries and equal literals
        // elsewhere share one String object.
        return(new String(rawString).intern());
    }
}
