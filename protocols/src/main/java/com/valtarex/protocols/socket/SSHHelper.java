package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.ssh2.SSH2;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

public class SSHHelper {

    public static RandomSeed m_randomSeed;
    public static SecureRandomAndPad m_secureRandom;

    static public X509Certificate getSshServerPubKeyCertificate(String principalStr, String sshHost, int sshPort) {

        X509Certificate cert = null;

        SSH2Transport transport = null;
        Socket so = null;

        try {
            SSH2Preferences prefs = new SSH2Preferences(createSshProperties(sshHost));
            seedSecureRandom();

            Trace.logFine(strings[4], strings[5] + principalStr + strings[1] + sshHost + "" + sshPort);
            NetworkConnection netCon = NetworkConnection.open(sshHost, sshPort);
            transport = new SSH2Transport(netCon, prefs, m_secureRandom);

            Trace.logFine(strings[10], strings[7] + principalStr);
            HelperSSH2TransportEventAdapter eventAdapter = new HelperSSH2TransportEventAdapter();
            transport.setEventHandler(eventAdapter);

            try {
                Trace.logFine(strings[13], strings[19]);
                transport.boot();
                Trace.logFine(strings[12], strings[14]);
                transport.waitForKEXComplete();

                RSAPublicKey sshHostPubKeyRSA = (RSAPublicKey)eventAdapter.getPublicKey();
                RSAPublicKeySpec sshrsaspec = new RSAPublicKeySpec( sshHostPubKeyRSA.getModulus() , sshHostPubKeyRSA.getPublicExponent() );
                KeyFactory kf = KeyFactory.getInstance( strings[15] );
                PublicKey sshPublicKey = kf.generatePublic( sshrsaspec );

                KeyPair privatePublicKeyPair = PKIHelper.getKeyPair();
                KeyPair sshkeypair = new KeyPair(sshPublicKey, privatePublicKeyPair.getPrivate());

                // generate the certificate
                cert = PKIHelper.generateCertificate( strings[22] + principalStr, sshkeypair);
                Trace.logFine(strings[16], strings[17]);
            }
            catch( Exception e ) {
                Trace.logError(strings[26], strings[6] + principalStr + strings[11] + e.getMessage(), e);
            }
        }
        catch( IOException e ) {
            Trace.logError(strings[8], strings[20] + e.getMessage(), e);
        }
        finally {
            if( transport != null ) {
                transport.normalDisconnect(strings[18]);
            }
            else if( so != null ) {
                try {
                    so.close();
                } catch (IOException e) {
                    Trace.logError(strings[21], strings[23] + e.getMessage(), e);
                }
            }
        }
        return cert;
    }

    private static Properties createSshProperties(String sshHost) {
        Properties props = new Properties();
        props.put(strings[92], strings[50]);
        props.put(strings[70], strings[61]);
        props.put(strings[62], strings[40]);
        props.put(strings[36], strings[41]);
        props.put(strings[95], strings[49]);
        props.put(strings[78], strings[87]);
        props.put(strings[84], strings[63]);
        props.put(strings[77], strings[83]);
        props.put(strings[60], "");
        props.put(strings[66], "");
        props.put(strings[81], SSH2.getPackageVersion(strings[35], 1, 0, strings[69]));
        props.put(strings[97], strings[51]);
        props.put(strings[30], sshHost);
        props.put(strings[82], strings[68]);
        props.put(strings[31], strings[45]);
        props.put(strings[44], strings[42]);
        props.put(strings[85], strings[65]);
        props.put(strings[74], strings[64]);
        props.put(strings[37], strings[73]);
        props.put(strings[86], strings[55]);
        props.put(strings[29], strings[33]);
        props.put(strings[53], "");
        props.put(strings[93], strings[90]);
        props.put(strings[72], strings[59]);
        props.put(strings[91], strings[39]);
        props.put(strings[46], "");
        props.put(strings[54], "");
        props.put(strings[34], "");
        props.put(strings[94], strings[96]);
        props.put(strings[56], strings[89]);
        props.put(strings[76], strings[75]);
        props.put(strings[52], strings[47]);
        props.put(strings[57], strings[43]);
        props.put(strings[48], strings[58]);
        props.put(strings[32], "");
        props.put(strings[79], "");
        props.put(strings[88], strings[71]);
        props.put(strings[38], strings[80]);
        if( Trace.isTraceEnabled() ) {
            props.put(strings[67], "");
        }
        return props;
    }

