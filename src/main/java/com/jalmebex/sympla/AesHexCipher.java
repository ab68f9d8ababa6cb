/*
 * Encrypts and decrypts strings with AES under a key derived from a seed string, and carries the
 * ciphertext as uppercase hex. encrypt turns the seed into 16 key bytes through deriveKey,
 * encrypts the text's bytes with aesEncrypt and hex-encodes the result. decrypt runs the reverse
 * path through fromHex and aesDecrypt. Both directions convert strings with the platform default
 * charset.
 */
package com.jalmebex.sympla;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {
	public static String encrypt(String seed, String cleartext) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { 
		byte[] rawKey = deriveKey(seed.getBytes());
		byte[] result = aesEncrypt(rawKey, cleartext.getBytes());
		return toHex(result);
	}
	
	/**
	 * Null input yields an empty string rather than an exception, and each byte becomes exactly
	 * two characters, so the output is twice the input length.
	 */
	public static String toHex(byte[] buf)
	{
	    if (buf == null)
	        return "";
	    StringBuffer strbuf = new StringBuffer(buf.length * 2);
	    for (int i = 0; i < buf.length; i++)
	    	appendHexByte(strbuf, buf[i]);
	    return strbuf.toString();
	}

	private static final String HEX = "0123456789ABCDEF";
	
	private final static void appendHexByte(StringBuffer sb, byte b) {
	    // Masking with 0xFF turns the signed byte into 0 to 255 before it is split into high and
	    // low nibbles: byte -1 becomes 255 and appends "FF", and byte 10 appends "0A".
	    int v = b & 0xFF;
	    sb.append(HEX.charAt(v >> 4 & 0xf)).append(HEX.charAt(v & 0xf));
	}
	
	public static byte[] fromHex(String s)
	{
	    // The string is read in two-character pairs, and an odd trailing character is dropped. A
	    // non-hex pair makes Integer.valueOf throw NumberFormatException, and "FF" parses to 255,
	    // which byteValue wraps to -1.
	    int len = s.length()/2;
	    byte[] buf = new byte[len];
	    for(int i=0; i < len; i++)
	    {
	    	buf[i] = Integer.valueOf(s.substring(i*2,i*2+2),16).byteValue();
	    }

	    return buf;
	}
	
	private static byte[] aesEncrypt(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	    byte[] encrypted = cipher.doFinal(clear);
	    return encrypted;
	}
	
	public static String decrypt(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] rawKey = deriveKey(seed.getBytes());
		byte[] enc = fromHex(encrypted);
	    byte[] result = aesDecrypt(rawKey, enc);
	    return new String(result);
	}
	
	/**
	 * decrypt can recover the text only when this returns the same key bytes for a seed as it did
	 * during encrypt.
	 */
	private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
	    KeyGenerator kgen = KeyGenerator.getInstance("AES");
	    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	    sr.setSeed(seed);
	    kgen.init(128, sr);
	    SecretKey skey = kgen.generateKey();
	    byte[] raw = skey.getEncoded();
	    return raw;
	}
	
	private static byte[] aesDecrypt(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    byte[] decrypted = cipher.doFinal(encrypted);
	    return decrypted;
	}
}
