/*
 * Creates Blowfish keys and encrypts byte streams with Blowfish. createNewKey generates a key and
 * saves its encoded bytes to a file. main builds a key from a password's bytes, sets up an
 * encrypting Cipher, and hands it file streams. encrypt then pushes the input through a
 * CipherOutputStream, so the cipher must be initialized before it is passed in.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class BlowFishEncrypter {


	
	
	
	public static boolean createNewKey( File aFile ) {
		try {
				KeyGenerator keygen = KeyGenerator.getInstance("Blowfish");
				SecretKey key = keygen.generateKey();
				return TGlob.saveBytesToFile(aFile, key.getEncoded() );
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.commons.util.AesEncrypter", "Unable to find AES algorithm");
		} 
	// Reached only when no Blowfish KeyGenerator is available. Otherwise the save call's own
	// result is returned.
	return false;
	}
	
	public static void main(String[] args) {

		BlowFishEncrypter bfe = new BlowFishEncrypter();
		
		File src = new File("C:\\temp\\Old.txt");
		File tgt = new File("C:\\temp\\Old1.txt");
		String passw = "JaneDoe";
		
		// Generate the secret key specs.
		SecretKeySpec skeySpec = new SecretKeySpec(passw.getBytes(),"Blowfish");
		byte[] raw = skeySpec.getEncoded();
		SecretKeySpec skeySpecFile = new SecretKeySpec(raw, "Blowfish");

		//Initialize the cipher for encryption
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpecFile);
			
			InputStream srcIn = new BufferedInputStream( new FileInputStream(src));
			try {
				bfe.encrypt( cipher, srcIn, new BufferedOutputStream( new FileOutputStream( tgt) ));
			} finally {
				// The finally block closes the source even if encrypt throws. encrypt closes the
				// target stream itself.
				srcIn.close();
			}
			System.out.println("Done");
		} catch ( Exception e ) { 
			e.printStackTrace();
		}
	
	}
	


	
	
	/**
	 * This method takes an initialized cipher and encrypt it by writing to the cipher
	 * @param cipher
	 * @param in
	 * @param out
	 */
	public void encrypt(Cipher cipher, InputStream in, OutputStream out) {
		byte[] buffer = new byte[1024];
		int bytes;
		
		try {
			OutputStream cipherOut = new CipherOutputStream(out, cipher);
			// The loop ends when read returns -1 at end of stream.
			while((bytes = in.read(buffer)) >= 0) 
	        	cipherOut.write(buffer, 0, bytes);
			// Closing the cipher stream writes the final padded block and closes out. Without it,
			// the encrypted output would be truncated.
			cipherOut.close();
		} catch ( IOException ex ) {
			try {
				// On error, out is closed directly because cipherOut never was. The IOException is
				// then rethrown unchecked.
				out.close();
			} catch ( IOException closeEx ) {}
			throw new RuntimeException(ex);
		} 
	}


}
