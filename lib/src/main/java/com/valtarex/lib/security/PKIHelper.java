package com.valtarex.lib.security;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.security.pkcs10.PKCS10;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.Extension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Generates PKI material.
 *
 */
public class PKIHelper {
	private static SecureRandom random = new SecureRandom();
	private static final int cacheSize = Integer.getInteger(
			decodeString(prepareChars("")), 10)
			.intValue();
	private static Rsa1024KeyPairPool keyPairPool = new Rsa1024KeyPairPool();
	private static Rsa2048KeyPairPool rsa2048KeyPairSource = new Rsa2048KeyPairPool();
	
	public static boolean alternateFlag = false;

	// Encoded string table, decoded once at class initialization.
	private static final String[] strings = { decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")), decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")),
		decodeString(prepareChars("")) };

	/**
	 * The constructor of the PKIHelper class.
	 */
	private PKIHelper() {
	}

	/**
	 * Take an RSA keypair from the default pool.
	 *
	 * @return a generated KeyPair
	 */
	public static KeyPair getKeyPair() {
		return Rsa1024KeyPairPool.takeKeyPairFrom(keyPairPool);
	}
	
	/**
	 * Take an RSA keypair for a given modulus length.
	 *
	 * @param modulusLength
	 *            the desired length of the modulus
	 *
	 * @return a generated KeyPair
	 */
	public static KeyPair getKeyPair(int modulusLength) {
		if (modulusLength == 2048) {
			//use the rsa2048key pool if we have specified a 2k key
			return Rsa2048KeyPairPool.takeKeyPairFrom(rsa2048KeyPairSource);
		}
		// use the default key pool unless we specify a 2k key
		return Rsa1024KeyPairPool.takeKeyPairFrom(keyPairPool);
	}
	
	public static KeyPair getKeyPairFor2048(){
		return Rsa2048KeyPairPool.takeKeyPairFrom(rsa2048KeyPairSource);
	}
	
	public static void recycleKeyPair(KeyPair keyPairToBeRecycled){
		Rsa1024KeyPairPool.addKeyPairTo(keyPairPool, keyPairToBeRecycled);
	}

	/**
	 * Create a self-signed certificate.
	 *
	 * @param subjectDN
	 *            the X500 Distinguished Name to use in the certificate
	 * @param certKeyPair
	 *            the KeyPair to use in creating the certificate
	 * @return a generated X509Certificate
	 */
	public static X509Certificate generateCertificate(String subjectDN,
			KeyPair certKeyPair) {
		return generateSignedCertificate(subjectDN, certKeyPair,
				certKeyPair.getPrivate(), null);
	}

	/**
	 * Create a self-signed certificate.
	 *
	 * @param subjectDN
	 *            the X500 Distinguished Name to use in the certificate
	 * @param certKeyPair
	 *            the KeyPair to use in creating the certificate
	 * @param extensions
	 *            the extensions to add to the certificate
	 * @return a generated X509Certificate
	 */
	public static X509Certificate generateCertificate(String subjectDN,
			KeyPair certKeyPair,
			Map extensions) {
		return generateSignedCertificate(subjectDN, certKeyPair,
				certKeyPair.getPrivate(), extensions);
	}

	/**
	 * Create a certificate CA signed from certificate authority represented by
	 * a X509Certificate.
	 *
	 * @param subjectDN
	 *            the X500 Distinguished Name to use in the certificate
	 * @param keypair
	 *            KeyPair containing the public key certificate is bound to
	 * @param caPrivateKey
	 *            PrivateKey used to sign the generated certificate
	 * @return a generated X509Certificate
	 */
	public static X509Certificate generateSignedCertificate(String subjectDN,
			KeyPair keypair, PrivateKey caPrivateKey) {
		return generateSignedCertificate(subjectDN, keypair, caPrivateKey, null);
	}

	/**
	 * Create a certificate CA signed from certificate authority represented by
	 * a X509Certificate.
	 *
	 * @param subjectDN
	 *            the X500 Distinguished Name to use in the certificate
	 * @param keyPair
	 *            KeyPair containing the public key certificate is bound to
	 * @param caPrivateKey
	 *            PrivateKey used to sign the generated certificate
	 * @param extensions
	 *            the extensions to add to the certificate
	 * @return a generated X509Certificate, or null on failure
	 */
	public static X509Certificate generateSignedCertificate(String subjectDN,
			KeyPair keyPair, PrivateKey caPrivateKey,
			Map extensions) {
		try {
			X500Name name = new X500Name(subjectDN);
			Signature signature = Signature.getInstance(strings[38]);
			signature.initSign(caPrivateKey);
			CertificateValidity interval = new CertificateValidity(new Date(),
					new Date(System.currentTimeMillis() + (10L * 365L * 24L * 60L * 60L * 1000L)));

			X509CertInfo info = new X509CertInfo();

			info.set(strings[30],
					new CertificateVersion(CertificateVersion.V3));
			info.set(strings[35],
					new CertificateSerialNumber((int) ((System.currentTimeMillis()) / 1000)));

			AlgorithmId algorithm = AlgorithmId.get(signature.getAlgorithm());
			info.set(strings[34],
					new CertificateAlgorithmId(algorithm));

			info.set(strings[36], name);
			info.set(strings[29],
					new CertificateX509Key(keyPair.getPublic()));
			info.set(strings[40], interval);
			info.set(strings[31], name);

			if (null != extensions && extensions.size() > 0) {
				CertificateExtensions exts = new CertificateExtensions();
				Iterator i = extensions.entrySet().iterator();

				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();
					DerOutputStream value = new DerOutputStream();

					if (entry.getValue() instanceof byte[]) {
						value.putOctetString((byte[]) entry.getValue());
					} else {
						String valueStr = (String) entry.getValue();
						value.putOctetString(valueStr.getBytes(strings[41]));
					}
					
					exts.set((String) entry.getKey(), new Extension(ObjectIdentifier.of((String) entry.getKey()), false, value.toByteArray()));
				}

				info.set(strings[37], exts);
			}

			X509CertImpl result = new X509CertImpl(info);
			result.sign(caPrivateKey, strings[27]);
			return result;
		} catch (GeneralSecurityException e) {
			Trace.logError(strings[39],
					strings[28], e);
		} catch (IOException e) {
			Trace.logError(strings[32],
					strings[33], e);
		}

		return null;
	}
	/**
	 * Create a self-signed certificate.
	 *
	 * @param subjectDN
	 *            the X500 Distinguished Name to use in the certificate (subjectDN)
	 * @param certKeyPair
	 *            the KeyPair to use in creating the certificate
	 * @param signatureAlgorithm
	 *            the signature algorithm to sign with
	 * @return a generated X509Certificate
	 */
	public static X509Certificate generateCertificate(String subjectDN,
			KeyPair certKeyPair, String signatureAlgorithm) {
		return generateSignedCertificate(subjectDN, certKeyPair,
				certKeyPair.getPrivate(), null, signatureAlgorithm);
	}

	/**
	 * Create a certificate CA signed from certificate authority represented by
	 * a X509Certificate.
	 *
	 * @param subjectDN
	 *            the X500 Distinguished Name to use in the certificate
	 * @param keyPair
	 * 			  KeyPair containing the public key certificate is bound to
	 * @param caPrivateKey
	 *            PrivateKey used to sign the generated certificate
	 * @param extensions
	 *            the extensions to add to the certificate
	 * @param signatureAlgorithm
	 * 			  the signature algorithm to sign with
	 * @return a generated X509Certificate, or null on failure
	 */
	public static X509Certificate generateSignedCertificate(String subjectDN,
			KeyPair keyPair, PrivateKey caPrivateKey,
			Map extensions, String signatureAlgorithm) {
		try {
			X500Name name = new X500Name(subjectDN);
			Signature signature = Signature.getInstance(signatureAlgorithm);
			signature.initSign(caPrivateKey);
			CertificateValidity interval = new CertificateValidity(new Date(),
					new Date(System.currentTimeMillis() + (10L * 365L * 24L * 60L * 60L * 1000L)));

			X509CertInfo info = new X509CertInfo();

			info.set(strings[24],
					new CertificateVersion(CertificateVersion.V3));
			info.set(strings[25],
					new CertificateSerialNumber((int) ((System.currentTimeMillis()) / 1000)));

			AlgorithmId algorithm = AlgorithmId.get(signature.getAlgorithm());
			info.set(strings[22],
					new CertificateAlgorithmId(algorithm));

			info.set(strings[19], name);
			info.set(strings[23],
					new CertificateX509Key(keyPair.getPublic()));
			info.set(strings[13], interval);
			info.set(strings[16], name);

			if (null != extensions && extensions.size() > 0) {
				CertificateExtensions exts = new CertificateExtensions();
				Iterator i = extensions.entrySet().iterator();

				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();
					DerOutputStream value = new DerOutputStream();

					if (entry.getValue() instanceof byte[]) {
						value.putOctetString((byte[]) entry.getValue());
					} else {
						value.putOctetString(((String) entry.getValue())
								.getBytes(strings[14]));
					}

					exts.set((String) entry.getKey(), new Extension(
							ObjectIdentifier.of((String) entry.getKey()),
							false, value.toByteArray()));
				}

				info.set(strings[20], exts);
			}

			X509CertImpl result = new X509CertImpl(info);
			result.sign(caPrivateKey, signatureAlgorithm);
			return result;

		} catch (GeneralSecurityException e) {
			Trace.logError(strings[21], strings[15], e);
		} catch (IOException e) {
			Trace.logError(strings[17], strings[18], e);
		}

		return null;
	}

	/**
	 * Generate a CertificateSigningRequest using the certificate to obtain the subjectDN;
	 * and the private key to sign the CSR.
	 *
	 * @param certificate
	 * 		 X509Certificate Certificate whose DN should be used for
	 * 		 the CSR subject DN
	 * @param privateKey
	 * 		 PrivateKey the private key used to sign the CSR
	 * @param signatureAlgorithm
	 * 		 String the signature algorithm used for one of the supported
	 * 		 key types; an unsupported key algorithm causes a
	 * 		 NoSuchAlgorithmException
	 * @return PKCS10 a generated CSR
	 */
	public static PKCS10 generateCSR(X509Certificate certificate, PrivateKey privateKey,
			String signatureAlgorithm) throws
			NoSuchAlgorithmException,
			CertificateException,
			InvalidKeyException,
			SignatureException,
			IOException {

		Trace.logInfo(strings[47], strings[52]);
		String keyAlgorithm = privateKey.getAlgorithm();

		/*
		Choose the signature algorithm from the private key algorithm
		 */
		String sigAlgToUse = "";

		if (keyAlgorithm.equalsIgnoreCase(strings[50]) || keyAlgorithm.equalsIgnoreCase(strings[46])) {
			sigAlgToUse = strings[51];
		} else if (keyAlgorithm.equalsIgnoreCase(strings[48])) {
			sigAlgToUse = signatureAlgorithm;
		} else {
			throw new NoSuchAlgorithmException(strings[49] + sigAlgToUse);
		}

		Trace.logInfo(strings[53], strings[45] + keyAlgorithm);

		PKCS10 req = new PKCS10(certificate.getPublicKey());
		Trace.logInfo(strings[44], strings[54]);
		Signature signature = Signature.getInstance(sigAlgToUse);
		signature.initSign(privateKey);

		X500Name subjectDN = new X500Name(certificate.getSubjectDN().toString());
		req.encodeAndSign(subjectDN, privateKey, sigAlgToUse);

		return req;
	}

	/**
	 * Generate a CertificateSigningRequest using the certificate to obtain the subjectDN;
	 * and the private key to sign the CSR.
	 *
	 * @param certificate
	 * 		 X509Certificate Certificate whose DN should be used for
	 * 		 the CSR subject DN
	 * @param privateKey
	 * 		 PrivateKey the private key used to sign the CSR
	 * @return PKCS10 a generated CSR
	 */
	public static PKCS10 generateCSR(X509Certificate certificate, PrivateKey privateKey) throws
			NoSuchAlgorithmException,
			CertificateException,
			InvalidKeyException,
			SignatureException,
			IOException {

		Trace.logInfo(strings[1], strings[6]);
		String keyAlgorithm = privateKey.getAlgorithm();

		/*
		Choose the signature algorithm from the private key algorithm
		 */
		String sigAlgToUse = "";

		if (keyAlgorithm.equalsIgnoreCase(strings[10]) || keyAlgorithm.equalsIgnoreCase(strings[8])) {
			sigAlgToUse = strings[3];
		} else if (keyAlgorithm.equalsIgnoreCase(strings[9])) {
			sigAlgToUse = strings[11];
		} else {
			throw new NoSuchAlgorithmException(strings[5] +sigAlgToUse);
		}

		Trace.logInfo(strings[12], strings[7] + keyAlgorithm);

		PKCS10 req = new PKCS10(certificate.getPublicKey());
		Trace.logInfo(strings[2], strings[4]);
		Signature signature = Signature.getInstance(sigAlgToUse);
		signature.initSign(privateKey);

		X500Name subjectDN = new X500Name(certificate.getSubjectDN().toString());

		req.encodeAndSign(subjectDN, privateKey, sigAlgToUse);

		return req;
	}

	/**
	 * Returns the octet string value of a certificate extension.
	 *
	 * @param x509Cert
	 * 		X509Certificate the certificate from which the extension value is desired
	 * @param oid
	 * 		String the oid of the extension desired.
	 * @return byte[] the extension value; null if the extension was not found
	 * @throws IOException
	 */
	public static byte[] getCertificateExtensionValue(X509Certificate x509Cert, String oid) throws IOException {
		byte[] extensionValue = x509Cert.getExtensionValue(oid);

		if (null == extensionValue) {
			return null;
		}

		DerInputStream derInput = new DerInputStream(extensionValue);
		byte[] bArray = derInput.getOctetString();

		return bArray;
	}

	/**
	 * Returns the value of a certificate extension decoded as a string.
	 *
	 * @param x509Cert
	 * 		X509Certificate the certificate from which the extension value is desired
	 * @param oid
	 * 		String the oid of the extension desired.
	 * @return the decoded value associated with the desired OID or Null if the extension was not found
	 * @throws IOException
	 */
	public static String getCertificateExtensionUTFValue(X509Certificate x509Cert, String oid) throws IOException {
		byte[] bArray = getCertificateExtensionValue(x509Cert, oid);

		if (null == bArray) {
			return null;
		}

		String returnString = new String(bArray, strings[26]);
		return returnString;
	}

	/**
	 * This method strips the subjectDN of a certificate to the SubjectDN common name.
	 *
	 * @param intermediateCertificate
	 * 		the certificate whose subject DN is examined
	 * @return the common name portion of the Distinguished Name; null if it is not found
	 */
	public static String getCertificateSubjectCommonName(X509Certificate
			intermediateCertificate) {
		String fullSubjectDN = intermediateCertificate.getSubjectDN().getName();

		Pattern pattern = Pattern.compile(strings[0]);
		String workStr = fullSubjectDN + "";
		Matcher matcher = pattern.matcher(workStr);

		if (matcher.matches()) {
			if (null == matcher.group(3)) {
				return matcher.group(4);
			} else {
				return matcher.group(3);
			}
		} else {
			return null;
		}
	}

	/**
	 * Write the definite length of a field in either short or long form.
	 *
	 * @param out
	 * 		OutputStream the stream to write the length to
	 * @param length
	 * 		int the length of the following field
	 */
	private static void writeDerLength(OutputStream out, int length) throws IOException {
		if (length <= 127) {
			out.write(length);
		} else {
			byte[] lengthData = (new BigInteger(length + "")).toByteArray();

			if (lengthData[0] == 0) {
				out.write(0x80 | (lengthData.length-1) & 0xFF);
				out.write(lengthData, 1, lengthData.length - 1);
				return;
			}
			out.write(0x80 | lengthData.length & 0xFF);
			out.write(lengthData);
		}
	}

	/**
	 * Write the DER encoding of an Integer value to a stream (Note: BigInteger represents integer)
	 *
	 * @param out
	 * 		OutputStream the stream to write the length to
	 * @param bigInt
	 * 		the BigInteger representation of int to be writen
	 */
	private static void writeDerInteger(OutputStream out, BigInteger bigInt) throws IOException {
		byte[] data = bigInt.toByteArray();
		out.write(2); // Write out the type, 2 = Integer
		writeDerLength(out, data.length);
		out.write(data);
	}

	/**
	 * This method calculates the PEM in a format that our products will accept
	 * from a RsaPrivateKey object which lacks the extra necessary information to
	 * do it.
	 *
	 * @param rsaPriKey An RSAPrivateKey object
	 * @return PEM-formatted Base64 encoded version of the PrivateKey
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static String createRSAPrivateKeyPEM(RSAPrivateKey rsaPriKey) throws
			InvalidKeySpecException,
			NoSuchAlgorithmException,
			IOException {

		// The RSAPrivateKey structure used below is in PKCS #1 v1.5.
		//
		//   RSAPrivateKey ::= SEQUENCE {
		//     version Version,
		//     modulus INTEGER, -- n
		//     publicExponent INTEGER, -- e
		//     privateExponent INTEGER, -- d
		//     prime1 INTEGER, -- p
		//     prime2 INTEGER, -- q
		//     exponent1 INTEGER, -- d mod (p-1)
		//     exponent2 INTEGER, -- d mod (q-1)
		//     coefficient INTEGER -- (inverse of q) mod p
		//   }

		// Use factory to get extended version of RSAPrivateKey if we don't have it
		KeyFactory keyFact = KeyFactory.getInstance(rsaPriKey.getAlgorithm());
		RSAPrivateCrtKeySpec keySpec = keyFact.getKeySpec(rsaPriKey, RSAPrivateCrtKeySpec.class);

		// Create ASN.1 structure and write to output stream
		ByteArrayOutputStream derStream = new ByteArrayOutputStream();
		writeDerInteger(derStream, BigInteger.ZERO); // version, should be zero for 2 prime RSA
		writeDerInteger(derStream, keySpec.getModulus()); // n
		writeDerInteger(derStream, keySpec.getPublicExponent()); // e
		writeDerInteger(derStream, keySpec.getPrivateExponent()); // d
		writeDerInteger(derStream, keySpec.getPrimeP()); // p
		writeDerInteger(derStream, keySpec.getPrimeQ()); // q
		writeDerInteger(derStream, keySpec.getPrimeExponentP()); // dP = d mod (p-1)
		writeDerInteger(derStream, keySpec.getPrimeExponentQ()); // dQ = d mod (q-1)
		writeDerInteger(derStream, keySpec.getCrtCoefficient()); // qInv = (inverse of q) mod p

		byte[] tempBytes = derStream.toByteArray();
		derStream.reset();
		derStream.write(0x30); // Write sequence, 0x30 == sequence
		writeDerLength(derStream, tempBytes.length);
		derStream.write(tempBytes);

		// Get binary stream output and convert it to Base64 encoded
		char[] base64Chars = StringUtilities.encodeAsBase64(derStream.toByteArray()).toCharArray();

		// Lines are 64 chars of encoding followed by a new line (\n) = char 10.
		StringBuffer PEMFormattedBuff = new StringBuffer();
		PEMFormattedBuff.append(strings[42]);

		// Read through base64 encoded string
		//  count it out by 64's, each followed by \n
		//  the remainder is added with a \n, then the footer
		int startPos = 0;
		int lineLength = 64;

		while (startPos + lineLength < base64Chars.length) {

			PEMFormattedBuff.append(base64Chars, startPos, lineLength);
			PEMFormattedBuff.append('\n'); // newline
			startPos += lineLength;
		}

		// done reading
		PEMFormattedBuff.append(base64Chars, startPos, base64Chars.length - startPos);
		PEMFormattedBuff.append('\n');
		PEMFormattedBuff.append(strings[43]);

		return PEMFormattedBuff.toString();
	}

	
	/**
	 * Returns a static SecureRandom instance for various encryption-related
	 * operations.
	 *
	 * @return SecureRandom
	 */
	static SecureRandom getSecureRandom() {
		return random;
	}
	
	/**
	 * Gets the cache size.
	 *
	 * @return int Cache size.
	 */
	static int getCacheSize() {
		return cacheSize;
	}

	// Single-character inputs get an extra XOR before decoding.
	private static char[] prepareChars(String encodedString) {
		char[] result = encodedString.toCharArray();
		if (result.length == 1) {
			result[0] ^= 124;
		}

		return result;
	}

	// XOR-decodes the characters in place with a repeating five-value mask.
	private static String decodeString(char[] encodedChars) {
		for (int i = 0, length = encodedChars.length; length > i; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 0x4d;
					break;
				case 1:
					mask = 0x48;
					break;
				case 2:
					mask = 0x3f;
					break;
				case 3:
					mask = 0x1d;
					break;
				default:
					mask = 0x7c;
			}
			encodedChars[i] = (char) (encodedChars[i] ^ mask);
		}
		return new String(encodedChars).intern();
	}
	
}