    private static void seedSecureRandom() {
        RandomSeed rs = getRandomSeed();
        if( m_secureRandom == null ) {
            byte[] seed = rs.getBytesBlocking(20, false);
            SecureRandom sr = new SecureRandom(seed);
            m_secureRandom = new SecureRandomAndPad(sr);
        }
        else {
            // reseed the random number generator from the seed
            int availBytes = rs.getAvailableBits()/8;
            int bytesToRead = availBytes > 20 ? 20 : availBytes;
            byte[] seed = rs.getBytesBlocking(bytesToRead);
            m_secureRandom.setSeed(seed);
        }
        
        // seed the pad bytes with bytes from the RandomSeed
        byte[] padSeed = rs.getBytes(20);
        m_secureRandom.setPadSeed(padSeed);
    }

    private static RandomSeed getRandomSeed() {
        if (m_randomSeed == null) {
            // create the shared RandomSeed on first use
            m_randomSeed = new RandomSeed(strings[27],
                    strings[28]);
        }
        return m_randomSeed;
    }
    
	// encoded string table, decoded once when the class is initialised
	private static final String[] strings = {
		xorDecode(toXorChars("")), // this is strings[0]
		xorDecode(toXorChars("")), // this is strings[1]
		xorDecode(toXorChars("")), // this is strings[2]
		xorDecode(toXorChars("")), // this is strings[3]
		xorDecode(toXorChars("")), // this is strings[4]
		xorDecode(toXorChars("")), // this is strings[5]
		xorDecode(toXorChars("")), // this is strings[6]
		xorDecode(toXorChars("")), // this is strings[7]
		xorDecode(toXorChars("")), // this is strings[8]
		xorDecode(toXorChars("")), // this is strings[9]
		xorDecode(toXorChars("")), // this is strings[10]
		xorDecode(toXorChars("")), // this is strings[11]
		xorDecode(toXorChars("")), // this is strings[12]
		xorDecode(toXorChars("")), // this is strings[13]
		xorDecode(toXorChars("")), // this is strings[14]
		xorDecode(toXorChars("")), // this is strings[15]
		xorDecode(toXorChars("")), // this is strings[16]
		xorDecode(toXorChars("")), // this is strings[17]
		xorDecode(toXorChars("")), // this is strings[18]
		xorDecode(toXorChars("")), // this is strings[19]
		xorDecode(toXorChars("")), // this is strings[20]
		xorDecode(toXorChars("")), // this is strings[21]
		xorDecode(toXorChars("")), // this is strings[22]
		xorDecode(toXorChars("")), // this is strings[23]
		xorDecode(toXorChars("")), // this is strings[24]
		xorDecode(toXorChars("")), // this is strings[25]
		xorDecode(toXorChars("")), // this is strings[26]
		xorDecode(toXorChars("")), // this is strings[27]
		xorDecode(toXorChars("")), // this is strings[28]
		xorDecode(toXorChars("")), // this is strings[29]
		xorDecode(toXorChars("")), // this is strings[30]
		xorDecode(toXorChars("")), // this is strings[31]
		xorDecode(toXorChars("")), // this is strings[32]
		xorDecode(toXorChars("")), // this is strings[33]
		xorDecode(toXorChars("")), // this is strings[34]
		xorDecode(toXorChars("")), // this is strings[35]
		xorDecode(toXorChars("")), // this is strings[36]
		xorDecode(toXorChars("")), // this is strings[37]
		xorDecode(toXorChars("")), // this is strings[38]
		xorDecode(toXorChars("")), // this is strings[39]
		xorDecode(toXorChars("")), // this is strings[40]
		xorDecode(toXorChars("")), // this is strings[41]
		xorDecode(toXorChars("")), // this is strings[42]
		xorDecode(toXorChars("")), // this is strings[43]
		xorDecode(toXorChars("")), // this is strings[44]
		xorDecode(toXorChars("")), // this is strings[45]
		xorDecode(toXorChars("")), // this is strings[46]
		xorDecode(toXorChars("")), // this is strings[47]
		xorDecode(toXorChars("")), // this is strings[48]
		xorDecode(toXorChars("")), // this is strings[49]
		xorDecode(toXorChars("")), // this is strings[50]
		xorDecode(toXorChars("")), // this is strings[51]
		xorDecode(toXorChars("")), // this is strings[52]
		xorDecode(toXorChars("")), // this is strings[53]
		xorDecode(toXorChars("")), // this is strings[54]
		xorDecode(toXorChars("")), // this is strings[55]
		xorDecode(toXorChars("")), // this is strings[56]
		xorDecode(toXorChars("")), // this is strings[57]
		xorDecode(toXorChars("")), // this is strings[58]
		xorDecode(toXorChars("")), // this is strings[59]
		xorDecode(toXorChars("")), // this is strings[60]
		xorDecode(toXorChars("")), // this is strings[61]
		xorDecode(toXorChars("")), // this is strings[62]
		xorDecode(toXorChars("")), // this is strings[63]
		xorDecode(toXorChars("")), // this is strings[64]
		xorDecode(toXorChars("")), // this is strings[65]
		xorDecode(toXorChars("")), // this is strings[66]
		xorDecode(toXorChars("")), // this is strings[67]
		xorDecode(toXorChars("")), // this is strings[68]
		xorDecode(toXorChars("")), // this is strings[69]
		xorDecode(toXorChars("")), // this is strings[70]
		xorDecode(toXorChars("")), // this is strings[71]
		xorDecode(toXorChars("")), // this is strings[72]
		xorDecode(toXorChars("")), // this is strings[73]
		xorDecode(toXorChars("")), // this is strings[74]
		xorDecode(toXorChars("")), // this is strings[75]
		xorDecode(toXorChars("")), // this is strings[76]
		xorDecode(toXorChars("")), // this is strings[77]
		xorDecode(toXorChars("")), // this is strings[78]
		xorDecode(toXorChars("")), // this is strings[79]
		xorDecode(toXorChars("")), // this is strings[80]
		xorDecode(toXorChars("")), // this is strings[81]
		xorDecode(toXorChars("")), // this is strings[82]
		xorDecode(toXorChars("")), // this is strings[83]
		xorDecode(toXorChars("")), // this is strings[84]
		xorDecode(toXorChars("")), // this is strings[85]
		xorDecode(toXorChars("")), // this is strings[86]
		xorDecode(toXorChars("")), // this is strings[87]
		xorDecode(toXorChars("")), // this is strings[88]
		xorDecode(toXorChars("")), // this is strings[89]
		xorDecode(toXorChars("")), // this is strings[90]
		xorDecode(toXorChars("")), // this is strings[91]
		xorDecode(toXorChars("")), // this is strings[92]
		xorDecode(toXorChars("")), // this is strings[93]
		xorDecode(toXorChars("")), // this is strings[94]
		xorDecode(toXorChars("")), // this is strings[95]
		xorDecode(toXorChars("")), // this is strings[96]
		xorDecode(toXorChars("")) // this is strings[97]
	};
	
	private static char[] toXorChars(String is)
	{
		char[] arrayOfChar = is.toCharArray();
		if (arrayOfChar.length == 1)
		{
			arrayOfChar[0] = (char) (arrayOfChar[0] ^ '?');
		}
		return arrayOfChar;
	}

	private static String xorDecode(char[] arrayOfChar)
	{
		for (int i = 0, l = arrayOfChar.length; i < l; ++i)
		{
			arrayOfChar[i] = (char) (arrayOfChar[i] ^ "9E B?"
					.charAt(i % "9E B?".length()));
		}
		return new String(arrayOfChar).intern();
	}    
}
